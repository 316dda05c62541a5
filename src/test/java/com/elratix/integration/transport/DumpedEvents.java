package com.elratix.integration.transport;

import com.elratix.integration.transform.DumpMessagePassthrough;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Collects what the examples' DumpMessagePassthrough beans log, as "beanName: DataEvent ..." entries. */
final class DumpedEvents extends AbstractAppender implements AutoCloseable {

    private final List<String> entries = new CopyOnWriteArrayList<>();
    private final Logger logger = (Logger) LogManager.getLogger(DumpMessagePassthrough.class);

    DumpedEvents() {
        super("dumped-events", null, null, true, Property.EMPTY_ARRAY);
        start();
        logger.addAppender(this);
    }

    @Override
    public void append(LogEvent event) {
        entries.add(event.getMessage().getFormattedMessage());
    }

    /** The entries logged by the named bean. */
    List<String> of(String beanName) {
        return entries.stream().filter(e -> e.startsWith(beanName + ": ")).collect(Collectors.toList());
    }

    @Override
    public void close() {
        logger.removeAppender(this);
        stop();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
