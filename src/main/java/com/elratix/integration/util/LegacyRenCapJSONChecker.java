/*
 * Reads an order file and then an execution file and prints the values found in their records to
 * standard output. Each file is split into records at every closing brace, and each record is cut
 * down to the text after the first colon of its comma-separated pieces. main builds an instance,
 * and run sets both paths and then calls each processor's run directly, so all work is on the
 * calling thread and the order file finishes before the execution file starts. Each processor
 * stores its open stream in an outer-instance field, reads and parses it, then closes it.
 */
package com.elratix.integration.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyRenCapJSONChecker {

	private Logger logger = LogManager.getLogger(LegacyRenCapJSONChecker.class);
	private String orderFileName;
	private String executionFileName;
	private int tailMode;
	
	private InputStream orderFileInputStream = null;
	private InputStream executionFileInputStream = null;
	
	/**
	 * A "}" anywhere ends a record, and split drops the brace itself, so a brace nested inside a
	 * record also ends it.
	 */
	private final String NEWLINECHARACTER = "}";
	private final String COMMASEPARATEDCHAR=",";
	private final String COLONSEPARATEDCHAR=":";
	
	public static void main(String[] args) {
		LegacyRenCapJSONChecker legacyRenCapJSONChecker = new LegacyRenCapJSONChecker();
		legacyRenCapJSONChecker.run();
	}

	private void run(){
		this.setExecutionFileName("/tmp/exec.json");
		this.setOrderFileName("/tmp/order.json");
		new OrderDataProcessor().run();
		new ExecutionDataProcessor().run();
	}
	
	/**
	 * Returns null when the name is null or the file cannot be opened (the stack trace is
	 * printed); otherwise an open buffered stream that the caller must close, as the processors do
	 * with closeQuietly.
	 */
	public InputStream readOEDataFromFile(String orderFileName){
		BufferedInputStream bufferedInputStream=null;
		if(orderFileName!=null){
			File orderFile = new File(orderFileName);
			FileInputStream inputStream=null;
			try {
				inputStream = new FileInputStream(orderFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
                return null;
			}
			bufferedInputStream = new BufferedInputStream(inputStream);
		}
		return bufferedInputStream;
	}
	
	/**
	 * Returns null for a null stream, when available() reports zero bytes, or on an IOException,
	 * which is logged. Otherwise it does one read of as many bytes as available() reports, decodes
	 * them with the platform default charset and splits them at "}". A last piece shorter than two
	 * characters becomes null: two records each followed by a newline split into the first record,
	 * a newline plus the second record, and a lone newline that is nulled, so callers must skip
	 * null entries.
	 */
	public String[] readUpdatedDataFromFile(InputStream inputStream ){
		String[] appenededStream = null;  
		if(inputStream!=null){
			try {
				if( inputStream.available()>0){
					byte [] availableByte = new byte[inputStream.available()];
					inputStream.read(availableByte);
					inputStream.mark(availableByte.length);
					inputStream.reset();
					String data = new String(availableByte);
					if(data!=null){
							appenededStream = data.split(NEWLINECHARACTER);
						if(appenededStream[appenededStream.length-1].length()<2){
							appenededStream[appenededStream.length-1]=null;
						}								
					}
				}
	
			} catch (IOException exception) {
				logger.error("Error occured while reading file");
				logger.error(exception.getMessage());
			}
		}
		return appenededStream;
	}
	
	/**
	 * Splits a record at every comma, deletes each piece up to and including its first colon, and
	 * strips all double quotes; a piece with no colon has indexOf -1, so nothing is deleted. For
	 * {"id":"42","qty":5 the result is "42" and "5". Returns null for null input; an exception is
	 * logged and the array is returned as far as it was rewritten.
	 */
	private String[] parseOEData(String newData){
		StringBuilder columnWiseData=null;
		String []rawData = null;
		try{
			if(newData!=null){
				rawData = newData.split(COMMASEPARATEDCHAR);
				if(rawData!=null && rawData.length>0){
					for (int i = 0; i < rawData.length; i++) {
						columnWiseData=  new StringBuilder();
						columnWiseData.append(rawData[i]);
						columnWiseData.delete(0, columnWiseData.indexOf(COLONSEPARATEDCHAR)+1);
						rawData[i]=columnWiseData.toString();
						rawData[i]=rawData[i].replaceAll("\"","");
						columnWiseData=null;
					}
				}
			}
		}catch(Exception exception){
			logger.error("Exception occured while parsing order/execution data");
			logger.error(exception.getMessage());
		}
		
		return rawData;
	}
	
	/**
	 * processOrderData reads orderFileInputStream, so it only sees data after run has opened the
	 * file into that field.
	 */
	private class OrderDataProcessor implements Runnable{

		/**
		 * Skips null and empty records, parses and prints the rest in file order, and returns true
		 * in every case.
		 */
		public boolean processOrderData(){
			// read the latest data from the file
			String listOfOrderData [] = readUpdatedDataFromFile(orderFileInputStream);
			if(listOfOrderData!=null && listOfOrderData.length>0){
				for (int i = 0; i < listOfOrderData.length; i++) {
					if(listOfOrderData[i]!=null && listOfOrderData[i].length()>0){
						new OrderDataParserAndEmitter(listOfOrderData[i]).run();
					}
				}
			}
			return true;
		}


		private class OrderDataParserAndEmitter implements Runnable{
			
			String rawData = null;
			
			public OrderDataParserAndEmitter(String orderData) {
				this.rawData=orderData;
			}
			
			@Override
			public void run() {
				if(rawData!=null){
					String [] parsedData = parseOEData(rawData);
					if(parsedData!=null && parsedData.length>0){
						dumpResults(parsedData);
					}
				}
			}
		}
		
		@Override
		public void run() {
			// A null stream here, from a missing file, makes processOrderData and closeQuietly do
			// nothing.
			orderFileInputStream = readOEDataFromFile(orderFileName);
			processOrderData();
			closeQuietly(orderFileInputStream);
		}
		
	}
	
	/**
	 * Ignores null; a failed close is logged and not rethrown, so the next processor still runs.
	 */
	private void closeQuietly(InputStream stream){
		if(stream!=null){
			try {
				stream.close();
			} catch (IOException exception) {
				logger.error(exception.getMessage());
			}
		}
	}
	
	private void dumpResults(String [] parsedData){
		for (String data : parsedData) {
			System.out.println("Parsed item '"+data+"'");
		}
	}
	
	/**
	 * Same open, process and close sequence as the order side, using executionFileInputStream and
	 * executionFileName.
	 */
	private class ExecutionDataProcessor implements Runnable{

		public boolean processExecutionData(){
			// read the latest data from the file
			String listOfExecutionData [] = readUpdatedDataFromFile(executionFileInputStream);
			if(listOfExecutionData!=null && listOfExecutionData.length>0){
				for (int i = 0; i < listOfExecutionData.length; i++) {
					if(listOfExecutionData[i]!=null && listOfExecutionData[i].length()>0){
						new ExecutionDataParserAndEmitter(listOfExecutionData[i]).run();
					}
				}
			}
			return true;
		}
				@Override
		public void run() {
			executionFileInputStream = readOEDataFromFile(executionFileName);
			processExecutionData();
			closeQuietly(executionFileInputStream);
		}
		
	}
	
	private class ExecutionDataParserAndEmitter implements Runnable{
		
		String rawData = null;
		
		public ExecutionDataParserAndEmitter(String executionData) {
			this.rawData=executionData;
		}
		
		@Override
		public void run() {
			if(rawData!=null){
				String [] parsedData = parseOEData(rawData);
				if(parsedData!=null && parsedData.length>0){
					dumpResults(parsedData);
				}
			}
		}
	}

	public String getOrderFileName() {
		return orderFileName;
	}

	public void setOrderFileName(String orderFileName) {
		this.orderFileName = orderFileName;
	}

	public String getExecutionFileName() {
		return executionFileName;
	}

	public void setExecutionFileName(String executionFileName) {
		this.executionFileName = executionFileName;
	}

	public int getTailMode() {
		return tailMode;
	}

	public void setTailMode(int tailMode) {
		this.tailMode = tailMode;
	}
}
