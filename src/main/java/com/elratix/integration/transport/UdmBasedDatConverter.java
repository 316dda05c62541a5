/*
 * Converts each event into delimited rows for UDM tables, caches them by primary key in one writer
 * per table, and then passes the event to a downstream listener. The SECURITYTYPE field picks the
 * UdmMessage type, and the event type decides whether the execution or the order-version table is
 * filled. The writer map and writer factory are static, so all instances share them and each
 * constructor replaces the factory. afterPropertiesSet must run before events arrive: it creates
 * the writers named in the UDM-to-CTS JSON mapping and starts the thread that saves their files.
 */
package com.elratix.integration.transport;

import com.google.common.base.Joiner;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transport.ConverterToBaseCurenncy.ValueToBaseCurrencyConverter;
import com.elratix.integration.transport.isdaMappings.IsdaMapping;
import com.elratix.integration.transport.productKeyCreation.ProductKeyMaker;
import com.elratix.integration.udmMapping.udmMessage.DefaultUdmMessage;
import com.elratix.integration.udmMapping.udmMessage.FixedIncomeUdmMessage;
import com.elratix.integration.udmMapping.udmMessage.ForExUdmMessage;
import com.elratix.integration.udmMapping.udmMessage.SwapUdmMessage;
import com.elratix.integration.udmMapping.udmMessage.UdmMessage;
import com.elratix.integration.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.InitializingBean;

/**
 * Converts data events into UDM table entries and caches them in one DAT
 * writer per UDM table. A background thread periodically lets the writers
 * save their files and lists the saved files in a timestamped DAT file.
 */

public class UdmBasedDatConverter implements DataEventProcessor, InitializingBean, Serializable {
    private final static Logger LOGGER = LogManager.getLogger(UdmBasedDatConverter.class);

    /**
     * Loaded once in the constructor; here only its top-level keys are used, as writer names.
     */
    private final Map<String, Map<String, String>> udm2ctsMap;
    private final Map<String, Map<String, String>> udmValuesMap;

    /**
     * Keyed by table name; filled by initializeWriters, read per event and by the save thread.
     */
    private static final Map<String, DatWriteManager> datWriters = new HashMap<>();

    private final int delayMs;
    /**
     * Its directoryPath is also where timeStampFileWriter puts the listing files.
     */
    private static DatWriteManager.Factory writerFactory;

    private final DataEventProcessor listener;
    private final IsdaMapping isdaMapping;
    private final ValueToBaseCurrencyConverter valueConverter;
    private final ProductKeyMaker productKeyMaker;

    private static final String COMPILATION_FILE_NAME_TEMPLATE = "%s.DAT";
    private static final String CHARSET = "UTF-8";
    private static final String NEWLINE = "\r\n";
    /**
     * Joins one row's column values; NEWLINE separates file names in the listing file.
     */
    private static final String DELIMITER = "~##~";
    private static final String DEFAULT_INPUT_DATE_FORMAT = "AUTO";
	private static PrintWriter writer;

    UdmBasedDatConverter(DataEventProcessor listener,
                         String udmToCtsFilePath,
                         int delayMs,
                         DatWriteManager.Factory writerFactory,
                         IsdaMapping isdaMapping,
                         ProductKeyMaker productKeyMaker,
                         ValueToBaseCurrencyConverter valueConverter
    ) throws IOException {
    	// Uses the "AUTO" date input format mode.
    	this(listener, udmToCtsFilePath, delayMs, writerFactory, isdaMapping, productKeyMaker, valueConverter, DEFAULT_INPUT_DATE_FORMAT);
   	}
    
    UdmBasedDatConverter(DataEventProcessor listener,
            String udmToCtsFilePath,
            int delayMs,
            DatWriteManager.Factory writerFactory,
            IsdaMapping isdaMapping,
            ProductKeyMaker productKeyMaker,
            ValueToBaseCurrencyConverter valueConverter,
            String dateInputFormat
						) throws IOException {
    	// A null path yields an empty mapping and so no writers; a missing file throws out of the
    	// constructor.
    	udm2ctsMap = readJsonFileToMap(udmToCtsFilePath);
    	udmValuesMap = Collections.emptyMap();
    	this.delayMs = delayMs;
    	this.writerFactory = writerFactory;
    	this.listener = listener;
    	this.isdaMapping = isdaMapping;
    	this.productKeyMaker = productKeyMaker;
    	this.valueConverter = valueConverter;
    	TimeUtils.setUdmDateInputFormatMode(dateInputFormat);
    }

	@Override
	public void afterPropertiesSet() {
		initializeWriters();
	}

    //load UDM mappings from file
    private Map<String, Map<String, String>> readJsonFileToMap(String filePath) throws IOException {
    	if (filePath == null) {
            LOGGER.info("Json filepath has been specified as null, continuing with empty mapping.");
        	 return Collections.<String, Map<String, String>>emptyMap();
    	}
        try (InputStream JSON_SOURCE = new FileInputStream(filePath)
        ) {
            // LinkedHashMap keeps the JSON key order, and with it the order in which writers are
            // created.
            return new ObjectMapper().readValue(JSON_SOURCE, LinkedHashMap.class);
        }
    }

    /**
     * Converts the event into UDM entries; empty if the conversion fails.
     *
     */
    public Optional<DataEvent> processEvent(DataEvent payload) {
        try {
        	//converts data in payload to UDM entries
            convertMessageToUdmCsv(payload);
            return Optional.of(payload);
        } catch (Exception e) {
            LOGGER.warn("converting message to csv failed with payload: " + payload.toPrettyString(), e);
            return Optional.empty();
        }
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            // The listener's answer becomes this method's result.
            return listener.process(res.get());
        } else return false;
    }

    //main method for getting mapped DataEvent values into csv form
    private void convertMessageToUdmCsv(DataEvent payload) {
    	
        String securityType = ObjectUtils.toString(payload.getDataField("SECURITYTYPE"));
        final String messageType = String.valueOf(payload.getDataField("EVENTTYPE"));
        // EXEC events and FI securities count as executions; for example an ORDER event with
        // SECURITYTYPE FI is treated as one.
        final boolean isExec = "EXEC".equalsIgnoreCase(messageType) || "FI".equalsIgnoreCase(securityType);
        
        UdmMessage udmMessage = calcMapping(payload);
        
        // Executions skip ORDER_VERSION and other events skip EXECUTION, while ACCOUNT and PRODUCT
        // are always tried. Example: an ORDER for SWP fills ORDER_VERSION, ACCOUNT and PRODUCT.
        for (final UdmTablesEnum udmTableName : UdmTablesEnum.values()) {
        	if((isExec && udmTableName != UdmTablesEnum.ORDER_VERSION) 
        			|| (!isExec && udmTableName != UdmTablesEnum.EXECUTION)) {
        		final String primaryKey = udmMessage.getTablesPrimaryKeys(udmTableName);
		        if(!primaryKey.equals("")) {
		        final String udmEntry = Joiner.on(DELIMITER).join(udmMessage.toTableList(udmTableName));
		            LOGGER.debug("writing to cache: " + udmEntry);
		            // The writer is looked up by the enum name, which must equal a key in the
		            // mapping file.
		            datWriters.get(udmTableName.name()).writeToCache(primaryKey, udmEntry);
		        } else {
		            LOGGER.warn("Unable to save Data event because it doesn't contain values for UDM primary keys");
		        }
        	}
        }
    }

    //one writer per mapped UDM table, plus a daemon thread that periodically lets them save their files
    private void initializeWriters() {
    	// Writers follow the mapping file's keys, not UdmTablesEnum, so an enum table missing from
    	// the file has no writer.
    	for(String udmTableName : udm2ctsMap.keySet()) {
    		LOGGER.debug("Initializing writer " + udmTableName);
    		datWriters.put(udmTableName, writerFactory.forFileNameStarted(udmTableName));
    	}
        // Each cycle sleeps delayMs, then asks every writer, using the same timestamp, whether to
        // save, and collects the file names returned. An interrupt ends the loop. Each call starts
        // another thread.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
	                List<String> files = new ArrayList<>();
	                long time = new Date().getTime();
	            for(DatWriteManager datWriter : datWriters.values()) {
	            	String fileName = datWriter.checkShouldSaveFile(time);
	            	if(fileName != null) files.add(fileName);
	            }
	            //list the saved files in a DAT file named after the current time
	            timeStampFileWriter(files, time);
            }
        });
        // As a daemon, the thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    //picks the UDM message type by security type
    UdmMessage calcMapping(DataEvent payload) {
        // SWP, FI and FX are matched ignoring case, and anything else gets DefaultUdmMessage. Only
        // the swap message gets the ISDA lookup, product key maker and currency converter.
        final String securityType = ObjectUtils.toString(payload.getDataField("SECURITYTYPE"));
        if (securityType != null) {
            if (securityType.equalsIgnoreCase("SWP"))
                return new SwapUdmMessage(payload, isdaMapping.getIsdaByTaxonomy(payload), productKeyMaker, valueConverter);
            if (securityType.equalsIgnoreCase("FI"))
                return new FixedIncomeUdmMessage(payload);
            if (securityType.equalsIgnoreCase("FX")) 
            	return new ForExUdmMessage(payload);
 
        }
        return new DefaultUdmMessage(payload);
    }

    /**
     * Writes the given file names, one per line, into a DAT file named after the given time.
     */
    void timeStampFileWriter(List<String> files, long time) {
    	// An empty list writes nothing. Otherwise the file is named from the millis time, e.g.
    	// 123456 gives "123456.DAT".
    	if(files.size() > 0) {
    		File file = new File(writerFactory.directoryPath, String.format(COMPILATION_FILE_NAME_TEMPLATE, time));
    		PrintWriter writer = null;
    		try {
    			writer = new PrintWriter(file, CHARSET);
    			writer.flush();
    		} catch (FileNotFoundException e) {
    			LOGGER.error("Could not open file for writing. Cannot serialize DataEvents", e);
    		} catch (UnsupportedEncodingException e) {
    			LOGGER.error(String.format("Attempted to start a PrintWriter with bad encoding string %s", CHARSET), e);
    		}
    		// If opening failed, the error is logged and that cycle's file names are not recorded.
    		if(writer != null) {
    			int valueCounter = files.size();
    			for(int i = 0; i < valueCounter; i++) {
    				writer.write(files.get(i));
    				// Separator only between names, so ["a", "b"] becomes "a\r\nb" with no
    				// trailing newline.
    				if(i+1 != valueCounter) writer.write(NEWLINE);
    			}
    			writer.close();
    		}
    	}
    }
    
    /**
     * Returns the shared static map itself, so callers see every instance's writers.
     */
    Map<String, DatWriteManager> getDatWriters( ) {
		return datWriters;
	}

}
