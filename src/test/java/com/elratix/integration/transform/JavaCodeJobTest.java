/*
 * Points java.out.dir at a folder the test does not create, then starts the java-code job. It
 * checks that AmountConverter.class is already in that folder before any input arrives. The
 * configured code then turns amount 21 into 42 and sets CONVERTED to yes, while an event without
 * amount gets no CONVERTED field.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 10: examples/transform-java-code.xml (code compiled at start), on a hand-made file. */
public class JavaCodeJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theConfiguredCodeIsCompiledAndAppliedToEachEvent() throws Exception {
        File classes = new File(folder.getRoot(), "compiled");
        System.setProperty("java.out.dir", classes.getPath());
        File in = folder.newFolder("in");
        try (JobRun run = new JobRun().start("transform-java-code.xml", "in.dir", in)) {
            // Checked before anything is dropped, so the class must be produced during start.
            assertTrue(new File(classes, "AmountConverter.class").exists());
            JobRun.drop(in, "day.json", "{\"id\":\"1\",\"amount\":\"21\"}\n{\"id\":\"2\"}\n");
            List<Dumped> out = run.await("out", 2);
            assertEquals("42", out.get(0).get("AMOUNT"));
            assertEquals("yes", out.get(0).get("CONVERTED"));
            // The second event has no amount, and CONVERTED is absent rather than empty.
            assertNull(out.get(1).get("CONVERTED"));
        }
    }
}
