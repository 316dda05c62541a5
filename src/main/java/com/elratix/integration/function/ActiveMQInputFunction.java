/*
 * Builds a Flink source that reads text messages from an ActiveMQ queue and turns each one into an
 * optional data event. The broker URL and destination name must be set before process is called,
 * because both go straight into the connection factory and the source config; the destination name
 * is also handed to the mapper.
 */
package com.elratix.integration.function;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.function.mapper.MessageToPayloadMapperFunction;
import com.elratix.integration.util.FlinkSource;

import java.io.Serializable;
import java.util.Optional;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.connectors.activemq.AMQSource;
import org.apache.flink.streaming.connectors.activemq.AMQSourceConfig;
import org.apache.flink.streaming.connectors.activemq.DestinationType;
import org.apache.flink.streaming.connectors.activemq.internal.RunningChecker;
import org.apache.flink.streaming.util.serialization.SimpleStringSchema;

public class ActiveMQInputFunction implements FlinkSource, Serializable {
	
	private String brokerURL;
	private String destinationName;
	public static final int MESSAGES_NUM = 10000;
	
	private DataEventProcessor listener;


	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}
	
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	
	@Override
	public DataStream<Optional<DataEvent>> process(StreamExecutionEnvironment env) {

		// A new factory is built on each process call, pointing at the configured broker URL.
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerURL);
		SimpleStringSchema deserializationSchema = new SimpleStringSchema();

		AMQSourceConfig config = new AMQSourceConfig.AMQSourceConfigBuilder()
				.setConnectionFactory(connectionFactory)
				.setDestinationName(destinationName)
				.setDeserializationSchema(deserializationSchema)
				.setDestinationType(DestinationType.QUEUE)
				.setRunningChecker(new RunningChecker())
				.build();

		AMQSource<String> amqSource = new AMQSource<>(config);

		DataStream<String> stream = env.addSource(amqSource);

		// The destination name serves the mapper as the fallback source description when a message
		// header has none.
		DataStream<Optional<DataEvent>> payloadStream = stream.map(new MessageToPayloadMapperFunction(destinationName));

		return payloadStream;
	}

	public void setListener(DataEventProcessor listener) { this.listener = listener; }

	@Override
	public DataEventProcessor getListener() {return listener; }

}
