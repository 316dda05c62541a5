/*
 * Runs the core-ordering job on a four-row CSV and checks the strings it records in run.messages.
 * While an event is inside the delegate chain it is printed with a CONCURRENT_ORDERING_FLAG of 0
 * to 3. When it is released it is printed again with that flag as {null}. Both groups must appear
 * in file order. released() picks out the second group, and the test waits on it before making any
 * assertion.
 */
package com.elratix.integration.threading;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.util.SmartDataEventPrinter;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/core-ordering.xml: tagged events run the delegate chain and leave in arrival order. */
public class OrderingJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsRunTheChainTaggedAndAreReleasedInOrderUntagged() throws Exception {
        File in = folder.getRoot();
        // Each row becomes one event, and ACME, BETA, GAMMA, DELTA is the order both assertions
        // below expect.
        Files.write(new File(in, "trades.csv").toPath(), "ACME,1.5\nBETA,2.0\nGAMMA,3.0\nDELTA,4.0\n".getBytes());

        try (JobRun run = new JobRun(SmartDataEventPrinter.class).start("core-ordering.xml", "in.dir", in)) {
            // Polls until all four releases have been seen, so the assertions never compare a
            // partial list.
            JobRun.await(() -> released(run).size() == 4, "four released events");

            // The {null} flag shows that the tag was taken off before release.
            assertEquals(List.of("CLIENT=ACME,PRICE=1.5,CONCURRENT_ORDERING_FLAG={null}", "CLIENT=BETA,PRICE=2.0,CONCURRENT_ORDERING_FLAG={null}",
                    "CLIENT=GAMMA,PRICE=3.0,CONCURRENT_ORDERING_FLAG={null}", "CLIENT=DELTA,PRICE=4.0,CONCURRENT_ORDERING_FLAG={null}"), released(run));
            // Tags are handed out in arrival order, so ACME got 0 and DELTA got 3.
            assertEquals(List.of("CONCURRENT_ORDERING_FLAG=0", "CONCURRENT_ORDERING_FLAG=1", "CONCURRENT_ORDERING_FLAG=2", "CONCURRENT_ORDERING_FLAG=3"),
                    run.messages.stream().filter(m -> m.startsWith("CONCURRENT_ORDERING_FLAG=")).collect(Collectors.toList()));
        }
    }

    private static List<String> released(JobRun run) {
        // Matching on the suffix leaves out the in-chain prints such as
        // "CONCURRENT_ORDERING_FLAG=0", because those have no "={null}".
        return run.messages.stream().filter(m -> m.endsWith("CONCURRENT_ORDERING_FLAG={null}")).collect(Collectors.toList());
    }
}
