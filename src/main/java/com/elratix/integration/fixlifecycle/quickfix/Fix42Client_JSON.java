/*
 * Sends orders and execution reports described in a flat JSON file over a FIX 4.2 session that it
 * opens as the initiating side. init builds a SocketInitiator with this object as its callback
 * handler, exposes it over JMX and creates the JSON decoder. It then starts the initiator and a
 * worker thread running run. When a session logs on, onLogon records its ID and decodes the input
 * file into DataEvents on workQueue. The worker takes them one at a time, picks a builder by the
 * MESSAGETYPE data field and sends the result on that session. workQueue and sessionID are shared
 * between the QuickFIX/J callback thread and the worker.
 */
package com.elratix.integration.fixlifecycle.quickfix;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.file.converter.FlatJsonStreamPullSource;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quickfixj.jmx.JmxExporter;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.FileStoreFactory;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Initiator;
import quickfix.LogFactory;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.RejectLogon;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;
import quickfix.UnsupportedMessageType;
import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.ExecID;
import quickfix.field.ExecTransType;
import quickfix.field.ExecType;
import quickfix.field.HandlInst;
import quickfix.field.LastPx;
import quickfix.field.LastShares;
import quickfix.field.LeavesQty;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.StopPx;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.OrderCancelReplaceRequest;
import quickfix.fix42.OrderCancelRequest;

public class Fix42Client_JSON implements Application, Runnable {

    private static final CountDownLatch shutdownLatch = new CountDownLatch(1);

    private static Logger log = LogManager.getLogger(Fix42Client_JSON.class);

    private boolean initiatorStarted = false;
    private Initiator initiator = null;
    private DataEventStreamPullSource streamDecoder;
    private String inputFile;
    private String settingsFile;
    private LinkedBlockingQueue<DataEvent> workQueue = new LinkedBlockingQueue<>();
    private SessionID sessionID;

    /**
     * Starts the initiator on the first call and returns without waiting for a logon. A failing
     * start is only logged, leaving initiatorStarted false so the next call tries start again.
     * Later calls ask every session to log on again. Synchronized so that two callers cannot both
     * start the initiator.
     */
    public synchronized void logon() {
        if (!initiatorStarted) {
            try {
                initiator.start();
                initiatorStarted = true;
            } catch (Exception e) {
                log.error("Logon failed", e);
            }
        } else {
            for (Object o : initiator.getSessions()) {
                SessionID sessionId = (SessionID) o;
                Session.lookupSession(sessionId).logon();
            }
        }
    }

    public void logout() {
        for (Object o : initiator.getSessions()) {
            SessionID sessionId = (SessionID) o;
            Session.lookupSession(sessionId).logout("user requested");
        }
    }

    /**
     * Ends the whole JVM with status 0, which also ends the worker thread and any sends still
     * queued.
     */
    public void stop() {
        System.exit(0);
    }

    public void setSettingsFile(String filename) {
        this.settingsFile = filename;
    }

    public void init() throws Exception {
        SessionSettings settings;
        try (InputStream settingsStream = new FileInputStream(settingsFile)) {
            settings = new SessionSettings(settingsStream);
        }

        boolean logHeartbeats = Boolean.valueOf(System.getProperty("logHeartbeats", "true"));

        MessageStoreFactory messageStoreFactory = new FileStoreFactory(settings);
        LogFactory logFactory = new ScreenLogFactory(true, true, true, logHeartbeats);
        MessageFactory messageFactory = new DefaultMessageFactory();

        initiator = new SocketInitiator(this, messageStoreFactory, settings, logFactory, messageFactory);


        // Registers the initiator with JMX so its sessions can be inspected from a JMX console
        // while the client runs.
        JmxExporter exporter = new JmxExporter();
        exporter.register(initiator);

        // Must exist before logon below. Once started, the initiator may log on and call onLogon
        // on its own thread, and onLogon reads from this decoder.
        streamDecoder = new FlatJsonStreamPullSource();
        logon();
        // The worker starts after logon. Any events onLogon has queued by then simply wait in
        // workQueue until the worker takes them.
        new Thread(this, "Fix42Client").start();

    }

    /**
     * Decodes every record of inputFile into its own DataEvent and appends it to workQueue for run
     * to send. Each event is tagged with the file name as originator and DATA_EVENT as category.
     * Called from onLogon, so each logon, reconnects included, queues the whole file again.
     */
    private void loadMessages() throws Exception {
        /** Read input data */
        // Left open for getNextData below; the decoder closes it at the end of the stream.
        streamDecoder.setDataSource(new FileReader(inputFile));
        DataEvent data = new DataEvent();
        data.setHeaderField(HeaderFields.ORIGINATOR_ID, inputFile);
        data.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        try {
            // getNextData fills the event passed in and returns false at end of input. The last
            // prepared event is then dropped without being queued.
            while (streamDecoder.getNextData(data)) {
                workQueue.add(data);
                // A fresh event is needed for each record because the queued one now belongs to
                // the worker thread. Refilling it would change a message that may not have been
                // sent yet.
                data = new DataEvent();
                data.setHeaderField(HeaderFields.ORIGINATOR_ID, inputFile);
                data.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
            }
        } catch (Exception processingError) {
            // A decode error stops loading at that record and the rest of the file is not read.
            // Events already queued are still sent.
            log.error("Caught exception while processing input data", processingError);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Blocks while the queue is empty, so the thread waits idle between logons rather
                // than spinning.
                DataEvent toSend = workQueue.take();
                log.info("Got a message " + toSend);
                String fixMessageType = toSend.getDataField("MESSAGETYPE").toString();
                // Matching is case-insensitive, so newordersingle and NEWORDERSINGLE both pick
                // this branch. A value matching none of the four names is logged and dropped.
                if ("NewOrderSingle".equalsIgnoreCase(fixMessageType)) {
                    quickfix.fix42.NewOrderSingle newOrderSingle = QuickFixTestMessageFactory.getNewOrderSingle(toSend);
                    try {
                        Session.sendToTarget(newOrderSingle, sessionID);
                    } catch (SessionNotFound e) {
                        // A missing session goes to standard output, not the log. Only this event
                        // is lost, and the loop carries on.
                        System.out.println(e);
                    }
                } else if ("OrderCancelRequest".equalsIgnoreCase(fixMessageType)) {
                    OrderCancelRequest orderCancelRequest = QuickFixTestMessageFactory.getOrderCancelRequest(toSend);
                    try {
                        Session.sendToTarget(orderCancelRequest, sessionID);
                    } catch (SessionNotFound e) {
                        System.out.println(e);
                    }
                } else if ("OrderCancelReplaceRequest".equalsIgnoreCase(fixMessageType)) {
                    OrderCancelReplaceRequest orderCancelReplaceRequest = QuickFixTestMessageFactory.getOrderCancelReplaceRequest(toSend);
                    try {
                        Session.sendToTarget(orderCancelReplaceRequest, sessionID);
                    } catch (SessionNotFound e) {
                        System.out.println(e);
                    }
                } else if ("ExecutionReport".equalsIgnoreCase(fixMessageType)) {
                    ExecutionReport newExecutionReport = QuickFixTestMessageFactory.getExecutionReport(toSend);
                    try {
                        Session.sendToTarget(newExecutionReport, sessionID);
                    } catch (SessionNotFound e) {
                        System.out.println(e);
                    }
                } else {
                    log.error("Unexpected message type " + fixMessageType);
                }

            } catch (InterruptedException e) {
                // An interrupt ends the worker thread, and any events still queued are then left
                // unsent.
                log.info("Message handling thread interrupted - exiting");
                break;
            } catch (RuntimeException e) {
                // A runtime failure while building or sending one event is logged and the loop
                // moves on. One bad record therefore does not stop the worker.
                log.error("Failed to build or send message", e);
            }
        }
    }

    public void onCreate(SessionID sessionID) {
        log.info("onCreate");
    }

    /**
     * sessionID is set here, not in onCreate, and before loadMessages queues anything, so the
     * worker never sends without a session ID. The loop body runs once. Exceptions from
     * loadMessages, such as a missing input file, are printed. Decoding runs on the callback
     * thread, so this callback returns only after the whole file has been read.
     */
    public void onLogon(SessionID sessionID) {
        log.info("onLogon");
        this.sessionID = sessionID;
        
        for (int counter = 0; counter < 1; counter++) {
            try {
                loadMessages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onLogout(SessionID sessionID) {
        log.info("onLogout");

    }

    public void toAdmin(Message message, SessionID sessionID) {
        log.info("toAdmin");
    }

    public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
        log.info("fromAdmin");
    }

    public void toApp(Message message, SessionID sessionID) throws DoNotSend {
        log.info("toApp");
    }

    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
        log.info("fromApp");
    }

    /**
     * Builds and sends one stop-limit day buy order with fixed symbol, quantity and prices. Only
     * ClOrdID changes, taking the current time in milliseconds, so two calls in the same
     * millisecond would share an ID. A missing session is printed to standard output.
     */
    private void sendRandomOrder(SessionID sessionID) {
        NewOrderSingle newOrderSingle = new NewOrderSingle(new ClOrdID("ID_" + System.currentTimeMillis()), new HandlInst('1'), new Symbol("FOO.L"), new Side('1'), new TransactTime(), new OrdType('4'));
        newOrderSingle.set(new OrderQty(1000000));
        newOrderSingle.setField(new Price(123.456));
        newOrderSingle.setField(new StopPx(123));
        newOrderSingle.setField(new TimeInForce('0'));
        try {
            Session.sendToTarget(newOrderSingle, sessionID);
        } catch (SessionNotFound e) {
            System.out.println(e);
        }
    }

    /**
     * Builds and sends a fully filled sell execution report with fixed quantities and prices. Each
     * ID takes its own reading of the clock, so OrderID, ExecID and ClOrdID can differ by a
     * millisecond.
     */
    private void sendRandomExecution(SessionID sessionID) {
        ExecutionReport executionReport = new ExecutionReport(new OrderID("ORDER_" + System.currentTimeMillis()), new ExecID("EXEC_" + System.currentTimeMillis()), new ExecTransType('0'), new ExecType('2'), new OrdStatus('2'), new Symbol("VOO.L"), new Side('2'), new LeavesQty(0), new CumQty(6000), new AvgPx(345.678));
        executionReport.set(new ClOrdID("CLORD_ID_" + System.currentTimeMillis()));
        executionReport.set(new OrderQty(321));
        executionReport.set(new LastShares(222));
        executionReport.set(new LastPx(135.531));
        try {
            Session.sendToTarget(executionReport, sessionID);
        } catch (SessionNotFound e) {
            System.out.println(e);
        }
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }
}
