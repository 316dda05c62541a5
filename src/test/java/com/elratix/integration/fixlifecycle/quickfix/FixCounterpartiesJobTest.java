/*
 * Runs the FIX receiver context against two other counterparties and checks the calls the
 * recording processor server writes to its call file. Each test first calls settings, which sets
 * the FIX port, a fresh message store folder and the processor port as system properties before
 * any Spring context is built, so they are in place when the contexts start. The receiver and
 * counterparty contexts are opened together in try-with-resources, so both close even when waiting
 * fails. stop then clears the connector settings and shuts the server down. Each test takes its
 * own ports, apart from those FixReceiverJobTest uses.
 */
package com.elratix.integration.fixlifecycle.quickfix;

import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.awaitCalls;
import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.startStandIn;
import static com.elratix.integration.fixlifecycle.quickfix.FixReceiverJobTest.examplePath;
import static com.elratix.integration.fixlifecycle.quickfix.FixReceiverJobTest.stopConnector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The other FIX test counterparties against examples/fix-lifecycle.xml: JSON events sent as FIX
 * (examples/fix-json-client.xml), and the FIX file replayed by an acceptor to the receiver started as an
 * initiator (examples/fix-replay-acceptor.xml).
 */
public class FixCounterpartiesJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Call file the processor server writes to, created fresh per test in the temporary folder and
     * read back by awaitCalls.
     */
    private File record;
    /**
     * Kept so stop can shut the server down after each test; settings must have run first, since
     * stop calls it unconditionally.
     */
    private LifeCycleEventProcessorStandInServer standIn;

    /**
     * Must run before any context is created: startStandIn also points lifecycle.host and
     * lifecycle.port at localhost and the given port.
     */
    private void settings(int fixPort, int lifecyclePort) throws Exception {
        record = folder.newFile("calls.txt");
        System.setProperty("fix.port", String.valueOf(fixPort));
        System.setProperty("fix.store.dir", folder.newFolder("store").getPath());
        standIn = startStandIn(record, lifecyclePort, ProcessMessageResponseStatus.OK);
    }

    @After
    public void stop() throws Exception {
        // Only the replay test sets these two; clearing them keeps later tests in the same JVM
        // from inheriting its initiator settings.
        System.clearProperty("fix.connector");
        System.clearProperty("fix.lifecycle.cfg");
        standIn.stop();
    }

    @Test
    public void jsonEventsAreSentAsFixMessages() throws Exception {
        settings(40722, 40708);
        // A NewOrderSingle and an ExecutionReport whose CUMQTY 250 equals the order's ORDERQTY
        // with LEAVESQTY 0, written for the JSON client to send as FIX.
        File json = folder.newFile("events.json");
        Files.write(json.toPath(), ("[{\"MESSAGETYPE\":\"NewOrderSingle\",\"CLORDID\":\"J-1\",\"HANDLINST\":\"1\",\"SYMBOL\":\"BP.L\",\"SIDE\":\"2\","
                + "\"ORDTYPE\":\"2\",\"CURRENCY\":\"GBP\",\"RULE80A\":\"A\",\"SECURITYID\":\"GB0007980591\",\"IDSOURCE\":\"4\",\"SECURITYTYPE\":\"CS\","
                + "\"CLIENTID\":\"C7\",\"SECURITYEXCHANGE\":\"XLON\",\"ORDERQTY\":\"250\",\"PRICE\":\"4.85\",\"TIMEINFORCE\":\"0\",\"STOPPX\":\"0\",\"EXDESTINATION\":\"XLON\"},"
                + "{\"MESSAGETYPE\":\"ExecutionReport\",\"ORDERID\":\"ORD-7\",\"EXECID\":\"JE-1\",\"EXECTRANSTYPE\":\"0\",\"EXECTYPE\":\"2\",\"ORDSTATUS\":\"2\","
                + "\"SYMBOL\":\"BP.L\",\"SIDE\":\"2\",\"LEAVESQTY\":\"0\",\"CUMQTY\":\"250\",\"AVGPX\":\"4.85\",\"CLIENTID\":\"C7\",\"SECURITYEXCHANGE\":\"XLON\","
                + "\"SECURITYID\":\"GB0007980591\",\"IDSOURCE\":\"4\",\"SECURITYTYPE\":\"CS\",\"LASTPX\":\"4.85\",\"PRICE\":\"4.85\",\"ORDTYPE\":\"2\","
                + "\"TIMEINFORCE\":\"0\",\"LASTSHARES\":\"250\",\"RULE80A\":\"A\",\"CURRENCY\":\"GBP\",\"LASTMKT\":\"XLON\",\"CLORDID\":\"J-1\","
                + "\"ORDERQTY\":\"250\",\"ORIGCLORDID\":\"J-1\",\"MULTILEGREPORTINGTYPE\":\"1\"}]").getBytes());
        // The JSON client uses the same initiator settings as the receiver tests, and
        // fix.json.input points at the file written above.
        System.setProperty("fix.initiator.cfg", examplePath("fix-initiator.cfg"));
        System.setProperty("fix.json.input", json.getPath());
        List<String> calls;
        try (ClassPathXmlApplicationContext receiver = new ClassPathXmlApplicationContext("examples/fix-lifecycle.xml");
             ClassPathXmlApplicationContext client = new ClassPathXmlApplicationContext("examples/fix-json-client.xml")) {
            try {
                // Two JSON events, so two calls are expected: one order message and one execution
                // message.
                calls = awaitCalls(record, 2);
            } finally {
                // Both steps sit in finally so they run even when awaitCalls fails its deadline;
                // stopConnector stops the client's connector by reflection, then any thread named
                // Fix42Client is interrupted so it does not keep running after the test.
                stopConnector(client, "fixJsonClient");
                Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Fix42Client")).forEach(Thread::interrupt);
            }
        }
        // TransactTime is matched with \d+ rather than a fixed value because the JSON gives none.
        // Only the listed fields appear, in alphabetical order, so JSON fields such as HANDLINST
        // or SECURITYID are not part of the expected text.
        assertTrue(calls.get(0), calls.get(0).matches("processOrderMessage\tuid=N\tFixOrderMsg\\(ClientID:C7, ClOrdID:J-1, Currency:GBP, "
                + "OrderQty:250.0, OrdType:2, Price:4.85, SecurityExchange:XLON, Side:2, Symbol:BP.L, TransactTime:\\d+\\)"));
        // Quantities come out as decimals, so CUMQTY "250" in the JSON is expected as
        // CumQty:250.0.
        assertTrue(calls.get(1), calls.get(1).matches("processExecutionMessage\tuid=N\tFixExecutionMsg\\(AvgPx:4.85, ClOrdID:J-1, CumQty:250.0, "
                + "ExecID:JE-1, ExecType:2, LastPx:4.85, LastShares:250.0, LeavesQty:0.0, OrderID:ORD-7, OrdStatus:2, Side:2, Symbol:BP.L, TransactTime:\\d+\\)"));
    }

    @Test
    public void replayingAcceptorFeedsTheReceiverStartedAsInitiator() throws Exception {
        settings(40723, 40709);
        // The receiver becomes a SocketInitiator with its own initiator settings, while the replay
        // context plays the acceptor on fix.port.
        System.setProperty("fix.connector", "quickfix.SocketInitiator");
        System.setProperty("fix.lifecycle.cfg", "examples/fix-lifecycle-initiator.cfg");
        System.setProperty("fix.replay.cfg", examplePath("fix-replay-acceptor.cfg"));
        // the example messages after a blank line, which the replay skips
        File input = folder.newFile("fix-messages.txt");
        // Prepends one newline to the example file's text; the calls checked below match those
        // FixReceiverJobTest expects from the unmodified file, so the leading blank line adds no
        // call.
        Files.write(input.toPath(), ("\n" + new String(Files.readAllBytes(new File(examplePath("fix-messages.txt")).toPath()))).getBytes());
        System.setProperty("fix.input", input.getPath());
        try (ClassPathXmlApplicationContext receiver = new ClassPathXmlApplicationContext("examples/fix-lifecycle.xml");
             ClassPathXmlApplicationContext replay = new ClassPathXmlApplicationContext("examples/fix-replay-acceptor.xml")) {
            // awaitCalls returns once at least four lines exist; the size check below confirms
            // there is no fifth.
            List<String> calls = awaitCalls(record, 4);
            // Unlike the JSON test, TransactTime here has a fixed value taken from the example
            // file.
            assertEquals("processOrderMessage\tuid=N\tFixOrderMsg(Account:ACC-1, ClientID:C1, ClOrdID:O-1, Currency:GBP, OrderQty:100.0, OrdType:2, "
                    + "Price:101.5, SecurityExchange:XLON, Side:1, Symbol:VOD.L, TransactTime:1700000000123)", calls.get(0));
            assertEquals("processExecutionMessage\tuid=N\tFixExecutionMsg(AvgPx:101.5, ClOrdID:O-1, CumQty:40.0, ExecID:E-1, ExecType:1, LastPx:101.5, "
                    + "LastShares:40.0, LeavesQty:60.0, OrderID:ORD-1, OrdStatus:1, Side:1, Symbol:VOD.L, TransactTime:1700000001654)", calls.get(1));
            assertEquals(4, calls.size());
        }
    }
}
