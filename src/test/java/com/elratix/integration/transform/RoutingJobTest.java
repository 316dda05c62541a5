/*
 * Runs the routing job on six JSON lines and checks each named sink. START_OF_DAY goes to
 * "control". ORDER and AMEND go to "orders". EXEC and TRADE go to both "execs" and "audit". FOO,
 * which has no rule, goes to "fail" with a routing message.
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

/** Job 2: examples/transform-routing.xml on a hand-made file. */
public class RoutingJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsAreRoutedByCategoryAndTypeAndFannedOut() throws Exception {
        try (JobRun run = new JobRun().start("transform-routing.xml", "in.dir", folder.getRoot())) {
            // Every type but FOO has a rule, so exactly one event should fail.
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"START_OF_DAY\"}\n"
                    + "{\"eventType\":\"ORDER\",\"id\":\"O1\"}\n"
                    + "{\"eventType\":\"EXEC\",\"id\":\"E1\"}\n"
                    + "{\"eventType\":\"AMEND\",\"id\":\"O2\"}\n"
                    + "{\"eventType\":\"FOO\",\"id\":\"X1\"}\n"
                    + "{\"eventType\":\"TRADE\",\"id\":\"T1\"}\n");
            run.await("audit", 2);
            assertEquals("[START_OF_DAY]", ids(run.await("control", 1), "EVENTTYPE"));
            // AMEND is routed together with ORDER.
            assertEquals("[O1, O2]", ids(run.await("orders", 2), "ID"));
            assertEquals("[E1, T1]", ids(run.await("execs", 2), "ID"));
            // The same two events as in "execs", which shows the fan-out to a second sink.
            assertEquals("[E1, T1]", ids(run.await("audit", 2), "ID"));
            Dumped failed = run.await("fail", 1).get(0);
            assertEquals("X1", failed.get("ID"));
            assertEquals("PROCESSING_FAILED", failed.header.get("PROCESSING_STATE"));
            // The message names both the routing field and the value that had no rule.
            assertEquals("Routing field EVENTTYPE value FOO is required to have a matching routing rule in the configuration, but none was supplied",
                    failed.header.get("LAST_EXCEPTION"));
        }
    }

    private static String ids(List<Dumped> events, String field) {
        // Each event becomes the value of the field, such as [O1, O2], and a missing field shows
        // as null.
        return events.stream().map(e -> e.get(field)).collect(Collectors.toList()).toString();
    }
}
