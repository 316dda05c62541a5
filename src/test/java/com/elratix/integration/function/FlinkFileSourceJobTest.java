/*
 * Writes four files into a temporary input folder, runs the sources-flink-file.xml stream job over
 * it with parallelism 2 keyed on ORDERID, and checks the events that come out. All system
 * properties are set before StreamMain.main runs, and the two global ones are cleared after each
 * test.
 */
package com.elratix.integration.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.util.StreamMain;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlinkFileSourceJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        System.clearProperty("global.ca.prf.parallelism");
        System.clearProperty("global.ca.prf.partitionkey");
    }

    @Test
    public void dataAndControlFilesBecomeKeyedEvents() throws Exception {
        File in = folder.getRoot();
        Files.write(new File(in, "flink-orders.csv").toPath(), "O1,VOD.L,100\nO2,BP.L,200\n".getBytes());
        Files.write(new File(in, "flink-more.json").toPath(), "{\"ORDERID\":\"O3\",\"SYMBOL\":\"BARC.L\",\"QTY\":300}\n".getBytes());
        Files.write(new File(in, "flink-eod.ctrl").toPath(), "END_OF_DAY\n".getBytes());
        // Four messages are expected below: two CSV rows, one JSON line and one control file, so
        // this .txt file yields none.
        Files.write(new File(in, "flink-notes.txt").toPath(), "not read\n".getBytes());
        System.setProperty("in.dir", in.getAbsolutePath());
        System.setProperty("global.ca.prf.parallelism", "2");
        System.setProperty("global.ca.prf.partitionkey", "ORDERID");

        try (JobRun run = new JobRun()) {
            StreamMain.main(new String[] {"examples/sources-flink-file.xml"});

            String all = run.all();
            assertEquals(all, 4, run.messages.size());
            // Three data events, from the two CSV rows and the JSON line; the fourth message is
            // the control event checked below.
            assertEquals(all, 3, all.split("EVENTCATEGORY = DATA_EVENT").length - 1);
            // Checked across the whole output rather than per event: the file names show up as
            // SOURCE_DESCRIPTION for the CSV and as ORIGINATOR_ID for the JSON.
            assertTrue(all, all.contains("ORDERID = O1") && all.contains("SYMBOL = BP.L") && all.contains("ORDERID = O3")
                    && all.contains("SOURCE_DESCRIPTION = flink-orders.csv") && all.contains("ORIGINATOR_ID = flink-more.json"));
            assertTrue(all, all.contains("EVENTCATEGORY = CONTROL_EVENT") && all.contains("EVENTTYPE = END_OF_DAY"));
        }
    }
}
