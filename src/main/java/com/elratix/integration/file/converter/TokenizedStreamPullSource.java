/*
 * Turns delimited text lines into DataEvents, one line per getNextData call. setInputFieldNames
 * takes "COLUMN=name" entries with spreadsheet-style column letters and builds a position-indexed
 * name array, with __IGNORE__ filling unnamed columns. convertToMap splits a line with CSVParser
 * and assigns tokens by position. Names listed in headerFields go to the event header, and the
 * rest go to the data map. setDataSource must be called before reading and again after end of
 * input, because reaching the end drops the reader.
 */
package com.elratix.integration.file.converter;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.data.OrderedMap;
import com.elratix.redeye.infra.utils.CSVParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pull source that reads lines from a stream, stores each line in the
 * ORIGINATOR_RAW_DATA header field of a {@link DataEvent} and adds data fields
 * to the data object. The data fields are added based on tokenising the line
 * and assuming a pre-defined schema, which is defined programatically via a
 * call to setInputFieldNames().
 * 
 *
 */
public class TokenizedStreamPullSource implements DataEventStreamPullSource, Serializable {
	private static final Logger logger = LogManager.getLogger(TokenizedStreamPullSource.class);
	private BufferedReader buffered;
	
	/**
	 * Counts data lines returned plus a skipped first line; reset by setDataSource and appended to
	 * ORIGINATOR_ID as the line offset.
	 */
	private long lineCounter = 0;
	
	private boolean ignoreFirstLine = false;
	
	private String comment = null;
	
	private boolean omitEmptyFields = false;
	
	protected String delimiterExpression = ",";
	
	protected String[] inputFieldNames;
	protected String[] inputExactFieldNames;
	
	/**
	 * Read inside setInputFieldNames, so it only takes effect if set before that call.
	 */
	private boolean forceUpperCase = true;
	
	private CSVParser parser;
	
	/**
	 * Regular expression that must match a whole token for it to count as empty.
	 */
	private String treatAsNull=null;
	/**
	 * Name given to columns that no schema entry names; their tokens are skipped.
	 */
	private static final String __IGNORE__ ="__IGNORE__";
	
	/**
	 * Compared against the stored field names, so with forceUpperCase these must be upper case
	 * too, and each must name a HeaderFields constant.
	 */
	Set<String> headerFields = new HashSet<>();
	
	public void setHeaderFields(List<String> headerFields) {
		this.headerFields.addAll(headerFields);
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setTreatAsNull(String treatAsNull) {
		this.treatAsNull = treatAsNull;
	}
	
	public void setForceUpperCase(boolean forceUpperCase) {
		this.forceUpperCase = forceUpperCase;
	}
	
	public void setOmitEmptyFields(boolean omitEmptyFields) {
		this.omitEmptyFields = omitEmptyFields;
	}
	
	/**
	 * Also replaces the parser, so the new delimiter applies to the next line.
	 */
	public void setDelimiterExpression(String delimiterExpression) 
	{
	    if(delimiterExpression.length()>1)
	        throw new RuntimeException("TokenizedStreamConverter only supports single character delimiters, not a range or regex");
		this.delimiterExpression = delimiterExpression;
		this.parser = new CSVParser(delimiterExpression.charAt(0));
	}
	
	/**
	 * Sorts the caller's array in place by column number, then walks it while filling gaps. For
	 * {"C=price","A=id"} the order becomes A(1), C(3), and the result is [ID, __IGNORE__, PRICE].
	 * Column 1 matches on the first step; column 3 first adds a placeholder for 2.
	 */
	public void setInputFieldNames(String[] inputFieldNames)
	{
		List<String> strListUpper = new ArrayList<String>();
		List<String> strListExact = new ArrayList<String>();
		Arrays.sort(inputFieldNames, new Comparator<String>() {

			@Override
			public int compare(String firstName, String secondName) {

				int firstNum = getColumnNumber(firstName.split("=")[0]);
				int secondNum = getColumnNumber(secondName.split("=")[0]);

				if(firstNum > secondNum) {
					return 1;
				} else if (firstNum < secondNum) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		int lastColumnNumber = 0;
		for(int i=0;i<inputFieldNames.length; ++i)
		{
			String[] parts = inputFieldNames[i].split("=");
			int fieldNumber = getColumnNumber(parts[0]);

			// fill the gaps between defined columns with placeholders
			while(fieldNumber != lastColumnNumber) {
				if(fieldNumber == ++lastColumnNumber) {
					strListUpper.add(parts[1].toUpperCase());
					strListExact.add(parts[1]);
				} else {
					strListUpper.add(__IGNORE__);
					strListExact.add(__IGNORE__);
				}
			}
		}

		if (forceUpperCase) {
			this.inputFieldNames = strListUpper.toArray(new String[strListUpper.size()]);
		} else {
			this.inputFieldNames = strListExact.toArray(new String[strListExact.size()]);
		}

		// Kept in original case whatever forceUpperCase is.
		this.inputExactFieldNames = strListExact.toArray(new String[strListExact.size()]);
	}
	
	public void setIgnoreFirstLine(boolean ignoreFirstLine) {
		this.ignoreFirstLine = ignoreFirstLine;
	}
	
	/**
	 * Takes a source line of data (ORIGINATOR_RAW_DATA) and populates the fields
	 * of the Data object
	 * @param dataContainer The event to populate
	 * @param line The raw line of csv to parse
	 */
	protected void convertToMap(DataEvent dataContainer, String line) {
		if(line==null)
			return;
		
		if (inputFieldNames == null) 
			throw new RuntimeException("No configuration loaded");
		
	    // Covers the default comma delimiter when setDelimiterExpression was never called.
	    if(parser == null) 
	    	this.parser = new CSVParser(delimiterExpression.charAt(0));
	    
	    List<String> fields = parser.parse(line);
		OrderedMap dataMap = new OrderedMap();
		
		int tokenNumber=0;
		try {
			for (tokenNumber = 0; tokenNumber < inputFieldNames.length; tokenNumber++) 
			{
				if(!inputFieldNames[tokenNumber].equals(__IGNORE__)) {
					// Throws IndexOutOfBoundsException when the line has fewer tokens than the
					// schema; the catch below keeps the fields assigned so far. Tokens beyond the
					// schema are ignored.
					String value = fields.get(tokenNumber);
	
					// A token matching treatAsNull counts as empty, so with omitEmptyFields it is
					// left out.
					if(value!=null && treatAsNull!=null && value.matches(treatAsNull)) {
						value = "";
					}
	
					if(!omitEmptyFields || value.length()>0) {
						if (headerFields.contains(inputFieldNames[tokenNumber])) {
							// HeaderFields.valueOf throws IllegalArgumentException for a name with
							// no matching constant, and nothing here catches it.
							dataContainer.setHeaderField(HeaderFields.valueOf(inputFieldNames[tokenNumber]), fields.get(tokenNumber));
						} else {
							dataMap.put(inputFieldNames[tokenNumber],fields.get(tokenNumber));
						}
					}
				}
			}
		}
		catch (IndexOutOfBoundsException ex)
		{
			logger.error("Input data does not have enough entries - expecting " + inputFieldNames.length
					+ " but there were only " + tokenNumber + ". Please double-check the schema in use is correct", ex);
		}
		// Replaces any data the event already had; after a short line it holds only the leading
		// fields.
		dataContainer.setData(dataMap);
	}
	
	@Override
	public synchronized void setDataSource(InputStreamReader dataSource) {
		buffered = new BufferedReader(dataSource);
		lineCounter = 0;
	}
	
	@Override
	public synchronized boolean getNextData(DataEvent dataContainer)
			throws Exception {
	
		// Also reached after end of input, since the reader is then dropped until setDataSource is
		// called again.
		if (buffered == null) {
			logger.error("No InputStreamReader was provided");
			throw new IOException("No InputStreamReader was provided");
		}
		
		String inputLine = null;
		boolean lineHasData = false;
		
		while(!lineHasData) {
			inputLine = buffered.readLine();
			
			if(inputLine==null) {
				// We've reached the end
				buffered = null;  // setDataSource() will need to be called to re-initialize
				logger.debug("Reached end of input");
				return false;
			}
			
			if(inputLine.trim().length()==0) {
				// empty line, do nothing
				logger.debug("Ignoring empty line");
			}  else if (comment != null && inputLine.trim().startsWith(comment)) {
				logger.debug("Ignoring commented input:'" + inputLine + "'");
			} else if(lineCounter==0 && ignoreFirstLine) {
				logger.debug("Ignoring first non-empty, non comment line of input (should be schema definition only):'" + inputLine + "'");
				lineCounter++;
			} else {
				lineHasData=true;
			}
		}
		
		// Set the Originator Raw AS THE LINE WITHOUT ORIGINAL LINE BREAK
		dataContainer.getHeader().put(HeaderFields.ORIGINATOR_RAW_DATA, inputLine);
		
		// Convert the data
		convertToMap(dataContainer, inputLine);
		
		if(logger.isDebugEnabled())
			logger.debug("Read " + dataContainer.getData().size() + " entries : \n" + dataContainer.getData().toString());
		
		// Expects the caller to have set ORIGINATOR_ID already; for "feed" the lines become
		// "feed:0", "feed:1" and so on.
		String rootOriginatorID = (String)dataContainer.getHeader().get(HeaderFields.ORIGINATOR_ID);
		dataContainer.getHeader().put(HeaderFields.ORIGINATOR_ID, rootOriginatorID + ":" + lineCounter); // add the offset from start of file

		logger.debug("Incrementing the record counter");
		lineCounter++;
		
		return true;
	}
	
	/**
	 * Reads letters as a bijective base-26 number, ignoring case: "A" is 1, "Z" is 26, and "AB" is
	 * 1*26 + 2 = 28.
	 */
	private int getColumnNumber(String columnName) {
		int sum=0;
		int exponent=0;
		for (int i = columnName.length()-1; i >= 0 ; i--)
		{
			sum += (columnName.toUpperCase().charAt(i) - 'A' + 1)* Math.pow(26, exponent);
			exponent++;
		}
		return sum;
	}
	
	/**
	 * Returns the internal array itself, with __IGNORE__ placeholders included.
	 */
	public String[]  getInputFieldsNames()
	{
		return inputFieldNames;
	}
	
	public String getDelimiterExpression() {
		return delimiterExpression;
	}
	
	public Boolean getIgnoreFirstLine() {
		return ignoreFirstLine;
	}
}
