/*
 * Runs the file-source.xml job on a temporary directory and checks what it decodes, logs and
 * renames. CSV and JSON files become events whose fields and header values appear in the logged
 * text. A header-only CSV is consumed without producing events, and a .txt file is left alone. The
 * test also drives FileTransactionMonitor by hand, showing that a file counts as done only once
 * every record read from it has been acknowledged.
 */
package com.elratix.integration.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start's example: the watched directory decoded, dumped to the log and renamed. */
public class FileSourceJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void csvAndJsonFilesBecomeLoggedEventsAndAreRenamed() throws Exception {
        File in = folder.getRoot();
        // The comment line and the blank line produce no events, so this file yields exactly two:
        // O1 and O2.
        Files.write(new File(in, "watched-orders.csv").toPath(),
                "ORDERID,SYMBOL,QTY,EVENTCATEGORY\n# note\n\nO1,VOD.L,100,DATA_EVENT\nO2,BP.L,200,DATA_EVENT\n".getBytes());
        // The second JSON object has no symbol or category. It still becomes an event, which is
        // why only three events carry EVENTCATEGORY later.
        Files.write(new File(in, "watched-more.json").toPath(),
                "[{\"orderId\":\"O3\",\"symbol\":\"BARC.L\",\"qty\":300,\"eventcategory\":\"DATA_EVENT\"},{\"orderId\":\"O4\",\"qty\":400}]".getBytes());
        Files.write(new File(in, "header-only.csv").toPath(), "ORDERID,SYMBOL,QTY,EVENTCATEGORY\n".getBytes());
        // notes.txt is not picked up by the job, so it is never renamed; the final assertion
        // checks it still exists under its own name.
        Files.write(new File(in, "notes.txt").toPath(), "not for the reader\n".getBytes());

        // The monitor JobRun captures FileTransactionMonitor's output separately from the job's
        // own messages, and both are closed when the block ends.
        try (JobRun monitor = new JobRun(FileTransactionMonitor.class); JobRun run = new JobRun().start("file-source.xml", "in.dir", in)) {
            JobRun.await(() -> !new File(in, "watched-orders.csv").exists() && !new File(in, "watched-more.json").exists()
                    && !new File(in, "header-only.csv").exists(), "files processed");

            // Four events: two CSV records and two JSON objects, none from the header-only file.
            assertEquals(4, run.messages.size());
            String all = run.all();
            assertTrue(all, all.contains("ORDERID = O1") && all.contains("SYMBOL = VOD.L") && all.contains("QTY = 100"));
            assertTrue(all, all.contains("ORIGINATOR_RAW_DATA = O1,VOD.L,100,DATA_EVENT"));
            assertTrue(all, all.contains("ORDERID = O2") && all.contains("ORIGINATOR_ID = watched-orders.csv")
                    && all.contains("SOURCE_DESCRIPTION = watched-orders.csv"));
            assertTrue(all, all.contains("ORDERID = O3") && all.contains("SYMBOL = BARC.L") && all.contains("ORDERID = O4"));
            // The JSON raw data is the object's pairs without braces, with the number 300 rendered
            // as the string "300".
            assertTrue(all, all.contains("ORIGINATOR_RAW_DATA = \"orderId\":\"O3\",\"symbol\":\"BARC.L\",\"qty\":\"300\",\"eventcategory\":\"DATA_EVENT\""));
            // the category column and key go to the header only (once per event that has one)
            assertEquals(3, all.split("EVENTCATEGORY = DATA_EVENT").length - 1);

            // both csv records were counted as read: the second acknowledgement completes the file
            FileTransactionMonitor.transactionSent("watched-orders.csv");
            assertFalse(monitor.all().contains("Processed watched-orders.csv"));
            FileTransactionMonitor.transactionSent("watched-orders.csv");
            assertTrue(monitor.all(), monitor.all().contains("transactionsRead=2, transactionsSent=2"));

            // a finished file moved in while the job runs is read as well
            JobRun.drop(in, "moved-in.csv", "ORDERID,SYMBOL,QTY,EVENTCATEGORY\nO5,HSBA.L,500,DATA_EVENT\n");
            // The job keeps watching after the first batch, and it renames the moved-in file with
            // a .processed suffix once read.
            JobRun.await(() -> new File(in, "moved-in.csv.processed").exists(), "moved-in file processed");
            assertTrue(run.all(), run.all().contains("ORDERID = O5"));
        }
        assertTrue(new File(in, "watched-orders.csv.processed").exists());
        assertTrue(new File(in, "watched-more.json.processed").exists());
        assertTrue(new File(in, "header-only.csv.processed").exists());
        assertTrue(new File(in, "notes.txt").exists());
    }
}
