package com.elratix.integration.util;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * One run of a job in a test: records the messages of the given loggers and, on close, stops the
 * non-daemon threads the run started (the readers' polling loops end on an interrupt).
 */
public final class JobRun implements AutoCloseable {

    public final List<String> messages = new CopyOnWriteArrayList<>();

    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final List<Logger> loggers = new ArrayList<>();
    private final AbstractAppender appender = new AbstractAppender("job-run", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
        }
    };

    public JobRun(Class<?>... loggedClasses) {
        appender.start();
        for (Class<?> loggedClass : loggedClasses) {
            Logger logger = (Logger) LogManager.getLogger(loggedClass);
            logger.addAppender(appender);
            loggers.add(logger);
        }
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what + " in time", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws InterruptedException {
        loggers.forEach(logger -> logger.removeAppender(appender));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && !thread.isDaemon()) {
                thread.interrupt();
                thread.join(2000);
            }
        }
    }
}
