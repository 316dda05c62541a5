package com.elratix.integration.enrich.mdcommon;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * Runs a shipped md-*.xml example as Main does, on a file of events made by hand in the watched
 * directory, with the shipped market-data file, and collects the events its "enriched" and
 * "failed" dumps logged (data fields, header fields under "header.").
 */
final class MarketDataJobRun {

    final List<Map<String, String>> enriched = new ArrayList<>();
    final List<Map<String, String>> failed = new ArrayList<>();

    static String storeFile() throws Exception {
        return new File(MarketDataJobRun.class.getClassLoader().getResource("examples/md-store.csv").toURI()).getAbsolutePath();
    }

    static MarketDataJobRun run(String xml, File inDir, String eventsJson) throws Exception {
        Files.write(new File(inDir, "events.json").toPath(), eventsJson.getBytes(StandardCharsets.UTF_8));
        System.setProperty("in.dir", inDir.getAbsolutePath());
        System.setProperty("md.store.file", storeFile());
        List<String> dumped = new CopyOnWriteArrayList<>();
        captureLog("com.elratix.integration.transform.DumpMessagePassthrough", dumped, () -> {
            try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/" + xml)) {
                long deadline = System.currentTimeMillis() + 10000;
                while (!new File(inDir, "events.json.processed").exists()) {
                    assertTrue("events not processed in time", System.currentTimeMillis() < deadline);
                    Thread.sleep(50);
                }
            }
        });
        MarketDataJobRun run = new MarketDataJobRun();
        for (String message : dumped) {
            (message.startsWith("failed:") ? run.failed : run.enriched).add(fields(message));
        }
        return run;
    }

    interface Action {
        void run() throws Exception;
    }

    /** Adds the messages the named logger gets while the action runs to logged. */
    static void captureLog(String loggerName, List<String> logged, Action action) throws Exception {
        Logger logger = (Logger) LogManager.getLogger(loggerName);
        AbstractAppender appender = new AbstractAppender("md-capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        logger.addAppender(appender);
        try {
            action.run();
        } finally {
            logger.removeAppender(appender);
        }
    }

    private static Map<String, String> fields(String prettyEvent) {
        Map<String, String> fields = new LinkedHashMap<>();
        String prefix = "";
        for (String line : prettyEvent.split("\\R")) {
            if (line.equals("header:")) {
                prefix = "header.";
            } else if (line.equals("data:")) {
                prefix = "";
            } else if (line.startsWith("\t")) {
                int eq = line.indexOf(" = ");
                fields.put(prefix + line.substring(1, eq), line.substring(eq + 3));
            }
        }
        return fields;
    }
}
