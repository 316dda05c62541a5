/*
 * Implements the processor service locally with no connection: each method prints the received
 * message to standard output and answers OK with the caller's uid. No state is kept between calls,
 * so there is nothing to open first and nothing that can fail. init is empty, so calling it or
 * skipping it makes no difference.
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

import org.apache.thrift.TException;

public class FixLifeCycleEventProcessorLogger implements FixLifeCycleEventProcessorService.Iface {

    /**
     * Nothing to configure; the class holds no fields.
     */
    public FixLifeCycleEventProcessorLogger() {
    }

    public synchronized void init() throws TException {
    }

    @Override
    public ProcessMessageResponse processOrderMessage(long uid, FixOrderMsg msg) throws TException {
        // Each call gets a fresh response with the uid echoed back, which lets a caller match it
        // to its request. The status is fixed at OK and never reflects the message content.
        ProcessMessageResponse orderResponse = new ProcessMessageResponse();
        // String concatenation prints the message through its toString. Standard output is the
        // only sink here, not a log4j logger.
        System.out.println("Got order " + msg);

        orderResponse.setStatus(ProcessMessageResponseStatus.OK);
        orderResponse.setUid(uid);
        return orderResponse;
    }

    /**
     * Executions get the same handling as orders: printed, then answered OK with the uid.
     */
    @Override
    public ProcessMessageResponse processExecutionMessage(long uid, FixExecutionMsg msg) throws TException {
        ProcessMessageResponse executionResponse = new ProcessMessageResponse();
        System.out.println("Got execution " + msg);

        executionResponse.setStatus(ProcessMessageResponseStatus.OK);
        executionResponse.setUid(uid);
        return executionResponse;
    }

    /**
     * V1 orders are printed with the same prefix as legacy orders.
     */
    @Override
    public ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg msg) throws TException {
        ProcessMessageResponse orderResponse = new ProcessMessageResponse();
        System.out.println("Got order " + msg);

        orderResponse.setStatus(ProcessMessageResponseStatus.OK);
        orderResponse.setUid(uid);
        return orderResponse;
    }

    /**
     * Printed with the same Got order prefix as orders, then answered OK with the uid.
     */
    @Override
    public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg msg) throws TException {
        ProcessMessageResponse transactionResponse = new ProcessMessageResponse();
        System.out.println("Got order " + msg);

        transactionResponse.setStatus(ProcessMessageResponseStatus.OK);
        transactionResponse.setUid(uid);
        return transactionResponse;
    }

    @Override
    public ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg msg) throws TException {
        ProcessMessageResponse executionResponse = new ProcessMessageResponse();
        System.out.println("Got execution " + msg);

        executionResponse.setStatus(ProcessMessageResponseStatus.OK);
        executionResponse.setUid(uid);
        return executionResponse;
    }

    /**
     * Control messages, trades and custom messages follow the same pattern: print, then an OK
     * response carrying the uid.
     */
    @Override
    public ProcessMessageResponse processControlMessage(long uid, ControlMessage msg) throws TException {
        ProcessMessageResponse controlMessageResponse = new ProcessMessageResponse();
        System.out.println("Got Control Message " + msg);
        controlMessageResponse.setStatus(ProcessMessageResponseStatus.OK);
        controlMessageResponse.setUid(uid);
        return controlMessageResponse;
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg msg) throws TException {
        ProcessMessageResponse v1TradeMessageResponse = new ProcessMessageResponse();
        System.out.println("Got Control Message " + msg);
        v1TradeMessageResponse.setStatus(ProcessMessageResponseStatus.OK);
        v1TradeMessageResponse.setUid(uid);
        return v1TradeMessageResponse;
    }

    /**
     * The custom message is printed whole, with no JSON parsing.
     */
    @Override
    public ProcessMessageResponse processCustomMessage(long uid, CustomMsg msg) throws TException {
        ProcessMessageResponse customMessageResponse = new ProcessMessageResponse();
        System.out.println("Got Custom Message " + msg);
        customMessageResponse.setStatus(ProcessMessageResponseStatus.OK);
        customMessageResponse.setUid(uid);
        return customMessageResponse;
    }

}
