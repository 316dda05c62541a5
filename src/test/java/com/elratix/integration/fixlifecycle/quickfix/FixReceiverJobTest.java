/*
 * Replays the example FIX message file through an initiator context into a receiver context and
 * compares the four calls the recording processor server writes with a fixed list. replay does the
 * work for both tests: it sets ports, a fresh store folder, the initiator settings and the input
 * file as system properties, starts the server, opens the receiver and initiator contexts and
 * waits for four calls, stopping the connector and the server in finally blocks. One test uses
 * fix-lifecycle.xml with millisecond timestamps, the other fix-lifecycle-v1.xml with microsecond
 * precision. FixCounterpartiesJobTest reuses examplePath and stopConnector.
 */
package com.elratix.integration.fixlifecycle.quickfix;

import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.awaitCalls;
import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.startStandIn;
import static org.junit.Assert.assertEquals;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import quickfix.Connector;

/**
 * examples/fix-lifecycle.xml and fix-lifecycle-v1.xml: the FIX messages of examples/fix-messages.txt, replayed by
 * the initiator of examples/fix-initiator.xml, reach the stand-in processor as lifecycle messages.
 */
public class FixReceiverJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        // Only the microsecond test sets this; clearing it leaves later tests in the JVM on the
        // default setting.
        System.clearProperty("global.redeye.precision");
    }

    /**
     * Resolves a resource under examples/ on the test classpath to a file path, so settings and
     * input files can be handed to the contexts; a missing resource makes getResource return null
     * and this call fail.
     */
    static String examplePath(String name) {
        return new File(FixReceiverJobTest.class.getClassLoader().getResource("examples/" + name).getPath()).getPath();
    }

    /** Stops the connector a test counterparty keeps in its private field (its own stop() ends the JVM). */
    static void stopConnector(ClassPathXmlApplicationContext context, String bean) throws Exception {
        // The bean is found by name, then every field declared on its own class whose type is a
        // Connector is stopped; fields of superclasses are not searched.
        Object counterparty = context.getBean(bean);
        for (Field field : counterparty.getClass().getDeclaredFields()) {
            if (Connector.class.isAssignableFrom(field.getType())) {
                // The field is private, so it must be made accessible before field.get; stop(true)
                // forces the connector to stop.
                field.setAccessible(true);
                ((Connector) field.get(counterparty)).stop(true);
            }
        }
    }

    /**
     * folder.newFile fails if calls.txt already exists, so replay can run only once per test; each
     * test passes its own ports.
     */
    private List<String> replay(String receiverXml, int fixPort, int lifecyclePort) throws Exception {
        File record = folder.newFile("calls.txt");
        System.setProperty("fix.port", String.valueOf(fixPort));
        System.setProperty("fix.store.dir", folder.newFolder("store").getPath());
        System.setProperty("fix.initiator.cfg", examplePath("fix-initiator.cfg"));
        // The example file as shipped, from which four calls are expected.
        System.setProperty("fix.input", examplePath("fix-messages.txt"));
        // Started before either context so lifecycle.host and lifecycle.port are already set when
        // the receiver starts.
        LifeCycleEventProcessorStandInServer standIn = startStandIn(record, lifecyclePort, ProcessMessageResponseStatus.OK);
        try (ClassPathXmlApplicationContext receiver = new ClassPathXmlApplicationContext(receiverXml);
             ClassPathXmlApplicationContext initiator = new ClassPathXmlApplicationContext("examples/fix-initiator.xml")) {
            try {
                // Returns once four calls are recorded. The inner finally stops the initiator's
                // connector, try-with-resources then closes both contexts and the outer finally
                // stops the server, even when awaitCalls fails.
                return awaitCalls(record, 4);
            } finally {
                stopConnector(initiator, "fixReplay");
            }
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void ordersAndExecutionReportReachTheProcessorInMilliseconds() throws Exception {
        // The calls follow the file's order: a new order, an execution, then two orders referring
        // back through OrigClOrdID O-1 and O-2, the last without price or order type. Fields a
        // message lacks, such as Account on the later orders, are left out of its text.
        assertEquals(Arrays.asList(
                "processOrderMessage\tuid=N\tFixOrderMsg(Account:ACC-1, ClientID:C1, ClOrdID:O-1, Currency:GBP, OrderQty:100.0, OrdType:2, Price:101.5, SecurityExchange:XLON, Side:1, Symbol:VOD.L, TransactTime:1700000000123)",
                "processExecutionMessage\tuid=N\tFixExecutionMsg(AvgPx:101.5, ClOrdID:O-1, CumQty:40.0, ExecID:E-1, ExecType:1, LastPx:101.5, LastShares:40.0, LeavesQty:60.0, OrderID:ORD-1, OrdStatus:1, Side:1, Symbol:VOD.L, TransactTime:1700000001654)",
                "processOrderMessage\tuid=N\tFixOrderMsg(ClOrdID:O-2, OrderQty:80.0, OrdType:2, OrigClOrdID:O-1, Price:101.25, Side:1, Symbol:VOD.L, TransactTime:1700000002000)",
                "processOrderMessage\tuid=N\tFixOrderMsg(ClOrdID:O-3, OrderQty:80.0, OrigClOrdID:O-2, Side:1, Symbol:VOD.L, TransactTime:1700000003000)"),
                replay("examples/fix-lifecycle.xml", 40720, 40706));
    }

    @Test
    public void ordersAndExecutionReportKeepTheirMicroseconds() throws Exception {
        // The converters read the precision once per JVM (for epoch fields only; TRANSACTTIME here is a date-time):
        // loaded first, they keep the millisecond setting the other tests of this JVM expect.
        Class.forName("com.elratix.integration.fixlifecycle.FixLifeCycleEventGenerator");
        // Set only after the class load above and before the contexts start; clearSettings removes
        // it again.
        System.setProperty("global.redeye.precision", "MICROSECOND");
        // The millisecond timestamps match the other test, but microsecondPrecision carries digits
        // the milliseconds do not: orderTimestamp 1700000000123 splits into timestampSeconds
        // 1700000000 and microsecondPrecision 123456000. eventType tells the four messages apart
        // as ORDER, EXEC, AMEND and CANCEL.
        assertEquals(Arrays.asList(
                "processV1OrderMessage\tuid=N\tV1OrderMsg(eventType:ORDER, client:C1, clientOrderID:O-1, orderTimestamp:1700000000123, timestampSeconds:1700000000, microsecondPrecision:123456000, exchangeID:XLON, symbol:VOD.L, currency:GBP, side:1, quantity:100.0, price:101.5, orderType:2, account:ACC-1)",
                "processV1ExecutionMessage\tuid=N\tV1ExecutionMsg(eventType:EXEC, clientOrderID:O-1, executionID:E-1, displayOrderID:ORD-1, tradeTimestamp:1700000001654, timestampSeconds:1700000001, microsecondPrecision:654321000, symbol:VOD.L, side:1, quantity:40.0, price:101.5)",
                "processV1OrderMessage\tuid=N\tV1OrderMsg(eventType:AMEND, clientOrderID:O-2, originalClientOrderID:O-1, orderTimestamp:1700000002000, timestampSeconds:1700000002, microsecondPrecision:500000, symbol:VOD.L, side:1, quantity:80.0, price:101.25, orderType:2)",
                "processV1OrderMessage\tuid=N\tV1OrderMsg(eventType:CANCEL, clientOrderID:O-3, originalClientOrderID:O-2, orderTimestamp:1700000003000, timestampSeconds:1700000003, microsecondPrecision:1000, symbol:VOD.L, side:1, quantity:80.0)"),
                replay("examples/fix-lifecycle-v1.xml", 40721, 40707));
    }
}
