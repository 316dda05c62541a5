/*
 * Runs core-monitoring.xml on three failed transactions for market XTST, two of them orders and
 * one an execution, and checks how the monitoring client's counters move. The counters live in a
 * shared client instance, so each one is read before the run and only the differences are
 * compared. The job's logger writes to the folder named by the LOG environment variable. The test
 * puts LOG into the process environment by reflection and removes it afterwards.
 */
package com.elratix.util.monitoring;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import surveilX.monitoring.client.SurveilXMonitoringClient;

/** examples/core-monitoring.xml: the failure logger counts each event, per market, in MonitoringUtils. */
public class MonitoringJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failedEventsAreCountedInTotalAndPerMarketLabel() throws Exception {
        File in = folder.newFolder("in");
        File log = folder.newFolder("log");
        Files.write(new File(in, "failed.csv").toPath(), "ORDER,XTST,O1\nAMEND,XTST,O2\nEXEC,XTST,E1\n".getBytes());
        long total = count(MonitoringCounters.FAILURE_TRANSACTION_COUNT);
        long orders = count(MonitoringCounters.ORDER_FAILURE_TRANSACTION_MARKET_COUNT + "{market=XTST}");
        long executions = count(MonitoringCounters.EXECUTION_FAILURE_TRANSACTION_MARKET_COUNT + "{market=XTST}");
        long orderSuccesses = count(MonitoringCounters.ORDER_SUCCESS_MARKET_COUNT + "{market=XTST}");

        // TransactionLogger writes to $LOG/failure.log, so LOG is set for this run only.
        Map<String, String> environment = writableEnvironment();
        environment.put("LOG", log.getPath());
        try (JobRun run = new JobRun().start("core-monitoring.xml", "in.dir", in)) {
            File failureLog = new File(log, "failure.log");
            // Three lines in failure.log, one per input row, show that every event has been
            // handled.
            JobRun.await(() -> failureLog.exists() && lines(failureLog) == 3, "three events logged");
        } finally {
            // Removed in finally, so LOG is gone again even when the wait fails.
            environment.remove("LOG");
        }

        assertEquals(total + 3, count(MonitoringCounters.FAILURE_TRANSACTION_COUNT));
        // ORDER and AMEND both count as order failures, giving +2; EXEC gives the single execution
        // failure.
        assertEquals(orders + 2, count(MonitoringCounters.ORDER_FAILURE_TRANSACTION_MARKET_COUNT + "{market=XTST}"));
        assertEquals(executions + 1, count(MonitoringCounters.EXECUTION_FAILURE_TRANSACTION_MARKET_COUNT + "{market=XTST}"));
        // Failed orders must leave the success counter where it was.
        assertEquals(orderSuccesses, count(MonitoringCounters.ORDER_SUCCESS_MARKET_COUNT + "{market=XTST}"));
    }

    private static long count(String counterName) {
        return SurveilXMonitoringClient.getInstance("ClientAdapter", 60).registerCounter(counterName).get();
    }

    private static long lines(File file) {
        try {
            // A file that cannot be read yet gives -1, so the wait goes on instead of throwing.
            return Files.readAllLines(file.toPath()).size();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> writableEnvironment() throws ReflectiveOperationException {
        Map<String, String> environment = System.getenv();
        // getenv returns a read-only view whose field m holds the map behind it, so a write there
        // is seen by later getenv calls in this JVM.
        Field inner = environment.getClass().getDeclaredField("m");
        inner.setAccessible(true);
        return (Map<String, String>) inner.get(environment);
    }
}
