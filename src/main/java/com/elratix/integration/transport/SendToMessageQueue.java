/*
 * Sends one DataEvent through every configured JmsTemplate in list order, retrying each template
 * on its own. It returns true only when every template accepted the event. A failure on one
 * template doesn't stop delivery to the rest.
 */
package com.elratix.integration.transport;

import com.google.gson.Gson;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

// Submission of DataEvent into JMS Message queue

@Component
public class SendToMessageQueue implements DataEventProcessor {
    /**
     * Per instance, so each instance sends through the list its own setter was given.
     */
    private List<JmsTemplate> templateList;

    private static final Logger persistToMessageQueueLogger = LogManager.getLogger(SendToMessageQueue.class);

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
    /**
     * Attempts per template: 0 and 1 both mean a single try, N above 1 means N tries, and a
     * negative value retries without limit or pause until a send succeeds.
     */
    private int maxRetryCount = 0;

    public void setTemplateList(List<JmsTemplate> templateList) {
        this.templateList = templateList;
    }

    public boolean process(DataEvent payload) throws Exception {
        boolean success;
        boolean overallSuccess = true;
        new Gson();

        // An empty list sends nothing and returns true; the list must be set before the first
        // call.
        for (JmsTemplate jmsTemplate : templateList) {
            int count = 0;
            success = false;
            while (true) {
                try {
                    // convertAndSend uses the template's own message converter and default
                    // destination.
                    jmsTemplate.convertAndSend(payload);
                    success = true;
                } catch (Throwable e) {
                    persistToMessageQueueLogger.error("Exception occurred while persisting Payload : " + payload.toPrettyString());
                    persistToMessageQueueLogger.error(e);
                    // Throwable is caught, so errors as well as exceptions count as failed
                    // attempts and are retried immediately.
                    count++;
                }
                if (success || (maxRetryCount >= 0 && count >= maxRetryCount)) {
                    overallSuccess = overallSuccess && success;
                    break;
                }
            }
        }
        persistToMessageQueueLogger.debug(
                "Payload " +
                        (overallSuccess ?  "successfully": "may not have entirely successfully") +
                        " persisted : " + payload.toPrettyString());

        return overallSuccess;
    }
}
