/*
 * Runs sources-transactional-file.xml and drops files one at a time. It shows that a re-dropped
 * file forwards only lines not already sent, that a start-of-day control file clears that memory,
 * and that control files become control events. Each drop waits for the reader to rename its file
 * before the next, so every message belongs to the right drop.
 */
package com.elratix.integration.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionalFileSourceJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File in;

    /** Drops a file, waits until the reader has renamed it, and returns what was logged meanwhile. */
    private List<String> drop(JobRun run, String name, String content) throws Exception {
        // Messages logged before the write are skipped, so the returned view covers only this
        // drop's events.
        int before = run.messages.size();
        File file = new File(in, name);
        Files.write(file.toPath(), content.getBytes());
        // The file disappears under its name once the reader renames it. Waiting on that keeps
        // drops from overlapping.
        JobRun.await(() -> !file.exists(), name + " processed");
        return run.messages.subList(before, run.messages.size());
    }

    @Test
    public void redroppedLinesAreNotResentUntilStartOfDayAndControlEventsAreForwarded() throws Exception {
        in = folder.getRoot();
        try (JobRun run = new JobRun().start("sources-transactional-file.xml", "in.dir", in)) {
            List<String> first = drop(run, "tx-orders.csv", "ORDERID,SYMBOL,QTY\nO1,VOD.L,100\nO2,BP.L,200\n");
            assertEquals(2, first.size());
            assertTrue(first.get(0), first.get(0).contains("EVENTCATEGORY = DATA_EVENT") && first.get(0).contains("PROCESSING_STATE = PROCESSING_LIVE")
                    && first.get(0).contains("ORDERID = O1") && first.get(0).contains("SOURCE_DESCRIPTION = tx-orders.csv"));

            // O1 and O2 were sent by the first drop of this name, so only the new line O3 comes
            // through.
            List<String> again = drop(run, "tx-orders.csv", "ORDERID,SYMBOL,QTY\nO1,VOD.L,100\nO2,BP.L,200\nO3,BARC.L,300\n");
            assertEquals(1, again.size());
            assertTrue(again.get(0), again.get(0).contains("ORDERID = O3"));

            // A CONTROL_EVENT,START_OF_DAY line becomes a control event, and after it O1 is
            // forwarded again.
            List<String> sod = drop(run, "sod_20240102.csv", "CONTROL_EVENT,START_OF_DAY\n");
            assertEquals(1, sod.size());
            assertTrue(sod.get(0), sod.get(0).contains("EVENTCATEGORY = CONTROL_EVENT") && sod.get(0).contains("EVENTTYPE = START_OF_DAY"));

            List<String> afterSod = drop(run, "tx-orders.csv", "ORDERID,SYMBOL,QTY\nO1,VOD.L,100\n");
            assertEquals(1, afterSod.size());
            assertTrue(afterSod.get(0), afterSod.get(0).contains("ORDERID = O1"));

            List<String> eod = drop(run, "eod_20240102.csv", "CONTROL_EVENT,END_OF_DAY\n");
            assertEquals(1, eod.size());
            assertTrue(eod.get(0), eod.get(0).contains("EVENTTYPE = END_OF_DAY"));
        }
        // Each drop is renamed with a number before .processed, so the three drops of
        // tx-orders.csv don't collide and five files remain.
        String[] done = in.list((dir, name) -> name.matches("(tx-orders|sod_20240102|eod_20240102)\\.csv\\.\\d+\\.processed"));
        assertEquals(5, done.length);
    }
}
