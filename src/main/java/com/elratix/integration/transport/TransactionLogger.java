/*
 * Records each event it receives as a failure entry: it bumps failure counters labelled with the
 * event's market, writes the event to an append-mode file as JSON, XML, plain key=value lines or a
 * log4j message, and can then mark the event complete and report the failure to a transaction
 * monitor. init opens the file. process calls init itself whenever the writer is null, so the
 * first event after construction, or after setOverrideForOutputFile, opens or reopens the file.
 * The timestamp formatter is static and is replaced on every init.
 */
package com.elratix.integration.transport;

import com.google.common.base.Strings;
import com.elratix.integration.activemq.ActiveMQTransactionMonitor;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.file.FileTransactionMonitor;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class TransactionLogger implements DataEventProcessor, Serializable {

    private final static Logger LOGGER = LogManager.getLogger(TransactionLogger.class);

	/**
	 * The formatter is static, so every instance shares it. The file name is per instance.
	 */
	private static SimpleDateFormat formatter;
 
	/**
	 * Set by setOverrideForOutputFile, or by init from the LOG environment variable when it is
	 * still null.
	 */
	private String outputFilename;     

	/**
	 * Null until init succeeds and again after setOverrideForOutputFile; process treats null as
	 * "open before writing".
	 */
	private volatile BufferedWriter out;

	/**
	 * Matched ignoring case in process: "JSON", "XML" or "LOG4J"; any other value writes a
	 * timestamp prefix followed by key=value lines.
	 */
	private String outputFormat = "JSON";

	/**
	 * Only read on the JSON path.
	 */
	private boolean prettyFormat = false;

	private ObjectMapper mapper;

	/**
	 * When false, process only writes the record; it neither sets the processing state nor tells a
	 * transaction monitor.
	 */
	private boolean doTransactions = true;

	/**
	 * When true, payloadToString sorts keys through a TreeSet; otherwise it uses the data map's
	 * own key order.
	 */
	private boolean orderKeysAlphabetically = true;

	/**
	 * Compared with upper-cased keys, so entries only match if written in upper case; a non-empty
	 * include list wins and the exclude list is then ignored.
	 */
	private List<String> fieldIncludeList = Collections.emptyList();

	private List<String> fieldExcludeList = Collections.emptyList();

	/**
	 * Creates the mapper and formatter, then opens the file; an IOException from FileWriter
	 * propagates and leaves out unchanged.
	 */
	public void init() throws Exception {


		mapper = new ObjectMapper();

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS: ");

		// This sets outputFilename only when setOverrideForOutputFile has not already set it.
		// If LOG is unset, getenv returns null and the path becomes "null/failure.log".
		if (outputFilename == null) {
			outputFilename = System.getenv("LOG") + "/failure.log";
		}

		LOGGER.info("Opening file " + outputFilename + " as a transaction log.");

		// Append mode keeps earlier records when the file is reopened.
		out = new BufferedWriter(new FileWriter(outputFilename, true));

		LOGGER.info("Opened file " + outputFilename + " as a transaction log.");

	}

	@Override
	public synchronized boolean process(final DataEvent payload) throws Exception {

		// This check sits outside the try, so an IOException from init escapes process instead of
		// returning false.
		if (out == null) {

			LOGGER.warn("TransactionLogger was not initialized, or failed - trying to open file " + outputFilename + " for appending...");

			init();

		}

		// The market is set here and reset to null in every branch of the switch below.
		String market = getMarket(payload);

		try {

			MonitoringUtils.incrementCounter(MonitoringCounters.FAILURE_TRANSACTION_COUNT);


			// String.valueOf turns a missing EVENTTYPE into "null", which lands in the default
			// branch.
			String eventType = String.valueOf(payload.getDataField("EVENTTYPE"));
			switch (eventType) {
				case ("EXEC"):
				case ("SWP"):

					MonitoringUtils.setCounterLabel(MonitoringCounters.EXECUTION_SUCCESS_MARKET_COUNT, "market", market);
					MonitoringUtils.incrementCounterLabel(MonitoringCounters.EXECUTION_FAILURE_TRANSACTION_MARKET_COUNT, "market", market);
					market = null;
					break;
				case ("ORDER"):
				case ("CANCEL"):
				case ("AMEND"):

					MonitoringUtils.setCounterLabel(MonitoringCounters.ORDER_SUCCESS_MARKET_COUNT, "market", market);
					MonitoringUtils.incrementCounterLabel(MonitoringCounters.ORDER_FAILURE_TRANSACTION_MARKET_COUNT, "market", market);
					market = null;
					break;
				default:
					MonitoringUtils.setCounterLabel(MonitoringCounters.TRADE_SUCCESS_MARKET_COUNT, "market", market);
					MonitoringUtils.incrementCounterLabel(MonitoringCounters.TRADE_FAILURE_TRANSACTION_MARKET_COUNT, "market", market);
					market = null;
					break;
			}



			if ("JSON".equalsIgnoreCase(outputFormat)) {

				if (prettyFormat) {
					out.write(mapper.defaultPrettyPrintingWriter().writeValueAsString(payload));
				}
				else {
					out.write(mapper.writeValueAsString(payload));
				}

			}
			else if ("XML".equalsIgnoreCase(outputFormat)) {

				// A new XStream is built for each event; DataEvent is written under a "root"
				// element, and maps use MapEntryConverter, one element per entry.
				XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("ddd", "_");
				XStream xstream = new XStream(new DomDriver("UTF-8", replacer));
				xstream.alias("root", DataEvent.class);
				xstream.registerConverter(new MapEntryConverter());
				out.write(xstream.toXML(payload));

			}
			else if ("LOG4J".equalsIgnoreCase(outputFormat)) {

				// This record goes to the class logger, not the file; the newline and flush below
				// still apply to the file.
				LOGGER.info(payloadToString(payload));

			}
			else {

				// The prefix uses the pattern above, which ends in ": ", so the key=value text
				// follows it directly.
				out.write(formatter.format(new Date()));

				out.write(payloadToString(payload));

			}

			// Newline and flush complete the record on disk before the event is marked complete or
			// reported.
			out.write('\n');

			out.flush();

			if (doTransactions) {

				payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);

				// FEED_CLIENT takes priority: with it the ActiveMQ monitor gets the whole event,
				// otherwise the file monitor gets SOURCE_DESCRIPTION, and with neither no monitor
				// is told.
				if (!Strings.isNullOrEmpty((String) payload.getHeaderField(HeaderFields.FEED_CLIENT))) {

					ActiveMQTransactionMonitor.transactionFailed(payload);

				}
				else if (!Strings.isNullOrEmpty((String) payload.getHeaderField(HeaderFields.SOURCE_DESCRIPTION))) {

					FileTransactionMonitor.transactionFailed(String.valueOf(payload.getHeaderField(HeaderFields.SOURCE_DESCRIPTION)));

				}

			}

			return true;

		}
		catch (IOException ioe) {

			// Write failures log the event's ORIGINATOR_ID and return false before the
			// doTransactions step, so the event is neither marked complete nor reported.
			LOGGER.error("Exception writing to output file - consequently the expected record of event " + payload.getHeader().get(HeaderFields.ORIGINATOR_ID) + " may NOT appear in the log " + outputFilename);
			return false;

		}

	}

	/**
	 * Falls back from EXCHANGEID to SECURITYEXCHANGE to VENUEID, using the string "null" from
	 * String.valueOf as the signal for "absent". If none is set, it returns "null" itself.
	 */
	private static String getMarket(DataEvent payload) {
		String marketValue = String.valueOf(payload.getDataField("EXCHANGEID"));

		if (marketValue.equals("null")) {

			marketValue = String.valueOf(payload.getDataField("SECURITYEXCHANGE"));

		}

		if (marketValue.equals("null")) {

			marketValue = String.valueOf(payload.getDataField("VENUEID"));

		}

		return marketValue;

	}

	/**
	 * Builds one "key=value" line per kept key, with null values shown as "{null}". Example:
	 * sorted data {B=2, A=null} gives "A={null}\nB=2".
	 */
	private String payloadToString(DataEvent payload) {

		StringBuilder stringBuilder = new StringBuilder();

		Set<Object> keys;

		if (orderKeysAlphabetically) {
			keys = new TreeSet<>(payload.getData().keySet());
		}
		else {
			keys = payload.getData().keySet();  
		}

		stringBuilder.delete(0, stringBuilder.length());

		for (Object key : keys) {

			String keyString = key.toString();

			if (!fieldIncludeList.isEmpty()) {

				if (fieldIncludeList.contains(keyString.toUpperCase())) {
					stringBuilder.append(keyString).append('=').append(getValueAsString(payload.getDataField(keyString))).append('\n');
				}

			}
			else if (!fieldExcludeList.isEmpty()) {
				if (fieldExcludeList.contains(keyString.toUpperCase())) {
				}
				else {
					stringBuilder.append(keyString).append('=').append(getValueAsString(payload.getDataField(keyString))).append('\n');
				}
			}
			else {
				stringBuilder.append(keyString).append('=').append(getValueAsString(payload.getDataField(keyString))).append('\n');
			}

		}

		// Drops the last '\n' so process's own newline ends the record; with no kept keys the
		// result stays "".
		if (stringBuilder.length() > 0) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}

		return stringBuilder.toString();

	}

	private String getValueAsString(Object dataField) {
		return ((dataField == null) ? "{null}" : dataField.toString());
	}

	/**
	 * Writes each map entry as an element named by the key, holding value.toString(); a null key
	 * throws and a null value is written as "null". Reading back gives a flat HashMap of strings, losing the original value
	 * types and order.
	 */
	public static class MapEntryConverter implements Converter {

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public boolean canConvert(Class clazz) {
			// Matches any AbstractMap subclass such as HashMap or TreeMap; maps that do not extend
			// it fall back to XStream's other converters.
			return AbstractMap.class.isAssignableFrom(clazz);
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {

			AbstractMap map = (AbstractMap) value;

			for (Object obj : map.entrySet()) {

				Map.Entry entry = (Map.Entry) obj;
				writer.startNode(entry.getKey().toString());
				writer.setValue(String.valueOf(entry.getValue()));
				writer.endNode();

			}

		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

			Map<String, String> map = new HashMap<String, String>();

			while (reader.hasMoreChildren()) {

				reader.moveDown();

				map.put(reader.getNodeName(), reader.getValue());

				reader.moveUp();

			}

			return map;
		}

	}

 

	public void setFieldExcludeList(List<String> fieldExcludeList) {
		this.fieldExcludeList = fieldExcludeList;
	}

	public void setFieldIncludeList(List<String> fieldIncludeList) {
		this.fieldIncludeList = fieldIncludeList;
	}

	public void setOrderKeysAlphabetically(boolean orderKeysAlphabetically) {
		this.orderKeysAlphabetically = orderKeysAlphabetically;
	}
 

	/**
	 * init keeps this value; set after init, it closes the open file so the next event reopens it
	 * under this name.
	 */
	public synchronized void setOverrideForOutputFile(String overrideForOutputFile) {
		outputFilename = overrideForOutputFile;
		// Nulls out before closing, so the next process call reopens under the new name; being
		// synchronized, this cannot run while process is writing.
		BufferedWriter previous = out;
		out = null;
		if (previous != null) {
			try {
				previous.close();
			}
			catch (IOException ioe) {
				LOGGER.warn("Could not close the previous transaction log file.", ioe);
			}
		}
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public void setPrettyFormat(boolean prettyFormat) {
		this.prettyFormat = prettyFormat;
	}

	public void setDoTransactions(boolean doTransactions) {
		this.doTransactions = doTransactions;
	}

}
