/*
 * Contract for a component that adds a stream of optional data events to a Flink execution
 * environment and exposes a DataEventProcessor listener.
 */
package com.elratix.integration.util;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.util.Optional;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

public interface FlinkSource {
    DataStream<Optional<DataEvent>> process(StreamExecutionEnvironment env);

    DataEventProcessor getListener();

}
