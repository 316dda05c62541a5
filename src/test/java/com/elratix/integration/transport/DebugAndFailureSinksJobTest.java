/*
 * Runs the lifecycle-converters context and checks three outputs the job writes: the failure log,
 * the DebugThriftLoggerClient log and standard output. Log4j events from that logger are captured
 * by a test appender, and System.out is redirected to a buffer. The LOG environment variable is
 * pointed at a temporary folder by editing the process environment map. Four JSON files are
 * dropped into the watched folder; the test waits for two calls on the server from startStandIn,
 * then polls until the failure log and debug log show this run's client. Everything is restored in
 * the finally block before the contents and the XETR failure counter are asserted.
 */
package com.elratix.integration.transport;

import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.awaitCalls;
import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.startStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;
import com.elratix.util.monitoring.MonitoringCounters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import surveilX.monitoring.client.SurveilXMonitoringClient;

/**
 * examples/lifecycle-converters.xml: events of an unrouted file go to the failure log ($LOG/failure.log) and are
 * counted; the debug sinks log what they get and answer OK.
 */
public class DebugAndFailureSinksJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failedEventsAreLoggedAndCountedAndDebugSinksLog() throws Exception {
        // A client value unique to this run, so every assertion matches only lines this run
        // produced.
        String client = "C-" + System.nanoTime();
        File failureLog = new File(folder.newFolder("log"), "failure.log");
        // The counter is read through a process-wide client, so only its rise during this test is
        // compared (at 330).
        long market = failureCount("XETR");
        List<String> debugLog = new CopyOnWriteArrayList<>();
        Logger debugLogger = (Logger) LogManager.getLogger(DebugThriftLoggerClient.class);
        // Collects each formatted message; the job's threads append while the test thread reads,
        // hence the CopyOnWriteArrayList.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                debugLog.add(event.getMessage().getFormattedMessage());
            }
        };
        // Log4j does not deliver events to an appender that has not been started.
        appender.start();
        debugLogger.addAppender(appender);
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        PrintStream originalOut = System.out;
        File in = folder.newFolder("in");
        File record = folder.newFile("calls.txt");
        // The context reads its input folder from this property, so it must be set before the
        // context is created.
        System.setProperty("lifecycle.in.dir", in.getAbsolutePath());
        // Records each call it gets in calls.txt and answers OK, on a port of its own.
        LifeCycleEventProcessorStandInServer standIn = startStandIn(record, 40705, ProcessMessageResponseStatus.OK);
        // TransactionLogger writes to $LOG/failure.log, so LOG is set for this run only.
        Map<String, String> environment = writableEnvironment();
        // put returns the earlier value, or null if LOG was unset, so the finally block can put it
        // back or remove it.
        String previousLog = environment.put("LOG", failureLog.getParent());
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/lifecycle-converters.xml")) {
            // Redirected only after the context is up, with autoflush so the order line is in the
            // buffer when it is read.
            System.setOut(new PrintStream(stdout, true));
            // This file reaches no route; the job writes the event to the failure log and counts
            // it under market XETR.
            Files.write(new File(in, "unknown.json").toPath(), ("{\"EVENTTYPE\":\"ORDER\",\"EXCHANGEID\":\"XETR\",\"CLIENT\":\"" + client + "\"}").getBytes());
            Files.write(new File(in, "debug.json").toPath(), ("{\"CLIENT\":\"" + client + "\"}").getBytes());
            Files.write(new File(in, "multi-order.json").toPath(), ("{\"CLIENT\":\"" + client + "\"}").getBytes());
            Files.write(new File(in, "multi-execution.json").toPath(), ("{\"CLIENT\":\"" + client + "\"}").getBytes());
            assertEquals(2, awaitCalls(record, 2).size());
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 50 ms for up to 10 seconds until the failure log names this client and
            // the debug logger has logged two messages.
            while (!(failureLog.exists() && new String(Files.readAllBytes(failureLog.toPath())).contains(client) && debugLog.size() >= 2)) {
                assertTrue("sinks not reached: " + debugLog, System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        } finally {
            // Restores LOG exactly as it was, so later tests in this JVM see the original
            // environment.
            if (previousLog == null) {
                environment.remove("LOG");
            } else {
                environment.put("LOG", previousLog);
            }
            System.setOut(originalOut);
            debugLogger.removeAppender(appender);
            standIn.stop();
        }
        String logged = new String(Files.readAllBytes(failureLog.toPath()));
        // The failure log holds the event's data as JSON in its input field order, and its header
        // names the source file.
        assertTrue(logged, logged.contains("\"data\":{\"EVENTTYPE\":\"ORDER\",\"EXCHANGEID\":\"XETR\",\"CLIENT\":\"" + client + "\"}"));
        assertTrue(logged.contains("\"SOURCE_DESCRIPTION\":\"unknown.json\""));
        assertEquals(market + 1, failureCount("XETR"));
        assertTrue(debugLog.toString(), debugLog.contains("DebugThriftLoggerClient received message: V1ExecutionMsg(client:" + client + ")"));
        assertTrue(debugLog.toString(), debugLog.stream().anyMatch(line -> line.contains("data={CLIENT=" + client + "}")));
        assertTrue(stdout.toString(), stdout.toString().contains("Got order V1OrderMsg(client:" + client + ")"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> writableEnvironment() throws ReflectiveOperationException {
        Map<String, String> environment = System.getenv();
        Field inner = environment.getClass().getDeclaredField("m");
        inner.setAccessible(true);
        return (Map<String, String>) inner.get(environment);
    }

    /**
     * Reads the current value of the counter registered under the failure counter name with a
     * market label, e.g. the XETR label read before and after the run.
     */
    private static long failureCount(String market) {
        return SurveilXMonitoringClient.getInstance("ClientAdapter", 60)
                .registerCounter(MonitoringCounters.ORDER_FAILURE_TRANSACTION_MARKET_COUNT + "{market=" + market + "}").get();
    }
}
