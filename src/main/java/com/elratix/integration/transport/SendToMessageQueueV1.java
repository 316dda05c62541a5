/*
 * Sends each DataEvent as JSON bytes to one ActiveMQ queue, opening the connection, session and
 * producer on the first process call. That first call reads the broker URL, queue name and
 * delivery flag from the setters, so they must be set beforehand. Later changes have no effect on
 * the open producer. process is synchronized, so init runs once and the session is used by one
 * thread at a time.
 */
package com.elratix.integration.transport;

import com.google.gson.Gson;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Submission of DataEvent into JMS Message queue

public class SendToMessageQueueV1 implements DataEventProcessor {
    private static final Logger persistToMessageQueueLogger = LogManager.getLogger(SendToMessageQueueV1.class);

    private String brokerURL;
    private String defaultDestinationName;
    /**
     * Selects the delivery mode only: persistent when true, non-persistent otherwise. process
     * makes a single send attempt either way.
     */
    private boolean retrySendingFlag = false;
    /**
     * True until init completes; a failed init leaves it true, so the next call tries again.
     */
    private boolean initFlag = true;

    /**
     * Per instance, so each instance sends through the session and producer its own init
     * created.
     */
    private MessageProducer producer;
    private Session session;

    /**
     * The connection is closed if any later step fails, so a half-built setup doesn't stay open. A
     * failure in createConnection itself propagates with nothing to close.
     */
    private void init() throws JMSException {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerURL);
        Connection connection = connectionFactory.createConnection();
        try {
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue destination = session.createQueue(defaultDestinationName);
            producer = session.createProducer(destination);

            if (retrySendingFlag) {
                producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            } else {
                producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            }
        } catch (JMSException e) {
            connection.close();
            throw e;
        }

        // Set only after every step has succeeded.
        initFlag = false;
    }

    public synchronized boolean process(DataEvent payload) throws Exception {
        boolean success;
        if (initFlag) {
            init();
        }

        Gson gson = new Gson();
        // Message creation and encoding sit outside the try, so their exceptions reach the caller
        // instead of producing a false result.
        BytesMessage message = session.createBytesMessage();
        // getBytes with no charset uses the platform default encoding.
        message.writeBytes(gson.toJson(payload).getBytes());
        success = false;
        try {
            // A failed send is logged and returns false. The producer is kept, so the next call
            // sends through the same session without reconnecting.
            producer.send(message);
            success = true;
        } catch (Throwable e) {
            persistToMessageQueueLogger.error("Exception occurred while persisting Payload : " + payload.toPrettyString());
            persistToMessageQueueLogger.error(e);
        }

        persistToMessageQueueLogger.debug(
                "Payload " +
                        (success ?  "successfully": "may not have entirely successfully") +
                        " persisted : " + payload.toPrettyString());

        return success;
    }

    public void setRetrySendingFlag(boolean retrySendingFlag) {
        this.retrySendingFlag = retrySendingFlag;
    }

    public void setBrokerURL(String brokerURL) {
        this.brokerURL = brokerURL;
    }

    public void setDefaultDestinationName(String defaultDestinationName) {
        this.defaultDestinationName = defaultDestinationName;
    }
}
