/*
 * Runs the example file adapter's main method and checks that each line of a .fix file written to
 * /tmp/watched is logged as its own event, with the file name as originator id and the line text
 * as the MESSAGE data field.
 */
package com.elratix.integration;

import java.io.File;
import java.nio.file.Files;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.junit.Test;

/** The demo main watches /tmp/watched and logs every event decoded from a *fix file. */
public class ExampleFileClientAdapterJobTest {

    @Test
    public void logsEachLineOfAFixFileDroppedInTheWatchedDirectory() throws Exception {
        File watched = new File("/tmp/watched");
        watched.mkdirs();
        // The nanoTime suffix gives each run a new file name, so a file left over from an earlier
        // run cannot satisfy the checks.
        File input = new File(watched, "job-test-" + System.nanoTime() + ".fix");
        Files.write(input.toPath(), "35=D|55=VOD.L\n35=8|55=BP.L\n".getBytes());
        // The root logger level is saved so the finally block can restore it after the job has
        // run.
        Logger root = (Logger) LogManager.getRootLogger();
        Level rootLevel = root.getLevel();
        // Only the adapter's own logger is recorded, and closing the run interrupts the threads
        // that main started.
        try (JobRun run = new JobRun(ExampleFileClientAdapter.class).launch(() -> ExampleFileClientAdapter.main(new String[0]))) {
            String file = "ORIGINATOR_ID=" + input.getName();
            // The expected ending matches DataEvent.toString, whose data map is printed last as
            // data={MESSAGE=...}].
            JobRun.await(() -> run.messages.stream().anyMatch(m -> m.startsWith("got callback") && m.contains(file) && m.endsWith("data={MESSAGE=35=D|55=VOD.L}]")),
                    "first line logged");
            JobRun.await(() -> run.messages.stream().anyMatch(m -> m.contains(file) && m.endsWith("data={MESSAGE=35=8|55=BP.L}]")),
                    "second line logged");
        } finally {
            root.setLevel(rootLevel);
            input.delete();
        }
    }
}
