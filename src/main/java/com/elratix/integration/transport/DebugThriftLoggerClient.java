/*
 * A Thrift service handler and DataEventProcessor that accepts every message type, logs it at info
 * level, counts it and reports success without further processing. The message count and start
 * time are static, so all instances and all message types add to one total. On every 10,000th
 * message it prints to standard output the count, the elapsed milliseconds and an average rate in
 * messages per second.
 */
package com.elratix.integration.transport;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.CustomMsg;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class DebugThriftLoggerClient implements FixLifeCycleEventProcessorService.Iface, DataEventProcessor {

    /**
     * Static, so it counts across instances and message types; each handler raises it before its
     * report check.
     */
    private static long numberOfMessagesProcessed = 0L;
    /**
     * Set when the class is loaded, so elapsed time runs from then and not from instance creation.
     */
    private static long startTime = System.currentTimeMillis();

    private static final Logger logger = LogManager.getLogger(DebugThriftLoggerClient.class);

    private String outputFilename;

    /**
     * A new response per call, echoing the caller's uid with status OK; every Thrift handler here
     * returns it.
     */
    private ProcessMessageResponse getOK(long uid) {
        ProcessMessageResponse response = new ProcessMessageResponse();
        response.setStatus(ProcessMessageResponseStatus.OK);
        response.setUid(uid);
        return response;
    }

    @Override
    public ProcessMessageResponse processOrderMessage(long uid, FixOrderMsg msg) throws TException {
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        // The counter is raised first, so reports print at the 10,000th, 20,000th and later
        // messages, never at zero.
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            // Both operands are long, so the division truncates before widening to double: 10,000
            // messages in 3 seconds gives 3333.0. Under one full second the rate is Infinity.
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg msg) throws TException {
        // Uses the same static counter, so a report triggered here includes order and execution
        // messages.
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            // millis / 1000 also truncates, e.g. 2,999 ms counts as 2 seconds.
            long seconds = millis / 1000;
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg msg) throws TException {
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            // Example: 20,000 messages after 4,500 ms gives seconds 4 and a rate of 5000.0.
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processExecutionMessage(long uid, FixExecutionMsg msg) throws TException {
        // Any FixExecutionMsg is acknowledged with OK; nothing in it is checked.
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg msg) throws TException {
        // V1 executions are counted like FIX executions; nothing separates them in the report.
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processControlMessage(long uid, ControlMessage msg) throws TException {
        // Control messages are counted and acknowledged the same way as data messages.
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg msg) throws TException {
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            // Example: 30,000 messages after 10,000 ms gives seconds 10 and a rate of 3000.0.
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    @Override
    public ProcessMessageResponse processCustomMessage(long uid, CustomMsg msg) throws TException {
        logger.info("DebugThriftLoggerClient received message: " + msg);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            // This handler alone uses a long rate, so under one second it prints
            // 9223372036854775807 rather than Infinity.
            long msgPerSec = seconds == 0 ? Long.MAX_VALUE : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return getOK(uid);
    }

    /**
     * Stores the name in outputFilename; no code in this class reads it back.
     */
    public void setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        logger.info("DebugThriftLoggerClient received message: " + payload);
        numberOfMessagesProcessed += 1L;
        if (numberOfMessagesProcessed % 10000L == 0) {
            long millis = System.currentTimeMillis() - startTime;
            long seconds = millis / 1000;
            double msgPerSec = seconds == 0 ? Double.POSITIVE_INFINITY : numberOfMessagesProcessed / seconds;
            System.out.println("Number of messages " + numberOfMessagesProcessed + " in millis " + millis + "  msg per sec =  " + msgPerSec);
        }
        return true;
    }
}
