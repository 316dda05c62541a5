package com.elratix.integration.transform;

import static org.junit.Assert.assertTrue;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts one shipped transform example on a directory of hand-made input files, and reads back
 * what its DumpMessagePassthrough beans ("out", "fail", ...) log, in order.
 */
final class TransformJobRun implements AutoCloseable {

    /** One logged event: its header and data fields as printed. */
    static final class Logged {
        final Map<String, String> header = new LinkedHashMap<>();
        final Map<String, String> data = new LinkedHashMap<>();

        String get(String field) {
            return data.get(field);
        }

        @Override
        public String toString() {
            return header + " " + data;
        }
    }

    private final File inDir;
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Logger dumpLogger = (Logger) LogManager.getLogger(DumpMessagePassthrough.class);
    private final AbstractAppender appender = new AbstractAppender("transform-run", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            logged.add(event.getMessage().getFormattedMessage());
        }
    };
    private ClassPathXmlApplicationContext context;
    private Set<Thread> threadsBefore;

    TransformJobRun(File inDir) {
        this.inDir = inDir;
        appender.start();
        dumpLogger.addAppender(appender);
    }

    TransformJobRun start(String example) {
        System.setProperty("in.dir", inDir.getAbsolutePath());
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        context = new ClassPathXmlApplicationContext(example);
        return this;
    }

    <T> T bean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    /** Drops a file into the watched directory whole (written aside, then renamed). */
    void drop(String name, String content) throws IOException {
        File part = new File(inDir, name + ".part");
        Files.write(part.toPath(), content.getBytes(StandardCharsets.UTF_8));
        assertTrue(part.renameTo(new File(inDir, name)));
    }

    /** The events the named bean has logged so far. */
    List<Logged> events(String bean) {
        List<Logged> events = new ArrayList<>();
        for (String message : logged) {
            if (!message.startsWith(bean + ": ")) {
                continue;
            }
            Logged event = new Logged();
            Map<String, String> section = event.header;
            for (String line : message.split("\\R")) {
                if (line.equals("data:")) {
                    section = event.data;
                } else if (line.startsWith("\t")) {
                    int eq = line.indexOf(" = ");
                    section.put(line.substring(1, eq), line.substring(eq + 3));
                }
            }
            events.add(event);
        }
        return events;
    }

    /** Waits (at most 10 s) until the named bean has logged at least count events. */
    List<Logged> await(String bean, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (events(bean).size() < count) {
            assertTrue(bean + " logged only " + events(bean), System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return events(bean);
    }

    /** Closes the context and stops the file source thread it started. */
    @Override
    public void close() {
        dumpLogger.removeAppender(appender);
        if (context != null) {
            context.close();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ((thread.getName().equals("fileSource") || thread.getName().equals("WatcherFileInputStreamReader"))
                        && !threadsBefore.contains(thread)) {
                    thread.interrupt();
                    try {
                        thread.join(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
