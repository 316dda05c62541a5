/*
 * Converts JMS map messages from ActiveMQ into DataEvents and pushes each one to a single
 * registered processor. onMessage accepts only ActiveMQMapMessage. convertToDataEvent copies every
 * map entry into a data field, turning UTF8Buffer values into strings. populateHeaders then adds a
 * fixed category, an empty last-exception header, and the message id. Messages whose map is empty
 * or cannot be read produce no event, and exceptions from the processor are logged rather than
 * passed back to the JMS caller.
 */
package com.elratix.integration.activemq;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.protobuf.UTF8Buffer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives ActiveMQMapMessage objects and converts them to
 * {@link DataEvent} objects for processing in this integration.
 *
 */
public class ActiveMQToDataEventListener implements DataEventPushSource, MessageListener {
    private static final Logger LOGGER = LogManager.getLogger(ActiveMQToDataEventListener.class);
    /**
     * Matched on the exact runtime class, so subclasses of these types are not converted.
     */
    private static final Set<Class> TYPES_TO_CONVERT_TO_STRING = Sets.newHashSet(UTF8Buffer.class);
    /**
     * Shared and immutable; the entries are copied into each event.
     */
    private static final Map<HeaderFields, Object> STATIC_HEADERS = ImmutableMap.<HeaderFields, Object>builder()
            .put(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT)
            .put(HeaderFields.LAST_EXCEPTION, "")
            .build();


    /**
     * Null until setListener is called; messages are still converted but then dropped.
     */
    private DataEventProcessor listener;

    @Override
    public void onMessage(Message message) {
        if (message instanceof ActiveMQMapMessage) {
            ActiveMQMapMessage activeMQMapMessage = (ActiveMQMapMessage) message;

            DataEvent convertedEvent = convertToDataEvent(activeMQMapMessage);
            if (listener != null && convertedEvent != null) {
                try {
                    // The boolean returned by process is ignored.
                    listener.process(convertedEvent);
                } catch (Exception e) {
                    LOGGER.error("Error encountered calling listener chain after conversion from Streambase ActiveMQMapMessage", e);
                }
            }
        } else {
            LOGGER.error(String.format("Bad message received! Must be of type ActiveMQMapMessage but was %s! Message: %s",
                    message.getClass().getName(),
                    message.toString()));
        }
    }

    @SuppressWarnings("unchecked")
    private DataEvent convertToDataEvent(ActiveMQMapMessage message) {
        Map<String, Object> contentMap;
        try {
            contentMap = message.getContentMap();
        } catch (JMSException e) {
            LOGGER.error("Problem getting content map from incoming ActiveMQMapMessage", e);
            return null;
        }

        // An empty map yields null, which onMessage treats as nothing to deliver.
        if (contentMap.isEmpty()) {
            return null;
        }

        DataEvent dataEvent = new DataEvent();
        for (Map.Entry<String, Object> keyValuePair : contentMap.entrySet()) {
            String key = keyValuePair.getKey();

            // UTF8Buffer values are handed on as plain strings
            Object value = convertValueToStringIfNecessary(keyValuePair.getValue());
            dataEvent.setDataField(key, value);
        }
        populateHeaders(dataEvent, message);
        return dataEvent;
    }

    private void populateHeaders(DataEvent dataEvent, ActiveMQMapMessage message) {
        // some static headers
        for (Map.Entry<HeaderFields, Object> header : STATIC_HEADERS.entrySet()) {
            dataEvent.setHeaderField(header.getKey(), header.getValue());
        }

        // headers taken from the message
        dataEvent.setHeaderField(HeaderFields.SOURCE_DESCRIPTION, message.getMessageId());
        // Source description and originator both get the same message id.
        dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID, message.getMessageId());
    }

    private Object convertValueToStringIfNecessary(Object value) {
        // Null values, and values of any other type, pass through unchanged.
        if (value != null && TYPES_TO_CONVERT_TO_STRING.contains(value.getClass())) {
            return value.toString();
        }
        return value;
    }

    @Override
    public void setListener(DataEventProcessor dataEventProcessor) {
        this.listener = dataEventProcessor;
    }
}
