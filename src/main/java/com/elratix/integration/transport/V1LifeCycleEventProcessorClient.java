/*
 * Holds a Thrift connection to a remote life-cycle event processor: init opens a blocking socket
 * to the configured host and port and builds a binary-protocol FixLifeCycleEventProcessorService
 * client. isOK makes init a no-op while connected, and shutdown closes the socket and clears it so
 * the next init reconnects. The six process methods return null and do not use the client.
 */
package com.elratix.integration.transport;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.CustomMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1LifeCycleEventProcessorService;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class V1LifeCycleEventProcessorClient implements V1LifeCycleEventProcessorService.Iface {

	/**
	 * True only after a successful open; cleared by shutdown.
	 */
	private boolean isOK = false;

	private String remoteHost;

	private int remotePort;

	private TTransport transport;

	private FixLifeCycleEventProcessorService.Client client;

	public void setRemotePort(final int remotePort) {
		this.remotePort = remotePort;
	}

	public void setRemoteHost(final String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/**
	 * The host and port setters must be called first. If open fails, the TTransportException
	 * propagates with isOK still false, so a later init tries again. The transport field is
	 * already set by then, so shutdown can still close it.
	 */
	public synchronized void init() throws TException {

		if (!isOK) {

			transport = new TSocket(remoteHost, remotePort);
			transport.open();

			TProtocol protocol = new TBinaryProtocol(transport);

			client = new FixLifeCycleEventProcessorService.Client(protocol);
			isOK = true;

		}

	}

	@Override
	public ProcessMessageResponse processOrderMessage(long uid, V1OrderMsg msg) throws TException {
		return null;
	}

	@Override
	public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg msg) throws TException {
		return null;
	}

	@Override
	public ProcessMessageResponse processExecutionMessage(long uid, V1ExecutionMsg msg) throws TException {
		return null;
	}

	@Override
	public ProcessMessageResponse processControlMessage(long uid, ControlMessage msg) throws TException {
		return null;
	}

	@Override
	public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg msg) throws TException {
		return null;
	}

	@Override
	public ProcessMessageResponse processCustomMessage(long uid, CustomMsg msg) throws TException {
		return null;
	}

	/**
	 * Leaves client in place; only a new init replaces it.
	 */
	public synchronized void shutdown() {

		if (transport != null) {
			transport.close();
		}

		isOK = false;

	}

}
