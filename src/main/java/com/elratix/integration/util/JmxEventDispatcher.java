/*
 * Exposed as a JMX managed operation through Spring's annotations, and relays each command string
 * to every configured JmxEventReceivers bean.
 */
package com.elratix.integration.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "JmxEventDispatcher:name=ClientAdapterMemoryManager")
public class JmxEventDispatcher implements IJmxEventDispatcher {
    private static final Logger logger = LogManager.getLogger(JmxEventDispatcher.class);
    /**
     * Starts empty, so a dispatcher without configured receivers does nothing. The setter replaces
     * the list rather than adding to it.
     */
    private List<JmxEventReceivers> listOfInterestedBeans = new ArrayList<>();

    public void setListOfInterestedBeans(List<JmxEventReceivers> listOfInterestedBeans) {
        this.listOfInterestedBeans = listOfInterestedBeans;
    }


    @Override
    @ManagedOperation(description = "clear clientadapter tables")
    public void notifyJmxEvents(String commandString) throws Exception {
        logger.debug("received the command string " + commandString);

        // Receivers run in list order on the caller's thread. An exception from one stops the
        // loop, so later receivers are not notified.
        for (JmxEventReceivers anInterestedBean : listOfInterestedBeans) {
            anInterestedBean.handleJmxEvent(commandString);

        }
    }
}
