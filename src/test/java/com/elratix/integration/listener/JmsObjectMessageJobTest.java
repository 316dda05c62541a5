package com.elratix.integration.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.LogCapture;
import com.elratix.integration.transform.DumpMessagePassthrough;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class JmsObjectMessageJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> loggedBy(LogCapture dumped, String bean) {
        return dumped.messages().stream().filter(m -> m.startsWith(bean + ": ")).collect(Collectors.toList());
    }

    @Test
    public void serializedEventsAreReceivedByBothListeners() throws Exception {
        File in = folder.getRoot();
        Files.write(new File(in, "jms-orders.csv").toPath(), "ORDERID,SYMBOL,QTY\nO1,VOD.L,100\nO2,BP.L,200\n".getBytes());
        System.setProperty("in.dir", in.getAbsolutePath());
        System.setProperty("amq.url", "tcp://localhost:40461");

        try (LogCapture dumped = new LogCapture(DumpMessagePassthrough.class);
                ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/sources-jms.xml")) {
            dumped.await("ORDERID = O2", 2, 15000);
            for (String bean : new String[] {"mqDump", "legacyDump"}) {
                List<String> events = loggedBy(dumped, bean);
                assertEquals(String.join("\n", events), 2, events.size());
                assertTrue(events.get(0), events.get(0).contains("ORDERID = O1") && events.get(0).contains("SYMBOL = VOD.L")
                        && events.get(0).contains("ORIGINATOR_ID = jms-orders.csv|ID:"));
            }
            assertTrue(loggedBy(dumped, "mqDump").get(1).contains("FEED_CLIENT = ActiveMQ"));
        }
    }
}
