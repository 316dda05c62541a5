package com.elratix.integration;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Collects what one class logs while a job runs: the jobs' output is the log of their last processor. */
public final class LogCapture implements AutoCloseable {

    private final Logger logger;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
        }
    };

    public LogCapture(Class<?> loggingClass) {
        logger = (Logger) LogManager.getLogger(loggingClass);
        appender.start();
        logger.addAppender(appender);
    }

    public List<String> messages() {
        return messages;
    }

    public String all() {
        return String.join("\n", messages);
    }

    /** Waits until at least count messages contain the text. */
    public void await(String text, int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (messages.stream().filter(m -> m.contains(text)).count() < count) {
            assertTrue("waited in vain for " + count + " x '" + text + "' in:\n" + all(), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        logger.removeAppender(appender);
    }
}
