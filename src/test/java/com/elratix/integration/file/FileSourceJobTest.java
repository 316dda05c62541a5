package com.elratix.integration.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The start's example: the watched directory decoded, dumped to the log and renamed. */
public class FileSourceJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void csvAndJsonFilesBecomeLoggedEventsAndAreRenamed() throws Exception {
        File in = folder.getRoot();
        Files.write(new File(in, "orders.csv").toPath(), "ORDERID,SYMBOL,QTY\n# note\nO1,VOD.L,100\nO2,BP.L,200\n".getBytes());
        Files.write(new File(in, "more.json").toPath(), "[{\"orderId\":\"O3\",\"symbol\":\"BARC.L\",\"qty\":300},{\"orderId\":\"O4\",\"qty\":400}]".getBytes());
        Files.write(new File(in, "header-only.csv").toPath(), "ORDERID,SYMBOL,QTY\n".getBytes());

        List<String> dumped = new CopyOnWriteArrayList<>();
        Logger dumpLogger = (Logger) LogManager.getLogger("com.elratix.integration.transform.DumpMessagePassthrough");
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                dumped.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        dumpLogger.addAppender(appender);
        System.setProperty("in.dir", in.getAbsolutePath());
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/file-source.xml")) {
            long deadline = System.currentTimeMillis() + 10000;
            while (new File(in, "orders.csv").exists() || new File(in, "more.json").exists() || new File(in, "header-only.csv").exists()) {
                assertTrue("files not processed in time", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        } finally {
            dumpLogger.removeAppender(appender);
        }

        assertEquals(4, dumped.size());
        String all = String.join("\n", dumped);
        assertTrue(all, all.contains("ORDERID = O1") && all.contains("SYMBOL = VOD.L") && all.contains("QTY = 100"));
        assertTrue(all, all.contains("ORDERID = O2") && all.contains("ORIGINATOR_ID = orders.csv"));
        assertTrue(all, all.contains("ORDERID = O3") && all.contains("SYMBOL = BARC.L") && all.contains("ORDERID = O4"));
        assertTrue(new File(in, "orders.csv.processed").exists());
        assertTrue(new File(in, "more.json.processed").exists());
        assertTrue(new File(in, "header-only.csv.processed").exists());
    }
}
