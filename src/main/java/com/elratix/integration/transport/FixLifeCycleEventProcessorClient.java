/*
 * Forwards FIX order, execution, control, trade, transaction and custom messages to a remote
 * processor over a Thrift binary-protocol socket, acting as a client-side proxy for the generated
 * service interface. Every process method hands its message and a type code to the private
 * doProcess. doProcess opens the connection on first use through initV2, picks the matching stub
 * call, increments success or failure monitoring counters from the response status and logs a
 * summary line. On a Thrift exception it marks the connection bad, sleeps, reconnects and retries
 * within a configurable budget. Host, port and retry settings come from setters and must be set
 * before the first send, because the socket is built lazily from whatever the fields then hold.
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
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.json.JSONObject;

/**
 * Connection state lives in transport, client and isOK, and initV2, shutdown and doProcess all
 * reach it under the instance lock.
 */
public class FixLifeCycleEventProcessorClient implements FixLifeCycleEventProcessorService.Iface, Serializable {
    /**
     * False until initV2 finishes, and false again after shutdown or any send failure; doProcess
     * reconnects whenever it is false.
     */
    private boolean isOK = false;
    private String remoteHost;
    private int remotePort;

    private TTransport transport;
    private FixLifeCycleEventProcessorService.Client client;

    private static final Logger logger = LogManager.getLogger(FixLifeCycleEventProcessorClient.class);
    /**
     * A negative value retries without limit. 0 means the loop never runs, so no send is
     * attempted. A positive N allows N retries after the first failure, so N + 1 attempts in all.
     */
    private long retryCountBeforeFailure = -1;
    /**
     * Milliseconds slept between a failed attempt and the next one, passed straight to
     * Thread.sleep.
     */
    private long retryInterval = 1000;

    /**
     * Type codes that doProcess switches on to choose the stub call, the counters, and which
     * message fields feed the log line.
     */
    public static final int LEGACY_ORDER = 1;
    public static final int LEGACY_EXECUTION = 2;
    public static final int V1_ORDER = 3;
    public static final int V1_EXECUTION = 4;
    public static final int CONTROL_MESSAGES = 5;
    public static final int V1_TRADE = 6;
    public static final int V1_TRANSACTION=7;
    public static final int CUSTOM_MESSAGE = 8;

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRetryCountBeforeFailure(long retryCount) {
        this.retryCountBeforeFailure = retryCount;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * Calls shutdown first so any previous socket is closed before its reference is replaced. isOK
     * turns true only after open succeeds. If open throws, isOK stays false and transport holds
     * the unopened socket, so the next attempt comes back through here.
     */
    public synchronized void initV2() throws TException {

        shutdown();
        logger.info("Creating new socket connection to '" + remoteHost + "' port " + remotePort);
        transport = new TSocket(remoteHost, remotePort);
        transport.open();
        TProtocol protocol = new TBinaryProtocol(transport);
        this.client = new FixLifeCycleEventProcessorService.Client(protocol);
        isOK = true;
    }

    /**
     * Does nothing; the connection is opened lazily by doProcess on the first send.
     */
    public synchronized void init() {
    }

    // Sends the message over thrift, reconnecting and retrying after failures
    private synchronized ProcessMessageResponse doProcess(int messageType, long uid, Object msg) throws TException {
        // A failure in this first connect happens outside the retry loop's try, so it reaches the
        // caller at once, with no retry or sleep.
        if (transport == null) {
            initV2();
        }

        // Per-call copy of the budget, so the configured value is unchanged for later calls. Trace
        // with a budget of 2: the first failure takes the copy from 2 to 1 and the second to 0.
        // The third failure finds 0 and rethrows, giving three attempts.
        long thisRetryCount = retryCountBeforeFailure;

        // Defaults for the summary log. Types that don't fill them log an empty time and client
        // N/A, and only custom messages change the label from client.
        String time ="";
        String clientId = "N/A";
        String clientFieldName= "client";
        String market = "";

        // The loop test reads the field, not the copy. With a negative budget the copy is never
        // decremented and never reaches 0, so attempts continue until one succeeds.
        while (retryCountBeforeFailure != 0) {
            try {
                // Reconnects after a failure, after shutdown, or when the socket reports closed;
                // initV2 closes the old transport first.
                if (!isOK || !transport.isOpen()) {
                    initV2();
                }
                ProcessMessageResponse messageResponse;

                switch (messageType) {
                    case LEGACY_ORDER:
                        messageResponse = client.processOrderMessage(uid,(FixOrderMsg) msg);
                        logCounter(messageResponse, MonitoringCounters.LEGACY_ORDER_SUCCESS_COUNT, MonitoringCounters.LEGACY_ORDER_FAILURE_COUNT);
                        break;
                    case LEGACY_EXECUTION:
                        messageResponse  = client.processExecutionMessage(uid,(FixExecutionMsg) msg);
                        logCounter(messageResponse, MonitoringCounters.LEGACY_EXECUTION_SUCCESS_COUNT, MonitoringCounters.LEGACY_EXECUTION_FAILURE_COUNT);
                        break;
                    case V1_ORDER:
                        messageResponse = client.processV1OrderMessage(uid,(V1OrderMsg) msg);
                        // These are read after the call returns, so they feed only the summary log
                        // and the market-labelled counters, not the request.
                        time = String.valueOf(((V1OrderMsg) msg).getOrderTimestamp());
                        clientId= ((V1OrderMsg) msg).getClient();
                        market = ((V1OrderMsg) msg).getExchangeID();
                        logCounter(messageResponse, MonitoringCounters.ORDER_SUCCESS_COUNT, MonitoringCounters.ORDER_FAILURE_COUNT);
                        logCounterLabel(messageResponse, MonitoringCounters.ORDER_SUCCESS_MARKET_COUNT, MonitoringCounters.ORDER_FAILURE_TRANSACTION_MARKET_COUNT, "market",market );
                        break;
                    case V1_EXECUTION:
                        market = ((V1ExecutionMsg) msg).getExchangeID();
                        messageResponse = client.processV1ExecutionMessage(uid,(V1ExecutionMsg) msg);
                        time = String.valueOf(((V1ExecutionMsg) msg).getTradeTimestamp());
                        clientId= ((V1ExecutionMsg) msg).getClient();
                        market = ((V1ExecutionMsg) msg).getExchangeID();
                        logCounter(messageResponse, MonitoringCounters.EXECUTION_SUCCESS_COUNT, MonitoringCounters.EXECUTION_FAILURE_COUNT);
                        logCounterLabel(messageResponse, MonitoringCounters.EXECUTION_SUCCESS_MARKET_COUNT, MonitoringCounters.EXECUTION_FAILURE_TRANSACTION_MARKET_COUNT, "market",market );
                        break;
                    case CONTROL_MESSAGES:
                        messageResponse = client.processControlMessage(uid,(ControlMessage) msg);
                        logCounter(messageResponse, MonitoringCounters.CONTROL_MSG_SUCCESS_COUNT, MonitoringCounters.CONTROL_MSG_FAILURE_COUNT);
                        break;
                    case V1_TRADE:
                        messageResponse = client.processV1TradeMessage(uid,(V1TradeMsg) msg);
                        logCounter(messageResponse, MonitoringCounters.TRADE_SUCCESS_COUNT, MonitoringCounters.TRADE_FAILURE_COUNT);
                        // Trades label their market counters with the venue ID, where V1 orders
                        // and executions use the exchange ID.
                        market = ((V1TradeMsg) msg).getVenueID();
                        logCounterLabel(messageResponse, MonitoringCounters.TRADE_SUCCESS_MARKET_COUNT, MonitoringCounters.TRADE_FAILURE_TRANSACTION_MARKET_COUNT, "market",market);
                        break;
                    case V1_TRANSACTION:
                        messageResponse = client.processV1TransactionMessage(uid,(V1TransactionMsg) msg);
                        // Transactions supply only a time for the log and have no market-labelled
                        // counter.
                        time = String.valueOf(((V1TransactionMsg) msg).getExecutionLocalDateTime());
                        logCounter(messageResponse, MonitoringCounters.TRANSACTION_SUCCESS_COUNT, MonitoringCounters.TRANSACTION_FAILURE_COUNT);

                        break;
                    case CUSTOM_MESSAGE:
                        // The JSON names its own keys: MessageIdFieldName holds the name of the
                        // key carrying the ID, and MessageTimeFieldName the key carrying the time.
                        // For {"MessageIdFieldName":"ref","ref":"A1"} the log shows ref: A1. Each
                        // lookup reparses the whole string, and a missing key yields null rather
                        // than an exception.
                        String messageIdFieldName = getJsonField("MessageIdFieldName",((CustomMsg) msg).getJsonString());
                        clientId = getJsonField(messageIdFieldName,((CustomMsg) msg).getJsonString());
                        clientFieldName = messageIdFieldName;
                        String messageTimeFieldName = getJsonField("MessageTimeFieldName",((CustomMsg) msg).getJsonString());
                        time = getJsonField(messageTimeFieldName,((CustomMsg) msg).getJsonString());
                        messageResponse = client.processCustomMessage(uid,(CustomMsg) msg);
                        logCounter(messageResponse, MonitoringCounters.CUSTOM_SUCCESS_COUNT, MonitoringCounters.CUSTOM_FAILURE_COUNT);
                            break;
                    default:
                        // Thrown inside the try, so it goes through the same catch as a transport
                        // error: logged, charged to the retry budget and rethrown only once the
                        // budget is spent.
                        throw new TException("Internal Error - unknown thrift message type requested");
                }

                // Logged and returned whatever the status; only a TException leads to a retry,
                // never a non-OK response.
                logger.info("Received response status " + messageResponse.getStatus() + " for ID " + messageResponse.getUid()+ " " + clientFieldName + ": " + clientId + " time: " + time);
                return messageResponse;
            } catch (TException te) {
                logger.error("Caught exception sending to '" + remoteHost + "' port " + remotePort, te);
                // Forces the next iteration to rebuild the socket and stub through initV2.
                isOK = false;
                if (thisRetryCount == 0) {
                    // Rethrows the original exception, so callers see the underlying transport
                    // error.
                    throw te;
                } else if (this.retryCountBeforeFailure > 0) {
                    thisRetryCount--;
                }
                try {
                    // An interrupt ends the retries at once and is turned into a TException.
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    throw new TException("Thread was interrupted");
                }
            }
        }
        // Reached when the loop test finds the budget at 0, as with a budget of 0 on entry.
        throw new TException("Thrift transport reached max retries of " + this.retryCountBeforeFailure);
    }

    /**
     * Each process method passes its message to doProcess with its type code. doProcess takes the
     * instance lock itself, so sends through one client run one at a time whether or not the
     * wrapper is synchronized.
     */
    @Override
    public synchronized ProcessMessageResponse processOrderMessage(long uid, FixOrderMsg order) throws TException {

        return doProcess(LEGACY_ORDER, uid, order);
    }

    @Override
    public synchronized ProcessMessageResponse processExecutionMessage(long uid, FixExecutionMsg execution) throws TException {
        return doProcess(LEGACY_EXECUTION, uid, execution);
    }

    @Override
    public synchronized ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg order) throws TException {
        return doProcess(V1_ORDER, uid, order);
    }

    @Override
    public synchronized ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg execution) throws TException {
        return doProcess(V1_EXECUTION, uid, execution);
    }

    @Override
    public ProcessMessageResponse processControlMessage(long uid, ControlMessage order) throws TException {
        return doProcess(CONTROL_MESSAGES,uid,order);
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg order) throws TException {
        return doProcess(V1_TRADE,uid,order);
    }

    @Override
    public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg order) throws TException {
        return doProcess(V1_TRANSACTION,uid,order);
    }

    @Override
    public ProcessMessageResponse processCustomMessage(long uid, CustomMsg order) throws TException {
        return doProcess(CUSTOM_MESSAGE,uid,order);
    }



    /**
     * Closes the socket but keeps the reference, so doProcess's null check won't reconnect;
     * instead the false isOK makes the retry loop call initV2.
     */
    public synchronized void shutdown() {
        if (transport != null) {
            logger.info("Closing down thrift transport " + transport);
            transport.close();
        }
        isOK = false;
    }

    /**
     * Any status other than OK counts as a failure.
     */
    private static void logCounter(ProcessMessageResponse orderResponse, String successCounter, String failureCounter ) {
        if (orderResponse.getStatus().equals(ProcessMessageResponseStatus.OK)) {
                MonitoringUtils.incrementCounter(successCounter);
        } else {
                MonitoringUtils.incrementCounter(failureCounter);
            }

    }

    /**
     * Parses the JSON anew on every call. Any exception from parsing or lookup is logged as a
     * warning and gives null.
     */
    private static String getJsonField(String fieldName, String jsonString) {
       String fieldValue = null;
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            fieldValue = jsonObject.getString(fieldName);
        }catch(Exception e) {
            String message = String.format("There is no value in the Custom Message for field: %s.", fieldName);
            logger.warn(message);
        }

        return fieldValue;
    }

    /**
     * Same OK-versus-other split as logCounter, but the counter carries one label, here market set
     * to the message's exchange or venue ID.
     */
    private static void logCounterLabel(ProcessMessageResponse orderResponse, String successCounter, String failureCounter, String marketName, String marketValue) {

        if (orderResponse.getStatus().equals(ProcessMessageResponseStatus.OK)) {
                MonitoringUtils.incrementCounterLabel(successCounter,marketName,marketValue);
            }
        else { MonitoringUtils.incrementCounterLabel(failureCounter,marketName,marketValue);

        }

    }


}
