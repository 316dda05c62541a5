/*
 * Feeds a CSV file through sources-jms.xml and checks that both listener beans, mqDump and
 * legacyDump, log the same two events.
 */
package com.elratix.integration.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JmsObjectMessageJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serializedEventsAreReceivedByBothListeners() throws Exception {
        File in = folder.getRoot();
        // The first line is a header row, so two events are expected, not three.
        Files.write(new File(in, "jms-orders.csv").toPath(), "ORDERID,SYMBOL,QTY\nO1,VOD.L,100\nO2,BP.L,200\n".getBytes());

        try (JobRun run = new JobRun().start("sources-jms.xml", "in.dir", in, "amq.url", "tcp://localhost:40461")) {
            run.awaitText("ORDERID = O2", 2);
            for (String bean : new String[] {"mqDump", "legacyDump"}) {
                List<String> events = run.logged(bean);
                assertEquals(String.join("\n", events), 2, events.size());
                // ORIGINATOR_ID joins the file name with a message ID after "|ID:", so only that
                // prefix is checked.
                assertTrue(events.get(0), events.get(0).contains("ORDERID = O1") && events.get(0).contains("SYMBOL = VOD.L")
                        && events.get(0).contains("ORIGINATOR_ID = jms-orders.csv|ID:"));
            }
            // Only mqDump's second event is checked for FEED_CLIENT.
            assertTrue(run.logged("mqDump").get(1).contains("FEED_CLIENT = ActiveMQ"));
        }
    }
}
