package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a shipped example on a hand-made JSON input file and collects the events its "out" and
 * "failLog" beans (DumpMessagePassthrough) log, as field name to printed value.
 */
final class ExampleRun implements AutoCloseable {

    /** One logged event: the bean that logged it, then its header and data fields. */
    static final class Dumped {
        final String bean;
        final Map<String, String> header = new LinkedHashMap<>();
        final Map<String, String> data = new LinkedHashMap<>();

        Dumped(String message) {
            String[] lines = message.split("\\R");
            bean = lines[0].substring(0, lines[0].indexOf(':'));
            Map<String, String> section = header;
            for (String line : lines) {
                if (line.equals("data:")) {
                    section = data;
                } else if (line.startsWith("\t")) {
                    int split = line.indexOf(" = ");
                    section.put(line.substring(1, split), line.substring(split + 3));
                }
            }
        }
    }

    private final List<Dumped> dumped = new CopyOnWriteArrayList<>();
    private final Logger dumpLogger = (Logger) LogManager.getLogger("com.elratix.integration.transform.DumpMessagePassthrough");
    private final AbstractAppender appender = new AbstractAppender("example-run", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            dumped.add(new Dumped(event.getMessage().getFormattedMessage()));
        }
    };
    private ClassPathXmlApplicationContext context;

    ExampleRun() {
        appender.start();
        dumpLogger.addAppender(appender);
    }

    /**
     * Writes the events into inDir (the example's enrich.in.dir), starts the example and waits
     * until that many events were logged, forgetting those of an earlier start. Each event is "CATEGORY;NAME=value;...".
     */
    ExampleRun start(String xml, File inDir, int expected, String... events) throws IOException, InterruptedException {
        List<String> objects = new ArrayList<>();
        for (String event : events) {
            String[] parts = event.split(";");
            objects.add("{\"header\":\"\",\"EVENTCATEGORY\":\"" + parts[0] + "\"}");
            StringBuilder data = new StringBuilder("{\"data\":\"\"");
            for (int i = 1; i < parts.length; i++) {
                String[] field = parts[i].split("=", 2);
                data.append(",\"").append(field[0]).append("\":\"").append(field[1].replace("\"", "\\\"")).append('"');
            }
            objects.add(data.append('}').toString());
        }
        inDir.mkdirs();
        Files.write(new File(inDir, "events.json").toPath(), ("[" + String.join(",\n", objects) + "]").getBytes());
        System.setProperty("enrich.in.dir", inDir.getAbsolutePath());
        dumped.clear();
        context = new ClassPathXmlApplicationContext("examples/" + xml);
        long deadline = System.currentTimeMillis() + 20000;
        while (dumped.size() < expected) {
            assertTrue("only " + dumped.size() + " of " + expected + " events logged", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return this;
    }

    /** The data of the events a bean logged, in order. */
    List<Map<String, String>> data(String bean) {
        return dumped.stream().filter(d -> d.bean.equals(bean)).map(d -> d.data).collect(Collectors.toList());
    }

    /** The LAST_EXCEPTION of each event "failLog" logged, in order. */
    List<String> failures() {
        return dumped.stream().filter(d -> d.bean.equals("failLog")).map(d -> d.header.get("LAST_EXCEPTION")).collect(Collectors.toList());
    }

    /** Each expected "NAME=value" must be the printed value of that field; a bare "NAME" must be absent. */
    static void assertFields(Map<String, String> data, String... expected) {
        for (String field : expected) {
            String[] nameAndValue = field.split("=", 2);
            assertEquals(data.toString(), nameAndValue.length == 2 ? nameAndValue[1] : null, data.get(nameAndValue[0]));
        }
    }

    void stop() {
        context.close();
    }

    @Override
    public void close() {
        if (context != null) {
            context.close();
        }
        dumpLogger.removeAppender(appender);
    }
}
