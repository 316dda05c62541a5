/*
 * Checks that the lifecycle client survives a processor restart. A server records calls on port
 * 40704 while the first file is sent, then stops once that file is marked processed. A second
 * server on the same port records the call for the second file. The first server's record must
 * still hold one call, which shows the first message was not sent again.
 */
package com.elratix.integration.transport;

import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.awaitCalls;
import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.startStandIn;
import static org.junit.Assert.assertEquals;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.JobRun;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** examples/lifecycle-converters.xml: the Thrift client reconnects to a processor that went away and came back. */
public class LifecycleClientJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientReconnectsToRestartedProcessor() throws Exception {
        File in = folder.newFolder("in");
        File before = folder.newFile("before.txt");
        File after = folder.newFile("after.txt");
        System.setProperty("lifecycle.in.dir", in.getAbsolutePath());
        // Port 40704 keeps this test apart from the 40705 server of DebugAndFailureSinksJobTest.
        LifeCycleEventProcessorStandInServer first = startStandIn(before, 40704, ProcessMessageResponseStatus.OK);
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/lifecycle-converters.xml")) {
            Files.write(new File(in, "custom-1.json").toPath(), "{\"N\":\"1\"}".getBytes());
            // Each recorded call is the method name, the uid field and the message, separated by
            // tabs.
            assertEquals("processCustomMessage\tuid=N\tCustomMsg(jsonString:{\"N\":\"1\"})", awaitCalls(before, 1).get(0));
            // the file is renamed once the client has the answer; stopping sooner loses it and the client resends
            JobRun.await(() -> new File(in, "custom-1.json.processed").exists(), "custom-1.json processed");
            first.stop();
            LifeCycleEventProcessorStandInServer second = startStandIn(after, 40704, ProcessMessageResponseStatus.OK);
            try {
                Files.write(new File(in, "custom-2.json").toPath(), "{\"N\":\"2\"}".getBytes());
                assertEquals("processCustomMessage\tuid=N\tCustomMsg(jsonString:{\"N\":\"2\"})", awaitCalls(after, 1).get(0));
                // Still one call in the first record: the first file was not resent after the
                // reconnect.
                assertEquals(1, awaitCalls(before, 1).size());
            } finally {
                second.stop();
            }
        } finally {
            // Stops the first server on every path, including a failure before it was stopped at
            // 385.
            first.stop();
        }
    }
}
