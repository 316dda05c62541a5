/*
 * Loads examples/lifecycle-converters.xml against a LifeCycleEventProcessorStandInServer from
 * LifecycleTestSupport.startStandIn, which records each call it receives in a file and answers
 * with a fixed status. The first test drops one JSON file per converter into the watched directory
 * and compares the recorded calls with the expected ones. The other two tests call converter beans
 * directly, showing how a FAILED answer, a value the target field can't take and an unreachable
 * processor are reported. Each test that starts a server uses its own port, and every context gets
 * its own input directory.
 */
package com.elratix.integration.fixlifecycle;

import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.awaitCalls;
import static com.elratix.integration.fixlifecycle.LifecycleTestSupport.startStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.RetryException;
import com.elratix.stubs.LifeCycleEventProcessorStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** examples/lifecycle-converters.xml: JSON events routed by file name to the converters, sent to the stand-in processor. */
public class LifecycleConvertersJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ClassPathXmlApplicationContext start(File in) {
        // The context reads its input directory from the lifecycle.in.dir system property, so the
        // property must be set before the context is created. It stays set for the rest of the
        // JVM.
        System.setProperty("lifecycle.in.dir", in.getAbsolutePath());
        return new ClassPathXmlApplicationContext("examples/lifecycle-converters.xml");
    }

    private static void write(File dir, String name, String json) throws Exception {
        Files.write(new File(dir, name).toPath(), json.getBytes());
    }

    @Test
    public void eachConverterSendsItsLifecycleMessage() throws Exception {
        File in = folder.newFolder("in");
        // EXTRA has no place in the order message and does not appear in the recorded call.
        write(in, "order.json", "{\"EVENTTYPE\":\"ORDER\",\"CLIENT\":\"C1\",\"CLIENTORDERID\":\"O-1\",\"ORDERTIMESTAMP\":\"1700000000123\",\"QUANTITY\":\"100\",\"SIDE\":\"1\",\"EXCHANGEID\":\"XLON\",\"EXTRA\":\"x\"}");
        write(in, "execution.json", "{\"EVENTTYPE\":\"EXEC\",\"CLIENTORDERID\":\"O-1\",\"EXECUTIONID\":\"E-1\",\"TRADETIMESTAMP\":\"1700000000456\",\"QUANTITY\":\"40\",\"PRICE\":\"101.5\"}");
        write(in, "trade.json", "{\"EVENTTYPE\":\"TRADE\",\"TRADEID\":\"T-1\",\"VENUEID\":\"XLON\",\"TRADETIMESTAMP\":\"1700000000789\",\"TRADEPRICE\":\"101.5\"}");
        write(in, "transaction.json", "{\"EVENTTYPE\":\"TRANSACTION\",\"TRANSACTIONID\":\"X-1\",\"TIMESTAMP\":\"1700000000000\",\"QUANTITY\":\"5\"}");
        // The file name picks the converter: control.json becomes a control message, and
        // custom.json is passed on whole as a JSON string.
        write(in, "control.json", "{\"EVENTTYPE\":\"END_OF_DAY\",\"EXCHANGEID\":\"XLON\",\"TIMESTAMP\":\"1700000000123\"}");
        write(in, "custom.json", "{\"A\":\"1\",\"B\":\"x\"}");
        write(in, "multi-order.json", "{\"EVENTTYPE\":\"ORDER\",\"CLIENTORDERID\":\"O-2\",\"ORDERTIMESTAMP\":\"1700000001000\"}");
        write(in, "multi-execution.json", "{\"EVENTTYPE\":\"EXEC\",\"EXECUTIONID\":\"E-2\",\"TRADETIMESTAMP\":\"1700000001500\"}");
        write(in, "multi-control.json", "{\"EVENTTYPE\":\"START_OF_DAY\",\"EXCHANGEID\":\"XPAR\",\"TIMESTAMP\":\"1700000002000\"}");
        write(in, "fix-order.json", "{\"CLORDID\":\"O-3\",\"SIDE\":\"1\",\"ORDERQTY\":\"100\",\"TRANSACTTIME\":\"1700000000123\"}");
        write(in, "fix-execution.json", "{\"CLORDID\":\"O-3\",\"EXECID\":\"E-3\",\"LASTPX\":\"101.5\",\"TRANSACTTIME\":\"1700000000456\"}");
        // Both fix42-v1 files reach processV1ExecutionMessage, so the order file's EVENTTYPE ORDER
        // travels inside an execution message. The file name picks the converter, not EVENTTYPE.
        write(in, "fix42-v1-order.json", "{\"EVENTTYPE\":\"ORDER\",\"CLIENTORDERID\":\"O-4\",\"TRADETIMESTAMP\":\"1700000003000\"}");
        write(in, "fix42-v1-execution.json", "{\"EVENTTYPE\":\"EXEC\",\"EXECUTIONID\":\"E-4\",\"TRADETIMESTAMP\":\"1700000004000\"}");
        File record = folder.newFile("calls.txt");
        // This test's server listens on 40701; the failed-answer test uses 40702, so the two
        // servers don't clash.
        LifeCycleEventProcessorStandInServer standIn = startStandIn(record, 40701, ProcessMessageResponseStatus.OK);
        List<String> calls;
        try (ClassPathXmlApplicationContext context = start(in)) {
            // Waits until 13 calls, one per file, are recorded. The context is closed, and the
            // server stopped, even when the wait fails.
            calls = awaitCalls(record, 13);
        } finally {
            standIn.stop();
        }
        // Timestamps are in milliseconds. 1700000000123 splits into timestampSeconds 1700000000
        // and a 123 ms remainder, written as 123000000 in microsecondPrecision. Fields absent from
        // a file are absent from its message, and numbers such as QUANTITY appear as doubles.
        String[] expected = {
            "processV1OrderMessage\tuid=N\tV1OrderMsg(eventType:ORDER, client:C1, clientOrderID:O-1, orderTimestamp:1700000000123, timestampSeconds:1700000000, microsecondPrecision:123000000, exchangeID:XLON, side:1, quantity:100.0)",
            "processV1ExecutionMessage\tuid=N\tV1ExecutionMsg(eventType:EXEC, clientOrderID:O-1, executionID:E-1, tradeTimestamp:1700000000456, timestampSeconds:1700000000, microsecondPrecision:456000000, quantity:40.0, price:101.5)",
            "processV1TradeMessage\tuid=N\tV1TradeMsg(eventType:TRADE, tradeID:T-1, venueID:XLON, tradeTimestamp:1700000000789, timestampSeconds:1700000000, microsecondPrecision:789000000, tradePrice:101.5)",
            "processV1TransactionMessage\tuid=N\tV1TransactionMsg(eventType:TRANSACTION, transactionID:X-1, timestamp:1700000000000, timestampSeconds:1700000000, microsecondPrecision:0, quantity:5.0)",
            "processControlMessage\tuid=N\tControlMessage(eventType:END_OF_DAY, exchangeID:XLON, timestamp:1700000000123, timestampSeconds:1700000000, microsecondPrecision:123000000)",
            "processCustomMessage\tuid=N\tCustomMsg(jsonString:{\"A\":\"1\",\"B\":\"x\"})",
            "processV1OrderMessage\tuid=N\tV1OrderMsg(eventType:ORDER, clientOrderID:O-2, orderTimestamp:1700000001000, timestampSeconds:1700000001, microsecondPrecision:0)",
            "processV1ExecutionMessage\tuid=N\tV1ExecutionMsg(eventType:EXEC, executionID:E-2, tradeTimestamp:1700000001500, timestampSeconds:1700000001, microsecondPrecision:500000000)",
            "processControlMessage\tuid=N\tControlMessage(eventType:START_OF_DAY, exchangeID:XPAR, timestamp:1700000002000, timestampSeconds:1700000002, microsecondPrecision:0)",
            "processOrderMessage\tuid=N\tFixOrderMsg(ClOrdID:O-3, OrderQty:100.0, Side:1, TransactTime:1700000000123)",
            "processExecutionMessage\tuid=N\tFixExecutionMsg(ClOrdID:O-3, ExecID:E-3, LastPx:101.5, TransactTime:1700000000456)",
            "processV1ExecutionMessage\tuid=N\tV1ExecutionMsg(eventType:ORDER, clientOrderID:O-4, tradeTimestamp:1700000003000, timestampSeconds:1700000003, microsecondPrecision:0)",
            "processV1ExecutionMessage\tuid=N\tV1ExecutionMsg(eventType:EXEC, executionID:E-4, tradeTimestamp:1700000004000, timestampSeconds:1700000004, microsecondPrecision:0)",
        };
        // The count must match and each expected call must be present, so the order in which files
        // are processed doesn't matter.
        assertEquals(String.join("\n", calls), expected.length, calls.size());
        for (String call : expected) {
            assertTrue(call + " missing from\n" + String.join("\n", calls), calls.contains(call));
        }
        // A processed input file is renamed with a .processed suffix.
        assertTrue(new File(in, "order.json.processed").exists());
    }

    /**
     * Builds a minimal ORDER event. QUANTITY stays a string, so a non-numeric value can be passed.
     */
    private static DataEvent order(String quantity) {
        DataEvent event = new DataEvent();
        event.setDataField("EVENTTYPE", "ORDER");
        event.setDataField("CLIENTORDERID", "O-9");
        event.setDataField("QUANTITY", quantity);
        return event;
    }

    /** A FAILED answer: the single-listener converter still completes the event, the fan-out one does not. */
    @Test
    public void failedAnswerCompletesOnlyTheSingleListenerEvent() throws Exception {
        File record = folder.newFile("failed.txt");
        LifeCycleEventProcessorStandInServer standIn = startStandIn(record, 40702, ProcessMessageResponseStatus.FAILED);
        // An empty input directory keeps file events out, so only the two direct calls reach the
        // server.
        try (ClassPathXmlApplicationContext context = start(folder.newFolder("none"))) {
            DataEvent single = order("1");
            // process returns false for the FAILED answer, yet this converter still marks the
            // event PROCESSING_COMPLETE.
            assertFalse(context.getBean("v1OrderConverter", DataEventProcessor.class).process(single));
            assertEquals(DataEventConstants.PROCESSING_COMPLETE, single.getHeaderField(HeaderFields.PROCESSING_STATE));
            DataEvent fanOut = order("2");
            assertFalse(context.getBean("multiOrderConverter", DataEventProcessor.class).process(fanOut));
            // After the same answer, the fan-out converter leaves the processing state unset.
            assertNull(fanOut.getHeaderField(HeaderFields.PROCESSING_STATE));
            // Both sends reached the server, so the false results come from the answer and not
            // from a failed send.
            assertEquals(2, awaitCalls(record, 2).size());
        } finally {
            standIn.stop();
        }
    }

    /** A value the field's type can't take aborts the message; with no processor listening the first send asks for a retry. */
    @Test
    public void badValueOrUnreachableProcessorSendsNothing() throws Exception {
        // No server is started, so nothing listens on port 40703. These properties also stay set
        // for the rest of the JVM.
        System.setProperty("lifecycle.host", "localhost");
        System.setProperty("lifecycle.port", "40703");
        try (ClassPathXmlApplicationContext context = start(folder.newFolder("none"))) {
            try {
                // The non-numeric QUANTITY fails while the message is built. It surfaces as a
                // ReflectiveOperationException wrapping a NumberFormatException, and nothing is
                // sent.
                context.getBean("v1ExecutionConverter", DataEventProcessor.class).process(order("many"));
                fail("a quantity of 'many' was accepted");
            } catch (ReflectiveOperationException expected) {
                assertTrue(expected.getCause() instanceof NumberFormatException);
            }
            DataEvent event = order("1");
            try {
                // With nothing listening, the send throws RetryException and leaves the event's
                // processing state unset.
                context.getBean("v1OrderConverter", DataEventProcessor.class).process(event);
                fail("sent without a processor");
            } catch (RetryException expected) {
                assertNull(event.getHeaderField(HeaderFields.PROCESSING_STATE));
            }
        }
        // the fan-out converter, in a context of its own (its client has not failed yet), asks for a retry too
        try (ClassPathXmlApplicationContext context = start(folder.newFolder("none-fan-out"))) {
            // The fan-out event likewise keeps no processing state after its RetryException.
            DataEvent fanOut = order("2");
            try {
                context.getBean("multiOrderConverter", DataEventProcessor.class).process(fanOut);
                fail("fan-out sent without a processor");
            } catch (RetryException expected) {
                assertNull(fanOut.getHeaderField(HeaderFields.PROCESSING_STATE));
            }
        }
    }
}
