/*
 * Runs the core-jmx.xml job on a CSV of two trades and waits until the BETA event has come through
 * the delay buffer. It then invokes the dispatcher MBean's notifyJmxEvents operation with
 * "shutdown" through the platform MBean server. After that, the buffer must have written
 * delaybuffer.storage into the work folder. An event from a file dropped in later must be printed,
 * and the messages must then include a refused line. The waits and assertions all read the printed
 * lines that JobRun keeps in run.messages.
 */
package com.elratix.integration.util;

import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.transform.DataEventDelayBuffer;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import javax.management.ObjectName;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/core-jmx.xml: the dispatcher's JMX operation reaches the delay buffer. */
public class JmxJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shutdownCommandOverJmxBacksTheDelayBufferUpAndStopsIt() throws Exception {
        File in = folder.newFolder("in");
        File work = folder.newFolder("work");
        Files.write(new File(in, "trades.csv").toPath(), "ACME,1.5\nBETA,2.0\n".getBytes());

        try (JobRun run = new JobRun(SmartDataEventPrinter.class, DataEventDelayBuffer.class)
                .start("core-jmx.xml", "in.dir", in, "work.dir", work)) {
            // A prefix match is used because the printed line goes on with a MESSAGECOUNTER value,
            // which the test does not pin down.
            JobRun.await(() -> run.messages.stream().anyMatch(m -> m.startsWith("CLIENT=BETA,PRICE=2.0,MESSAGECOUNTER=")), "events delivered through the buffer");

            // The operation is found by its ObjectName, its name and a signature of one String
            // parameter, and that signature must match the MBean's declared parameter types for
            // invoke to reach it.
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("JmxEventDispatcher:name=ClientAdapterMemoryManager"),
                    "notifyJmxEvents", new Object[] {"shutdown"}, new String[] {String.class.getName()});

            assertTrue(new File(work, "delaybuffer.storage").isFile());
            Files.write(new File(in, "late.csv").toPath(), "GAMMA,3.0\n".getBytes());
            JobRun.await(() -> run.messages.contains("CLIENT=GAMMA,PRICE=3.0"), "later event refused");
            assertTrue(run.messages.contains("refused Incoming message:"));
        }
    }
}
