/*
 * Contract for dispatching a JMX command string; implementations may throw any Exception.
 */
package com.elratix.integration.util;

public interface IJmxEventDispatcher {

    void notifyJmxEvents(String commandString) throws Exception;
}
