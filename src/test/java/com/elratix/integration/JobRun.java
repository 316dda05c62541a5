package com.elratix.integration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elratix.integration.transform.DumpMessagePassthrough;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One run of a job in a test: records the messages of the given loggers (by default those of the
 * examples' DumpMessagePassthrough beans, "bean: DataEvent ..."), starts a shipped example with its
 * system properties and, on close, closes it and interrupts the non-daemon threads started with it
 * (the readers' polling loops end on an interrupt).
 */
public final class JobRun implements AutoCloseable {

    /** One event a DumpMessagePassthrough bean logged: its header and data fields as printed. */
    public static final class Dumped {
        public final Map<String, String> header = new LinkedHashMap<>();
        public final Map<String, String> data = new LinkedHashMap<>();

        Dumped(String message) {
            Map<String, String> section = header;
            for (String line : message.split("\\R")) {
                if (line.equals("data:")) {
                    section = data;
                } else if (line.startsWith("\t")) {
                    int eq = line.indexOf(" = ");
                    section.put(line.substring(1, eq), line.substring(eq + 3));
                }
            }
        }

        /** The data field, or the header field for "header.NAME". */
        public String get(String field) {
            return field.startsWith("header.") ? header.get(field.substring(7)) : data.get(field);
        }

        @Override
        public String toString() {
            return header + " " + data;
        }
    }

    public final List<String> messages = new CopyOnWriteArrayList<>();

    private final Set<Thread> started = new HashSet<>();
    private final List<Logger> loggers = new ArrayList<>();
    private final AbstractAppender appender = new AbstractAppender("job-run", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
        }
    };
    private ClassPathXmlApplicationContext context;

    public JobRun(Class<?>... loggedClasses) {
        appender.start();
        for (Class<?> loggedClass : loggedClasses.length == 0 ? new Class<?>[] {DumpMessagePassthrough.class} : loggedClasses) {
            Logger logger = (Logger) LogManager.getLogger(loggedClass);
            logger.addAppender(appender);
            loggers.add(logger);
        }
    }

    /** Sets the system properties (name, value, name, value, ...) and starts examples/{example}. */
    public JobRun start(String example, Object... properties) {
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty((String) properties[i], String.valueOf(properties[i + 1]));
        }
        return launch(() -> context = new ClassPathXmlApplicationContext("examples/" + example));
    }

    /** Starts the job the way the action does, and notes the non-daemon threads started meanwhile. */
    public JobRun launch(Runnable action) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        Thread.getAllStackTraces().keySet().stream().filter(thread -> !before.contains(thread) && !thread.isDaemon()).forEach(started::add);
        return this;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public String all() {
        return String.join("\n", messages);
    }

    /** The messages the named DumpMessagePassthrough bean has logged so far. */
    public List<String> logged(String bean) {
        return messages.stream().filter(m -> m.startsWith(bean + ": ")).collect(Collectors.toList());
    }

    /** The events the named DumpMessagePassthrough bean has logged so far. */
    public List<Dumped> events(String bean) {
        return logged(bean).stream().map(Dumped::new).collect(Collectors.toList());
    }

    /** Waits until the named bean has logged at least count events, and returns them. */
    public List<Dumped> await(String bean, int count) throws InterruptedException {
        await(() -> logged(bean).size() >= count, () -> bean + " logged only " + events(bean));
        return events(bean);
    }

    /** Waits until at least count messages contain the text. */
    public void awaitText(String text, int count) throws InterruptedException {
        await(() -> messages.stream().filter(m -> m.contains(text)).count() >= count,
                () -> "waited in vain for " + count + " x '" + text + "' in:\n" + all());
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, () -> what + " in time");
    }

    private static void await(BooleanSupplier condition, Supplier<String> failure) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                fail(failure.get());
            }
            Thread.sleep(50);
        }
    }

    /** Drops a file into a watched directory whole (written aside, then renamed). */
    public static void drop(File directory, String name, String content) throws IOException {
        File part = new File(directory, name + ".part");
        Files.write(part.toPath(), content.getBytes(StandardCharsets.UTF_8));
        assertTrue(part.renameTo(new File(directory, name)));
    }

    @Override
    public void close() throws InterruptedException {
        if (context != null) {
            context.close();
        }
        loggers.forEach(logger -> logger.removeAppender(appender));
        started.forEach(Thread::interrupt);
        // threads that go on after an interrupt are left, after a quarter of a second for all
        long deadline = System.currentTimeMillis() + 250;
        for (Thread thread : started) {
            thread.join(Math.max(1, deadline - System.currentTimeMillis()));
        }
    }
}
