package com.elratix.integration.enrich.mdcommon;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts a shipped md2-*.xml example as Main does, with the shipped md2-store.csv, drops one file
 * of events made by hand (one JSON object per line) into its watched directory, and keeps what its
 * dumps "enriched" and "failed" logged: per event the data fields, header fields as "header.NAME".
 */
final class Md2JobRun {

    final List<Map<String, String>> enriched = new ArrayList<>();
    final List<Map<String, String>> failed = new ArrayList<>();

    static Md2JobRun run(String xml, File inDir, String... events) throws Exception {
        Files.write(new File(inDir, "events.json").toPath(), String.join("\n", events).getBytes(StandardCharsets.UTF_8));
        System.setProperty("in.dir", inDir.getAbsolutePath());
        System.setProperty("md.store.file",
                new File(Md2JobRun.class.getClassLoader().getResource("examples/md2-store.csv").toURI()).getAbsolutePath());
        List<String> dumped = new CopyOnWriteArrayList<>();
        Logger dumpLogger = (Logger) LogManager.getLogger("com.elratix.integration.transform.DumpMessagePassthrough");
        AbstractAppender appender = new AbstractAppender("md2-capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                dumped.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        dumpLogger.addAppender(appender);
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/" + xml)) {
            long deadline = System.currentTimeMillis() + 15000;
            while (!new File(inDir, "events.json.processed").exists()) {
                assertTrue("events not processed in time", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        } finally {
            dumpLogger.removeAppender(appender);
        }
        Md2JobRun run = new Md2JobRun();
        for (String message : dumped) {
            Map<String, String> fields = new HashMap<>();
            String prefix = "";
            for (String line : message.split("\\R")) {
                if (line.startsWith("\t")) {
                    fields.put(prefix + line.substring(1, line.indexOf(" = ")), line.substring(line.indexOf(" = ") + 3));
                } else if (line.equals("header:")) {
                    prefix = "header.";
                } else if (line.equals("data:")) {
                    prefix = "";
                }
            }
            (message.startsWith("failed:") ? run.failed : run.enriched).add(fields);
        }
        return run;
    }
}
