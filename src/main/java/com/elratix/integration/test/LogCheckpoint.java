/*
 * Logs a configurable message and the event's hash code at debug or info level, then passes the
 * same event on to an optional downstream processor. The level and message are set through setters
 * before use; any level other than debug or info makes each event fail with an exception.
 */
package com.elratix.integration.test;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogCheckpoint implements DataEventProcessor {

    private final static Logger LOGGER = LogManager.getLogger(LogCheckpoint.class);

    private final static String DEFAULT_MESSAGE = "checkpoint Reached";
    private final static String DEFAULT_LOG_LEVEL = "info";

    private String logMessage = DEFAULT_MESSAGE;
    /**
     * Compared case-insensitively, so "DEBUG" or "Info" also match; a null value makes
     * processEvent throw NullPointerException.
     */
    private String loggingLevel = DEFAULT_LOG_LEVEL;

    public void setLoggingLevel(String loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public LogCheckpoint(DataEventProcessor listener) {
        this.listener = listener;
    }

    private DataEventProcessor listener;

    @Override
    public boolean process(DataEvent payload) throws Exception {
        final Optional<DataEvent> res = processEvent(payload);
        if(res.isPresent()) {
            // With no listener the event counts as handled and true is returned; otherwise the
            // listener's own result is returned.
            return listener != null ? listener.process(res.get()) : true;
        } else {
            return false;
        }
    }

    public Optional<DataEvent> processEvent(DataEvent dataEvent) throws Exception {
        if(loggingLevel.equalsIgnoreCase("debug")) {
            LOGGER.debug(logMessage);
            LOGGER.debug("for: " + dataEvent.hashCode());
            return Optional.of(dataEvent);
        }

        if(loggingLevel.equalsIgnoreCase("info")) {
            LOGGER.info(logMessage);
            LOGGER.info("for: " + dataEvent.hashCode());
            return Optional.of(dataEvent);
        }

        throw new IllegalArgumentException("only \"debug\" and \"info\" are supported");

    }
}
