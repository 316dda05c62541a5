/*
 * Two runs of the duplicate-executions job, each on one day of JSON lines between START_OF_DAY and
 * END_OF_DAY. The first checks that when two EXECs share an execId, only the later one reaches
 * "out" and the earlier one goes to "fail" with a duplicate message. ORDER and the other EXECs
 * still pass in order. The second checks that an EXEC marked NODEDUP, alone at the head, ends in
 * "fail" while the rest comes out. describe turns each event into a short label so whole sequences
 * can be compared as one string.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 6: examples/transform-duplicate-executions.xml on a hand-made file. */
public class DuplicateExecutionsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLastExecOfEachKeyInTheWindowIsKept() throws Exception {
        try (JobRun run = new JobRun().start("transform-duplicate-executions.xml", "in.dir", folder.getRoot())) {
            // The two E1 lines are 200 ms apart with different v values, and E3 comes about four
            // seconds after E2.
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"START_OF_DAY\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"E1\",\"v\":\"a\",\"ts_text\":\"2024-03-05 09:00:01.000\"}\n"
                    + "{\"eventType\":\"ORDER\",\"orderId\":\"O1\",\"ts_text\":\"2024-03-05 09:00:01.100\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"E1\",\"v\":\"b\",\"ts_text\":\"2024-03-05 09:00:01.200\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"E2\",\"v\":\"a\",\"ts_text\":\"2024-03-05 09:00:01.300\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"E3\",\"v\":\"a\",\"ts_text\":\"2024-03-05 09:00:05.000\"}\n"
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"END_OF_DAY\"}\n");
            List<Dumped> out = run.await("out", 6);
            // E1 appears once, with v "b", after ORDER O1, which is where the later copy stood.
            assertEquals("[START_OF_DAY, ORDER O1, EXEC E1 b, EXEC E2 a, EXEC E3 a, END_OF_DAY]",
                    out.stream().map(DuplicateExecutionsJobTest::describe).collect(Collectors.toList()).toString());
            Dumped duplicate = run.await("fail", 1).get(0);
            assertEquals("EXEC E1 a", describe(duplicate));
            // ts_text is read as UTC. 2024-03-05 is 1709596800 s, plus 09:00:01 (32401 s), gives
            // 1709629201000 ms.
            assertEquals("1709629201000", duplicate.get("TS"));
            // The message is carried in the header, not in the data fields.
            assertEquals("Execution with key [E1] has been marked as a duplicate. Sending to failure logger.",
                    duplicate.header.get("LAST_EXCEPTION"));
        }
    }

    @Test
    public void anExcludedExecAloneAtTheHeadGoesToFailAndTheRestComesOut() throws Exception {
        try (JobRun run = new JobRun().start("transform-duplicate-executions.xml", "in.dir", folder.getRoot())) {
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"START_OF_DAY\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"M1\",\"v\":\"a\",\"NODEDUP\":\"Y\",\"ts_text\":\"2023-11-17 12:00:00.000\"}\n"
                    + "{\"eventType\":\"EXEC\",\"execId\":\"M2\",\"v\":\"a\",\"ts_text\":\"2023-11-17 12:00:05.000\"}\n"
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"END_OF_DAY\"}\n");
            List<Dumped> out = run.await("out", 3);
            assertEquals("[START_OF_DAY, EXEC M2 a, END_OF_DAY]",
                    out.stream().map(DuplicateExecutionsJobTest::describe).collect(Collectors.toList()).toString());
            // M1 appears in "fail" and never in "out".
            assertEquals("EXEC M1 a", describe(run.await("fail", 1).get(0)));
        }
    }

    /**
     * EXECID wins, giving "EXEC E1 b". Failing that, ORDERID gives "ORDER O1". Otherwise the label
     * is the type alone, such as "START_OF_DAY".
     */
    static String describe(Dumped event) {
        String type = event.get("EVENTTYPE");
        if (event.get("EXECID") != null) {
            return type + " " + event.get("EXECID") + " " + event.get("V");
        }
        return event.get("ORDERID") != null ? type + " " + event.get("ORDERID") : type;
    }
}
