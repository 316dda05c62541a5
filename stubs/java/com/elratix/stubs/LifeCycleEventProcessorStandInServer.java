/*
 * Stand-in for the remote lifecycle-event processor (the Thrift services FixLifeCycleEventProcessorService
 * and V1LifeCycleEventProcessorService), which can't be had: serves them on localhost (binary protocol,
 * unframed), appends every call it receives to a record file as
 * "method<TAB>uid=<uid><TAB><message>" and answers with the same uid and the status given by
 * -Dstandin.status (default OK).
 *
 * Start: LifeCycleEventProcessorStandInServer <port> <recordFile> [v1Port]
 */
package com.elratix.stubs;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.CustomMsg;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1LifeCycleEventProcessorService;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class LifeCycleEventProcessorStandInServer
        implements FixLifeCycleEventProcessorService.Iface, V1LifeCycleEventProcessorService.Iface {

    private final String recordFile;
    private final ProcessMessageResponseStatus status;
    private final List<TServer> servers = new ArrayList<>();
    private final List<Thread> serverThreads = new ArrayList<>();
    private final List<TTransport> connections = new CopyOnWriteArrayList<>();

    public LifeCycleEventProcessorStandInServer(String recordFile, ProcessMessageResponseStatus status) {
        this.recordFile = recordFile;
        this.status = status;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: LifeCycleEventProcessorStandInServer <port> <recordFile> [v1Port]");
            System.exit(-1);
        }
        LifeCycleEventProcessorStandInServer standIn = new LifeCycleEventProcessorStandInServer(args[1],
                ProcessMessageResponseStatus.valueOf(System.getProperty("standin.status", "OK")));
        standIn.start(Integer.parseInt(args[0]));
        if (args.length > 2) {
            standIn.startV1(Integer.parseInt(args[2]));
        }
        System.out.println("Lifecycle-event processor stand-in listening on 127.0.0.1:" + args[0]
                + (args.length > 2 ? " (V1 service on " + args[2] + ")" : "") + ", recording to " + args[1]);
    }

    /** Serves FixLifeCycleEventProcessorService on 127.0.0.1:port until stop(). */
    public void start(int port) throws TTransportException, InterruptedException {
        serve(port, new FixLifeCycleEventProcessorService.Processor<FixLifeCycleEventProcessorService.Iface>(this));
    }

    /** Serves V1LifeCycleEventProcessorService on 127.0.0.1:port until stop(). */
    public void startV1(int port) throws TTransportException, InterruptedException {
        serve(port, new V1LifeCycleEventProcessorService.Processor<V1LifeCycleEventProcessorService.Iface>(this));
    }

    private void serve(int port, TProcessor processor) throws TTransportException, InterruptedException {
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(
                new TServerSocket(new InetSocketAddress("127.0.0.1", port))).processor(processor));
        server.setServerEventHandler(new TServerEventHandler() {
            @Override
            public void preServe() {
            }

            @Override
            public ServerContext createContext(TProtocol input, TProtocol output) {
                connections.add(input.getTransport());
                return null;
            }

            @Override
            public void deleteContext(ServerContext context, TProtocol input, TProtocol output) {
                connections.remove(input.getTransport());
            }

            @Override
            public void processContext(ServerContext context, TTransport input, TTransport output) {
            }
        });
        Thread thread = new Thread(server::serve, "lifecycle-standin-" + port);
        thread.start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        servers.add(server);
        serverThreads.add(thread);
    }

    /** Stops listening and drops the open connections, as a processor that goes away would. */
    public void stop() throws InterruptedException {
        servers.forEach(TServer::stop);
        servers.clear();
        connections.forEach(TTransport::close);
        for (Thread thread : serverThreads) {
            thread.join(5000);
        }
        serverThreads.clear();
    }

    private synchronized ProcessMessageResponse record(String method, long uid, Object message) {
        try (Writer out = new FileWriter(recordFile, true)) {
            out.write(method + "\tuid=" + uid + "\t" + message + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ProcessMessageResponse(uid, status);
    }

    @Override
    public ProcessMessageResponse processOrderMessage(long uid, FixOrderMsg order) throws TException {
        return record("processOrderMessage", uid, order);
    }

    @Override
    public ProcessMessageResponse processExecutionMessage(long uid, FixExecutionMsg execution) throws TException {
        return record("processExecutionMessage", uid, execution);
    }

    @Override
    public ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg order) throws TException {
        return record("processV1OrderMessage", uid, order);
    }

    @Override
    public ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg execution) throws TException {
        return record("processV1ExecutionMessage", uid, execution);
    }

    @Override
    public ProcessMessageResponse processControlMessage(long uid, ControlMessage msg) throws TException {
        return record("processControlMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg trade) throws TException {
        return record("processV1TradeMessage", uid, trade);
    }

    @Override
    public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg transaction) throws TException {
        return record("processV1TransactionMessage", uid, transaction);
    }

    @Override
    public ProcessMessageResponse processCustomMessage(long uid, CustomMsg msg) throws TException {
        return record("processCustomMessage", uid, msg);
    }

    /** V1LifeCycleEventProcessorService: an order. */
    @Override
    public ProcessMessageResponse processOrderMessage(long uid, V1OrderMsg order) throws TException {
        return record("processOrderMessage", uid, order);
    }

    /** V1LifeCycleEventProcessorService: an execution. */
    @Override
    public ProcessMessageResponse processExecutionMessage(long uid, V1ExecutionMsg execution) throws TException {
        return record("processExecutionMessage", uid, execution);
    }
}
