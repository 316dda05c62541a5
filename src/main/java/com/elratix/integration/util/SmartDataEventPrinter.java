/*
 * Pass-through DataEvent processor that either appends each event as JSON to a file or logs it at
 * a configurable level, then hands the same event to an optional downstream listener. process
 * calls processEvent, which lazily creates the Jackson mapper and, in file mode, calls init if the
 * file is not yet open. In log mode, data events print their fields filtered by include and
 * exclude lists, either on one delimited line or one line per field through the overridable
 * printKey, while control events log their type. Settings arrive through setters and beanName from
 * Spring.
 */
package com.elratix.integration.util;

import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.BeanNameAware;

public class SmartDataEventPrinter implements DataEventProcessor, DataEventPushSource, BeanNameAware {
    private static final Logger LOGGER = LogManager.getLogger(SmartDataEventPrinter.class);
    protected Level logLevel = Level.INFO;
	private DataEventProcessor listener;
	private boolean outputAsJSONToFile = false;
	private String outputFilename;
	/**
	 * Null until init opens the output file; processEvent checks it before each JSON write.
	 */
	private volatile BufferedWriter out;
	private ObjectMapper mapper;
	private boolean orderKeysAlphabetically = false;
	private boolean printOnSameLine = false;
	private String delimiter=",";
	/**
	 * Reused buffer for same-line output, emptied at the start of each such print.
	 */
	private StringBuilder stringBuilder = new StringBuilder();
	private String beanName ="";
	
	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	/**
	 * Both lists start empty. A non-empty include list wins over the exclude list, and entries are
	 * matched against the upper-cased key, so only upper-case entries can match.
	 */
	private List<String> fieldIncludeList = Collections.emptyList();
	private List<String> fieldExcludeList = Collections.emptyList();
	/**
	 * False until initNonSerializableVars creates the mapper; processEvent checks it on every
	 * event.
	 */
	private boolean initerializable = false;
	
	public void setFieldExcludeList(List<String> fieldExcludeList) {
		this.fieldExcludeList = fieldExcludeList;
	}
	
	public void setFieldIncludeList(List<String> fieldIncludeList) {
		this.fieldIncludeList = fieldIncludeList;
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	public void setPrintOnSameLine(boolean printOnSameLine) {
		this.printOnSameLine = printOnSameLine;
	}

	/**
	 * Matching ignores case; null or any other text leaves the current level, INFO by default,
	 * unchanged.
	 */
	public void setLogLevel(String logLevel) {
        if ("INFO".equalsIgnoreCase(logLevel)) {
            this.logLevel = Level.INFO;
        } else if ("DEBUG".equalsIgnoreCase(logLevel)) {
            this.logLevel = Level.DEBUG;
        } else if ("ERROR".equalsIgnoreCase(logLevel)) {
            this.logLevel = Level.ERROR;
        } else if ("WARN".equalsIgnoreCase(logLevel)) {
            this.logLevel = Level.WARN;
        }
    }

	public void setOrderKeysAlphabetically(boolean orderKeysAlphabetically) {
		this.orderKeysAlphabetically = orderKeysAlphabetically;
	}

	public void setOutputAsJSONToFile(boolean outputAsJSONToFile) {
		this.outputAsJSONToFile = outputAsJSONToFile;
	}
	
	public void setOutputFileName(String outputPath){
		this.outputFilename = outputPath;
	}
	
	public void initNonSerializableVars() {
		mapper = new ObjectMapper();
		this.initerializable = true;
	}
	
	/**
	 * Acts only in JSON file mode. A missing filename or an IOException on opening exits the JVM
	 * with status 1. The file is opened for appending and "[" is written on every successful call.
	 */
	public void init() throws Exception {
		if(outputAsJSONToFile){
			if(outputFilename == null){
				LOGGER.warn("You must specify a filename in order to print JSON object to file.");
				System.exit(1);
			}
			LOGGER.info("Opening file " + outputFilename + " to output JSON objects.");
            try {
                out = new BufferedWriter(new FileWriter(outputFilename, true));
                out.write("[");
                LOGGER.info("Opened file " + outputFilename + " to write JSON objects");
            } catch (IOException e) {
                LOGGER.error(e);
                System.exit(1);
            }
         }
	}
	
	/**
	 * Returns false only when processEvent yields an empty Optional; otherwise the listener's
	 * result, or true when no listener is set.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception {
		Optional<DataEvent> res = processEvent(payload);
		if(res.isPresent()) {
    		if(listener != null) {
    			return listener.process(res.get());
    		} else {
    			return true;
    		}
    	} else {
    		return false;
    	}
	}

	public Optional<DataEvent> processEvent(DataEvent payload)
			throws Exception {
		// Lazily initialise the non-serializable members
        if (!initerializable) { 
			initNonSerializableVars();
		}

		if(outputAsJSONToFile){
			if(out == null) {
				LOGGER.warn("SmartDataEventPrinter was not initialized, or failed. Make sure to call init() or check filename/path is valid");
				LOGGER.warn("Attempting to initialise...");
				init();
			}
			// Each event is written as JSON followed by ",\n" and flushed at once; a write failure
			// is logged with the originator id and the event is still returned.
			try {
				out.write(mapper.writeValueAsString(payload));
				out.write(",\n");
				out.flush();
			} catch (IOException ioe) {
				LOGGER.error("Exception writing JSON object to " + outputFilename + ". DataEvent " + payload.getHeader().get(HeaderFields.ORIGINATOR_ID) + " may NOT appear in the log.");
			}
		} else {
        LOGGER.log(logLevel, beanName + " Incoming message:");
        // The EVENTCATEGORY header is cast to EventType, so a header of another type throws
        // ClassCastException out of processEvent.
        EventType thisEvent = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);
        LOGGER.log(logLevel, thisEvent.name());

        switch (thisEvent) {
        case DATA_EVENT:
            printDataEvent(payload);
            break;
        case CONTROL_EVENT:
            // The EVENTTYPE field's string form must equal a ControlEventTypeEnum constant name,
            // or valueOf throws IllegalArgumentException.
            ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(payload.getDataField(
                DataFields.EVENTTYPE.name()).toString());
            switch (ce) {
            case NOT_A_BUSINESS_DAY:
                LOGGER.log(logLevel, "Received NOT A BUSINESS DAY event.");
                break;
            case END_OF_DAY:
                LOGGER.log(logLevel, "Received END OF DAY event.");
                break;
            case START_OF_DAY:
                LOGGER.log(logLevel, "Received START OF DAY event.");
                break;
            case ROLLBACK_DAY:
                LOGGER.log(logLevel, "Received ROLLBACK DAY event.");
                break;
            default:
                LOGGER.warn("Unsupported Control Event");
            }
            break;
        default:
            LOGGER.warn("Unsupported Event Type");
            break;
        	}
		}
        // The event is returned unchanged from every branch that completes, so process passes it
        // on.
        return Optional.of(payload);
	}

	/**
	 * With alphabetical ordering the keys go into a TreeSet, which needs mutually comparable keys;
	 * otherwise the data map's own key order is used.
	 */
	public void printDataEvent(DataEvent payload) {
		Set<Object> keys = Collections.emptySet();
		if(orderKeysAlphabetically) {
			keys = new TreeSet<Object>(payload.getData().keySet());
		} else {
			keys = payload.getData().keySet();
		}
		String k;
		if(printOnSameLine) {
			stringBuilder.delete(0, stringBuilder.length());
			for (Object key : keys) {
				k = key.toString();
				// Include list set: print only listed keys, e.g. include ["PRICE"] prints key
				// "price" because "PRICE" matches. Else exclude list set: print all but listed
				// keys. Else print every key.
				if(!fieldIncludeList.equals(Collections.emptyList())){
					if(fieldIncludeList.contains(k.toUpperCase()))
						stringBuilder.append(k).append('=').append(getValueAsString(payload.getDataField(k))).append(delimiter);
				} else if(!(fieldExcludeList.equals(Collections.emptyList())) ) {
					if(!fieldExcludeList.contains(k.toUpperCase()))
						stringBuilder.append(k).append('=').append(getValueAsString(payload.getDataField(k))).append(delimiter);
				} else {
					stringBuilder.append(k).append('=').append(getValueAsString(payload.getDataField(k))).append(delimiter);
				}
			}
			
			if(stringBuilder.length()>0){
				// With delimiter "," the buffer "a=1,b=2," loses its last character and becomes
				// "a=1,b=2".
				stringBuilder.setLength(stringBuilder.length()-delimiter.length()); //remove the extra delimiter
			}
			LOGGER.log(logLevel, stringBuilder.toString());			
		}
		else {
			for (Object key : keys) {
				k = key.toString();
				if(!fieldIncludeList.equals(Collections.emptyList())){
					if(fieldIncludeList.contains(k.toUpperCase()))
						printKey(k, getValueAsString(payload.getDataField(k)));
				} else if(!fieldExcludeList.equals(Collections.emptyList())) {
					if(!fieldExcludeList.contains(k.toUpperCase()))
						printKey(k, getValueAsString(payload.getDataField(k)));
				} else {
					printKey(k, getValueAsString(payload.getDataField(k)));
				}
			}
		}
	}

	/**
	 * Null field values print as "{null}".
	 */
	private String getValueAsString(Object dataField) {
		if(dataField == null)
			return "{null}";
		return dataField.toString();
	}

	protected void printKey(String key, String data) {
		// The key follows a tab and is left-aligned and padded to 20 characters, so key "qty" with
		// value "5" prints qty, 17 spaces, then " : 5".
		LOGGER.log(logLevel, String.format("\t%-20s : %s", key, data));
	}

	@Override
	public void setBeanName(String name) {
		this.beanName = name;
		
	}
}
