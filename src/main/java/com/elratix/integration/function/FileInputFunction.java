/*
 * Builds a Flink pipeline that watches a directory, keeps only lines from files whose names match
 * the configured patterns, and maps each line to an optional data event. process first checks the
 * required settings, then chains read, filter and map, with the read and map steps at parallelism
 * one. The decoder map is a static field shared with TextToPayloadMapperFunction, which looks up
 * per-file decoders in it, so setting it on any instance affects all of them.
 */
package com.elratix.integration.function;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.function.mapper.TextToPayloadMapperFunction;
import com.elratix.integration.util.FlinkSource;
import com.elratix.integration.util.StreamUtils;
import com.elratix.integration.util.TextInputFormatWithFileName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.api.java.io.TextInputFormat;
import org.apache.flink.core.fs.Path;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.source.FileProcessingMode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileInputFunction implements FlinkSource, Serializable {
	
	private static final Logger LOGGER = LogManager.getLogger(FileInputFunction.class);
	private String fileFilter;
	private String watchedDirectory;
	private DataEventProcessor listener;

	/**
	 * Keys are file-name regex masks and values are the decoders used to parse matching files; the
	 * text mapper reads this map statically.
	 */
	public static Map<String, DataEventStreamPullSource> streamDecoderMap;
	public static DataEventStreamPullSource streamDecoder;
	/**
	 * true watches the directory continuously; false reads the files present once.
	 */
	private boolean continuouslyFileModeFlag = true;
	/**
	 * Interval between directory scans in continuous mode; 10000 ms by default.
	 */
	private long pollPeriodMS = 10000;
	
	@Override
	public DataEventProcessor getListener() {
		return listener;
	}
	
	public void setContinuouslyFileModeFlag(boolean continuouslyFileModeFlag) {
		this.continuouslyFileModeFlag = continuouslyFileModeFlag;
		}

	public void setWatchedDirectory(String watchedDirectory) {
		this.watchedDirectory = watchedDirectory;
	}
	
	public void setStreamDecoderMap(Map<String, DataEventStreamPullSource> streamDecoderMap) {
		FileInputFunction.streamDecoderMap = streamDecoderMap;
	}
	
	public void setStreamDecoder(DataEventStreamPullSource streamDecoder) {
		FileInputFunction.streamDecoder = streamDecoder;
	}

	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	/**
	 * @param fileFilter - regex pattern
	 */
	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}

	private DataStream<String> readStreamFromFile(StreamExecutionEnvironment env) {
		// The format tags each line with its source file name, so the later filter and mapper
		// steps can recover it.
		TextInputFormat format = new TextInputFormatWithFileName(new Path(watchedDirectory));

        FileProcessingMode fileMode;
        if (continuouslyFileModeFlag) {
            fileMode = FileProcessingMode.PROCESS_CONTINUOUSLY;
        } else {
            fileMode = FileProcessingMode.PROCESS_ONCE;
        }
		// Parallelism one keeps a single reader for the directory.
		return env.readFile(format, watchedDirectory, fileMode, pollPeriodMS)
				.setParallelism(1);
	}

	private DataStream<Optional<DataEvent>> mapToPayloadStream(DataStream<String> stream) {
		return stream.map(new TextToPayloadMapperFunction())
				.setParallelism(1);
	}

	private DataStream<String> filterStreamByFileName(DataStream<String> stream) {
		// The filter setting is split on literal pipe characters into a list of patterns, so
		// "a.*\\.csv|b.*\\.json" yields two; it must be non-null before process, because init does
		// not check it.
		return StreamUtils.filterByFileName(stream, Arrays.asList(fileFilter.split("\\|")));
	}

	/**
	 * Limit data stream to files which name matches given regex pattern.
	 *
	 * @param env - stream execution environment
	 * @return data stream of filtered by file name data events
	 */
	@Override
	public DataStream<Optional<DataEvent>> process(StreamExecutionEnvironment env) {
		// Validation runs before any stream is built, so a missing decoder map, listener or
		// directory fails job setup with a RuntimeException.
		init();
		DataStream<String> stream = readStreamFromFile(env);
		DataStream<String> filteredStream = filterStreamByFileName(stream);
		return mapToPayloadStream(filteredStream);
	}
	
	private void init() {
		if (streamDecoderMap==null) {
			LOGGER.fatal("No converter was configured for WatcherFileInputStreamReader - cannot continue");
			throw new RuntimeException("No converter was configured for WatcherFileInputStreamReader - cannot continue");
		}
		
		if (listener==null) {
			LOGGER.fatal("No listener was configured for WatcherFileInputStreamReader - cannot continue");
			throw new RuntimeException("No listener was configured for WatcherFileInputStreamReader - cannot continue");
		}
		
		if (watchedDirectory==null) {
			LOGGER.fatal("No watchedDirectory was configured for WatcherFileInputStreamReader - cannot continue");
			throw new RuntimeException("No watchedDirectory was configured for WatcherFileInputStreamReader - cannot continue");
		}
		
	}

	/**
	 * Set poll period (in milliseconds) for flink file definition
	 * @param pollPeriodMS - poll period in milliseconds
	 */
	public void setPollPeriodMS(long pollPeriodMS) {
		this.pollPeriodMS = pollPeriodMS;
	}

	public void setProcessedSuffix(String processedSuffix) {
		// The value is discarded; only a warning is logged.
		LOGGER.warn("Property: processedSuffix is not supported and will be ignored");

	}

}
