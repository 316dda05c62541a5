package com.elratix.integration.fixlifecycle;

import static org.junit.Assert.assertTrue;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The stand-in processor and its record file, shared by the lifecycle job tests. */
public final class LifecycleTestSupport {

    private LifecycleTestSupport() {
    }

    public static LifeCycleEventProcessorStandInServer startStandIn(File record, int port, ProcessMessageResponseStatus status) throws Exception {
        LifeCycleEventProcessorStandInServer standIn = new LifeCycleEventProcessorStandInServer(record.getPath(), status);
        standIn.start(port);
        System.setProperty("lifecycle.host", "localhost");
        System.setProperty("lifecycle.port", String.valueOf(port));
        return standIn;
    }

    /** The recorded calls once there are at least count of them, each with its uid blanked to uid=N. */
    public static List<String> awaitCalls(File record, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            List<String> lines = record.exists() ? Files.readAllLines(record.toPath()) : Collections.emptyList();
            if (lines.size() >= count) {
                lines.replaceAll(line -> line.replaceFirst("\tuid=\\d+\t", "\tuid=N\t"));
                return lines;
            }
            assertTrue("only " + lines.size() + " of " + count + " calls recorded: " + lines, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
