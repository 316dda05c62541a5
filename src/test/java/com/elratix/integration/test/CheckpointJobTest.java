/*
 * Runs core-checkpoints.xml over a two-row CSV, with JobRun collecting the output of
 * LogCheckpoint, and checks the order and content of what each checkpoint logs.
 */
package com.elratix.integration.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/core-checkpoints.xml: two log checkpoints pass each event on to the no-op sink. */
public class CheckpointJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachCheckpointLogsItsMessageAndTheSameEventMovesOn() throws Exception {
        File in = folder.getRoot();
        Files.write(new File(in, "trades.csv").toPath(), "ACME,1.5\nBETA,2.0\n".getBytes());

        try (JobRun run = new JobRun(LogCheckpoint.class).start("core-checkpoints.xml", "in.dir", in)) {
            // Eight entries: each of the two events gives a message line and an event line at each
            // of the two checkpoints.
            JobRun.await(() -> run.messages.size() == 8, "two events through both checkpoints");

            List<String> logged = run.messages;
            // Reusing logged.get(1) and get(5) for both event slots requires each event to be
            // logged identically at both checkpoints, and the order to be decode then sink for one
            // event before the next starts.
            assertEquals(List.of("after decode", logged.get(1), "before sink", logged.get(1),
                    "after decode", logged.get(5), "before sink", logged.get(5)), logged);
            // The two events must differ, so the equalities above cannot pass by logging the same
            // text every time.
            assertNotEquals(logged.get(1), logged.get(5));
            // Each logged event reads "for: " followed by a possibly negative integer.
            assertEquals(true, logged.get(1).matches("for: -?\\d+"));
        }
    }
}
