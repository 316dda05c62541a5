/*
 * Enriches each event with price data read from a comma-separated file. On the first event,
 * processEvent calls initV2. initV2 waits until the file exists and maps each line's columns onto
 * a new FI_PriceData by reflection, checking each column against the header map. It stores each
 * result under the line's first column. processEvent then looks up the event's identifier in that
 * map and copies every mapped field into the event under its upper-cased name, and process
 * forwards the event to the listener.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LastClosePriceEnrichProcessor implements DataEventProcessor, Serializable {
	private static final Logger logger = LogManager.getLogger(LastClosePriceEnrichProcessor.class);
	private String fileName;
	/**
	 * Filled by initV2 and read by processEvent; column i of each file line is matched to element
	 * i.
	 */
	private Field[] declaredFields;
	private String isinFieldName;
	private DataEventProcessor listener;
	private boolean initFlag = true;
	/**
	 * Maps a column index to the expected field name, compared ignoring case; a column whose name
	 * differs is logged and its field left unset.
	 */
	private Map<Integer, String> header;
	/**
	 * Keyed by the raw first column of each line; a later line with the same key replaces the
	 * earlier one.
	 */
	private HashMap<String, FI_PriceData> priceDataHashMap = new HashMap<String, FI_PriceData>();
	
	public void setIsinFieldName(String isinFieldName) {
		this.isinFieldName = isinFieldName;
	}
	public void setHeader(Map<Integer, String> header) {
		this.header = header;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}
	
	
	public void init() {
		
	}
	
	/**
	 * Blocks the caller, checking once a minute, until the file exists, then reads it in one pass.
	 * An interrupt during the wait is logged, the interrupt status is restored and the method returns
	 * without loading, so a later call waits again.
	 */
	public void initV2(){
		
		File file = new File(this.fileName);
		
		while(true){
			
			logger.info("File : " + this.fileName + " does not exists, will wait for a minute and check again ...");
			
			if(!file.exists()){
			
				try {
					
					Thread.sleep(60*1000);
				
				} catch (InterruptedException e) {
				
					logger.error("Error Occurred : "+e);
					Thread.currentThread().interrupt();
					return;
				}
				continue;
			}
			
			FI_PriceData fi_priceData = null;
			this.declaredFields = FI_PriceData.class.getDeclaredFields();
			BufferedReader bufferedReader = null;
			String currentLine;
		
			try {
				bufferedReader = new BufferedReader(new FileReader(fileName)); 
				while ((currentLine = bufferedReader.readLine()) != null) {
					String[] fields = currentLine.split(",");
					fi_priceData = new FI_PriceData();
					// Stops one short of the declared field count because a non-static inner class
					// also declares a synthetic reference to its enclosing instance. A line with
					// fewer columns than this leaves the missing fields unset.
					for(int i=0; i<declaredFields.length-1 && i<fields.length; i++){
						// Blank or whitespace-only columns are skipped, so the field keeps its
						// default: null for strings, 0 for the long.
						if(fields[i] == null || fields[i].replaceAll("\\s","").trim().length() == 0)
							continue;
						// header must hold an entry for every index reached; a missing one throws
						// here, the outer catch logs it and the remaining lines are not read.
						if(!header.get(i).equalsIgnoreCase(declaredFields[i].getName())){
							logger.info("Not able to map field with header!");
						}else{
							if (declaredFields[i].getType() == String.class) {
								// Percent signs are removed before trimming, so a value of 1.5% is
								// stored as 1.5.
								String strLong= fields[i].replaceAll("%", "");
								declaredFields[i].set(fi_priceData,strLong.trim());
							}else{
								try{
									String strLong= fields[i].replaceAll("\\s","");
									strLong= strLong.replaceAll("%", "");
									// Non-string fields are set only when the value holds a slash;
									// it is then parsed day/month/two-digit-year in the default
									// time zone and stored as epoch millis, and a parse failure is
									// logged with the field left at 0.
									if(strLong.contains("/")){
										SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
										declaredFields[i].set(fi_priceData,sdf.parse(fields[i].trim()).getTime());
									}
								}catch (Exception e) {
									logger.error("Error Occurred : "+e);
								} 
							}
						}
					}
					this.priceDataHashMap.put(fields[0],fi_priceData);
				}
			} catch (Exception e) {
				logger.error("Error Occurred : "+e);
			}finally {
				try {
					if (bufferedReader != null)
						bufferedReader.close();
				} catch (IOException ex) {
					logger.error("Error Occurred : "+ex);
				}
			}
			break;// come out from while loop
		}
		this.initFlag = false;
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception {
		Optional<DataEvent> res = processEvent(payload);
		if (res.isPresent()) {
			return listener.process(res.get());
		} else {
			return false;
		}
		
	}

	public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
		if(initFlag){
			initV2();
		}
		// The identifier is read under the upper-cased configured name; an event without it is
		// passed on unchanged.
		Object securityObject = payload.getData().get(this.isinFieldName.toUpperCase());
		String securityID = "";
		if(securityObject==null){
			return Optional.of(payload);
		}else{
			securityID = payload.getData().get(this.isinFieldName.toUpperCase()).toString();
		}
		FI_PriceData fi_priceData = priceDataHashMap.get(securityID);
		if(fi_priceData != null){
			// Copies each field, unset ones as null or 0, under its upper-cased name, so
			// EvaluatedMid becomes EVALUATEDMID.
			for (int i = 0; i < declaredFields.length - 1; i++){
				Field f = fi_priceData.getClass().getDeclaredField(declaredFields[i].getName());
				payload.setDataField(declaredFields[i].getName().toUpperCase(), f.get(fi_priceData));
			}
		}else{
			logger.warn("No price enrichment will happen for ISIN : " + securityID + " as it is not found in file " + fileName);
		}
		
		return Optional.of(payload);
	}
	
	/**
	 * Field order must follow the file's column order, since each column is matched to the field
	 * at the same reflected index.
	 */
	class FI_PriceData {
		String ISIN;
		String SEDOL;
		String IssuerCode;
		String Status;
		String CompanyName;
		String SecurityDescription;
		String CountryofIncorporation;
		String Exchange;
		String EvaluatedBid;
		String EvaluatedMid;
		String EvaluatedAsk;
		long PriceChangeDate;
		String NominalValueCurrency;
		
	}

	
}
