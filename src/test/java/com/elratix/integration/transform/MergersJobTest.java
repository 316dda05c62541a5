/*
 * Runs transform-mergers.xml with the merger chosen by the "merger" parameter, each time on one
 * day of JSON lines wrapped in SOD and EOD. It checks the order and fields of "out", the
 * rejections in "fail" with their LAST_EXCEPTION, and the lines written to the commit file. start
 * sets up a run with its own input folder and commit file. committed reads that file back, and
 * describe labels events as "EVENTTYPE CLIENTORDERID".
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 7: examples/transform-mergers.xml, one run per merger, on hand-made files. */
public class MergersJobTest {

    private static final String SOD = "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"START_OF_DAY\"}\n";
    private static final String EOD = "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"END_OF_DAY\"}\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the example with the merger and drops one day into it: start of day, the lines, end of day. */
    private JobRun start(String merger, String lines) throws Exception {
        // newFolder throws if "in" already exists, so start can be used only once per test.
        File in = folder.newFolder("in");
        // The commit file sits in the temporary root, where committed() reads it.
        JobRun run = new JobRun().start("transform-mergers.xml", "merger", merger,
                "commit.file", new File(folder.getRoot(), "committed.txt"), "in.dir", in);
        // Dropped after start, so the source sees a new file arrive.
        JobRun.drop(in, "day.json", SOD + lines + EOD);
        return run;
    }

    private List<String> committed() throws Exception {
        // Throws if the job never created the file.
        return Files.readAllLines(new File(folder.getRoot(), "committed.txt").toPath());
    }

    @Test
    public void fidessaBatchForwardsTheDaySortedAtEndOfDay() throws Exception {
        // In file order, P1 is a parent, C1 is its child, and X1 is a cancel with the earliest ts,
        // 09:00:00.
        try (JobRun run = start("fidessaBatch", ""
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"P1\",\"top_level\":\"Y\",\"ts\":\"09:00:01\"}\n"
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"C1\",\"parent_order_id\":\"P1\",\"ts\":\"09:00:02\"}\n"
                + "{\"eventType\":\"CANCEL\",\"clientOrderId\":\"X1\",\"quantity\":\"100\",\"cancellation_time\":\"09:30:00\",\"ts\":\"09:00:00\"}\n")) {
            List<Dumped> out = run.await("out", 5);
            // The day is sorted by ts at end of day, so X1 leads. Its cancel becomes an ORDER X1
            // that keeps QUANTITY, followed by a CANCEL C:X1 that takes cancellation_time as
            // ORDERTIMESTAMP. C1 comes next, and P1 goes to fail.
            assertEquals("[START_OF_DAY null, ORDER X1, CANCEL C:X1, ORDER C1, END_OF_DAY null]", describe(out));
            assertEquals("100", out.get(1).get("QUANTITY"));
            assertEquals("09:30:00", out.get(2).get("ORDERTIMESTAMP"));
            assertFalse(out.get(2).data.containsKey("QUANTITY"));
            Dumped parent = run.await("fail", 1).get(0);
            assertEquals("P1", parent.get("CLIENTORDERID"));
            assertEquals("Did not process event day.json because it is a parent order with a child", parent.header.get("LAST_EXCEPTION"));
            List<String> committed = committed();
            assertEquals(2, committed.size());
            // The first committed line is the file name followed by the cancel's raw fields.
            assertTrue(committed.get(0), committed.get(0).startsWith("day.json\"eventType\":\"CANCEL\",\"clientOrderId\":\"X1\""));
        }
    }

    @Test
    public void fidessaIntradayKeepsOneVersionAndTurnsChangedOrdersIntoAmends() throws Exception {
        // A1 version 1 comes twice, identical. E1 is on version 1. Version 2 changes quantity and
        // sets amendedTransactTime. E2 arrives on version 1 and then on version 2 with state C.
        try (JobRun run = start("fidessaIntraday", ""
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"A1\",\"version\":\"1\",\"quantity\":\"100\",\"ts\":\"09:00:01\"}\n"
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"A1\",\"version\":\"1\",\"quantity\":\"100\",\"ts\":\"09:00:01\"}\n"
                + "{\"eventType\":\"EXEC\",\"executionId\":\"E1\",\"clientOrderId\":\"A1\",\"version\":\"1\",\"ts\":\"09:00:02\"}\n"
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"A1\",\"version\":\"2\",\"quantity\":\"150\",\"amendedTransactTime\":\"T3\",\"ts\":\"09:00:03\"}\n"
                + "{\"eventType\":\"EXEC\",\"executionId\":\"E2\",\"clientOrderId\":\"A1\",\"version\":\"1\",\"ts\":\"09:00:04\"}\n"
                + "{\"eventType\":\"EXEC\",\"executionId\":\"E2\",\"clientOrderId\":\"A1\",\"version\":\"2\",\"state\":\"C\",\"ts\":\"09:00:04\"}\n")) {
            List<Dumped> out = run.await("out", 5);
            // The repeated A1 is dropped. Version 2 comes out as AMEND with the id A1R2, keeping
            // A1 as the original id and T3 as TRANSACTTIME.
            assertEquals("[START_OF_DAY null, ORDER A1, EXEC A1, AMEND A1R2, END_OF_DAY null]", describe(out));
            assertEquals("A1", out.get(3).get("ORIGINALCLIENTORDERID"));
            assertEquals("T3", out.get(3).get("TRANSACTTIME"));
            // The failures are the duplicate copy, an event on version 1, and the cancelled E2, in
            // that order.
            List<Dumped> fail = run.await("fail", 3);
            assertTrue(fail.get(0).header.get("LAST_EXCEPTION").startsWith("Did not process because previous copies of order A1 exist"));
            assertEquals("1", fail.get(1).get("VERSION"));
            assertEquals("Did not process because final state of the execution was cancelled", fail.get(2).header.get("LAST_EXCEPTION"));
            assertEquals(3, committed().size());
        }
    }

    @Test
    public void twoIntradayMergersEachKeepTheirOwnDay() throws Exception {
        // Two runs at once, each with its own input folder and commit file.
        File inA = folder.newFolder("a");
        File inB = folder.newFolder("b");
        try (JobRun a = new JobRun().start("transform-mergers.xml", "merger", "fidessaIntraday",
                "commit.file", new File(folder.getRoot(), "a.txt"), "in.dir", inA)) {
            JobRun.drop(inA, "a.json", SOD + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"A1\",\"version\":\"1\",\"ts\":\"09:00:01\"}\n");
            // So far only a's START_OF_DAY has come out, because its order waits for a's own end
            // of day.
            a.await("out", 1);
            // the loggers of both runs report to the first run
            try (JobRun b = new JobRun().start("transform-mergers.xml", "merger", "fidessaIntraday",
                    "commit.file", new File(folder.getRoot(), "b.txt"), "in.dir", inB)) {
                JobRun.drop(inB, "b.json", SOD + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"B1\",\"version\":\"1\",\"ts\":\"09:00:02\"}\n" + EOD);
                // Four events: a's START_OF_DAY plus b's START_OF_DAY, B1 and END_OF_DAY.
                a.await("out", 4);
                JobRun.drop(inA, "eod.json", EOD);
                // A1 appears only after a's own EOD, so b's end of day did not flush a's day.
                assertEquals("[START_OF_DAY null, START_OF_DAY null, ORDER B1, END_OF_DAY null, ORDER A1, END_OF_DAY null]",
                        describe(a.await("out", 6)));
            }
        }
    }

    @Test
    public void fidessaStreamDropsParentsAndTheParentFields() throws Exception {
        // P1 is a top-level parent, and C1 is its child.
        try (JobRun run = start("fidessa", ""
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"P1\",\"top_level\":\"Y\",\"ts\":\"09:00:01\"}\n"
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"C1\",\"parent_order_id\":\"P1\",\"top_level\":\"N\",\"ts\":\"09:00:02\"}\n")) {
            List<Dumped> out = run.await("out", 3);
            assertEquals("[START_OF_DAY null, ORDER C1, END_OF_DAY null]", describe(out));
            // The child loses both parent-link fields on the way out.
            assertFalse(out.get(1).data.containsKey("PARENT_ORDER_ID") || out.get(1).data.containsKey("TOP_LEVEL"));
            // The parent goes to fail with no LAST_EXCEPTION, unlike the batch merger.
            assertNull(run.await("fail", 1).get(0).header.get("LAST_EXCEPTION"));
        }
    }

    @Test
    public void eventTimeSortsTheDayAndSendsItAgainOnAnotherEndOfDay() throws Exception {
        // The lines already end with an EOD, and start appends a second one.
        try (JobRun run = start("eventTime", ""
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"B\"}\n"
                + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"A\"}\n"
                + EOD)) {
            // The sorted day, A then B, is sent again in full on the second END_OF_DAY.
            assertEquals("[START_OF_DAY null, ORDER A, ORDER B, END_OF_DAY null, ORDER A, ORDER B, END_OF_DAY null]",
                    describe(run.await("out", 7)));
        }
    }

    private static String describe(List<Dumped> events) {
        // Control events have no CLIENTORDERID, so concatenation gives labels like "START_OF_DAY
        // null".
        return events.stream().map(e -> e.get("EVENTTYPE") + " " + e.get("CLIENTORDERID")).collect(Collectors.toList()).toString();
    }
}
