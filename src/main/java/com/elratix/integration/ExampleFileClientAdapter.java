/*
 * Runs a small console program that watches a directory for files, decodes them with a tokenizing
 * decoder, and receives each resulting event itself. main sends root logging at DEBUG to the
 * console, then calls go. go builds and configures the transactional file reader, registers this
 * object as its listener, and starts it with init. process is the listener callback: it logs the
 * event and accepts it.
 */
package com.elratix.integration;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.file.CombinedTransactionalFileInputStreamReader;
import com.elratix.integration.file.converter.TokenizedStreamPullSource;
import com.elratix.integration.persistence.DataEventTransactionManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class ExampleFileClientAdapter implements DataEventProcessor {

	Logger logger = (Logger) LogManager.getLogger(ExampleFileClientAdapter.class);

	public static void main(String[] args) {

		// programmatically bring up logging to DEBUG on the console
		org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
		// The pattern prints milliseconds since startup, thread, level, logger name, the nested
		// diagnostic context only when it is not empty, and then the message.
		Layout layout = PatternLayout.newBuilder().withPattern("%r [%t] %p %c %notEmpty{%x }- %m%n").build();
		root.addAppender(ConsoleAppender.createAppender(layout, null, null, null, false, false, false));
		root.setLevel(Level.DEBUG);

		ExampleFileClientAdapter m = new ExampleFileClientAdapter();
		m.go();
	}

	public void go() {

		TokenizedStreamPullSource decoder = new TokenizedStreamPullSource();
		decoder.setInputFieldNames(new String[] {"A=MESSAGE"});

		CombinedTransactionalFileInputStreamReader reader = new CombinedTransactionalFileInputStreamReader();
		reader.setBeanName("ExampleFileClientAdapter");
		reader.setTransactionManager(new DataEventTransactionManager());
		reader.setStreamDecoder(decoder);
		reader.setWatchedDirectory("/tmp/watched");
		reader.setFileFilter(".*fix");
		reader.setListener(this);

		try {
			// Any exception from init is logged and not rethrown, so go returns normally whether
			// or not the reader started.
			reader.init();
		} catch (Exception e) {
			logger.error("caught exception processing ", e);
		}


	}

	@Override
	public boolean process(DataEvent input) {
		logger.error("got callback " + input);

		// Returns true for every event, whatever its content.
		return true;
	}
}
