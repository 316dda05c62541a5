/*
 * Callback contract for beans that react to command strings relayed by JmxEventDispatcher.
 */
package com.elratix.integration.util;

public interface JmxEventReceivers {
    void handleJmxEvent(String commandString);


}
