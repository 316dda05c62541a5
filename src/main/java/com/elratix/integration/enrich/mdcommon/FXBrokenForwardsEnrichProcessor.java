/*
 * Sets the SYMBOL field of FX events and forwards them; events of any other security type pass
 * through unchanged. processEvent needs CURRENCY1, CURRENCY2 and STANDARDPREFIX. It also needs
 * either DAYSTOMATURITY or both configured date fields, from which it derives the day count. The
 * day count is looked up in standardTenorCodeMap to choose the symbol suffix. Any rejected event
 * goes to failurelogger and yields an empty Optional, so process returns false without calling
 * listener. The listener, failurelogger and tenor map are dereferenced on the paths that use them,
 * so the setters must run before events arrive.
 */
package com.elratix.integration.enrich.mdcommon;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transport.TransactionLogger;
import com.elratix.util.DateUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Forms the SYMBOL of an FX Swap / FX Forward contract.
 * 
 * Events whose SECURITYTYPE is not "FX" are passed on unchanged.
 *
 */
public class FXBrokenForwardsEnrichProcessor implements DataEventProcessor,Serializable {
	
	
	private DataEventProcessor listener;
	DataEventProcessor failurelogger;
	/**
	 * Format name passed to DateUtils.dataFieldToDate when parsing the trade timestamp value.
	 */
	private String tradeDateTimeDateFormat = "MILLISECOND";
	private String maturityDateDateFormat = "MILLISECOND";
	private String tradeTimeStampField = "TRADEDATETIME";
	private String maturityDateField = "MATURITYDATE";
	private static final String fXValue = "FX";
	private static final String securityTypeField = "SECURITYTYPE";
	/**
	 * Keys are day counts in string form, for example 7 is looked up as "7"; values are the tenor
	 * codes appended to the symbol.
	 */
	protected Map<String,String> standardTenorCodeMap;
	private static final Logger logger = LogManager.getLogger(FXBrokenForwardsEnrichProcessor.class);
		
	/**
	 * Returns the listener's result for accepted events, and false when processEvent rejected the
	 * event.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception {
		Optional<DataEvent> res = processEvent(payload);
		if(res.isPresent()) {
		return listener.process(res.get());
		}
		return false;
	}

	public Optional<DataEvent> processEvent(DataEvent payload) throws Exception
	{
		
			// Only an exact, case-sensitive "FX" value reaches the symbol logic; anything else is
			// returned unchanged.
			if(!((payload.getDataField(securityTypeField)).equals(fXValue))) 
			{
				return Optional.of(payload);
			}
			
			
				logger.info("processing FX DataEvent");
				Object symbol = payload.getDataField("SYMBOL");
				Object daysToMaturity = payload.getDataField("DAYSTOMATURITY");
				Object maturityDate  = payload.getDataField(maturityDateField);
				Object transactionDate  = payload.getDataField(tradeTimeStampField);
				Object standardPrefix = payload.getDataField("STANDARDPREFIX");				
				Object currency1 = payload.getDataField("CURRENCY1");
				Object currency2 = payload.getDataField("CURRENCY2");
				String currencyPair = null;
				String standardTenorCode =null;
				if((currency1==null)||(currency2==null)) {
					logger.error("CURRENCY1/CURRENCY2 not SET in dataEvent payload");
					failurelogger.process(payload);
					return Optional.empty();
				}
				else {
				// The pair is the plain concatenation, so "EUR" and "USD" give "EURUSD".
				currencyPair = currency1.toString().concat(currency2.toString());
				}
				
				// A DAYSTOMATURITY value in the payload takes precedence, and the two dates are
				// needed only when it is absent.
				if (daysToMaturity == null) {
					if((transactionDate == null) ||(maturityDate==null) ) {
						logger.error("TRADETIMESTAMP/MATURITYDATE not SET in dataEvent payload");
						failurelogger.process(payload);
						return Optional.empty();
					}
					// Math.abs makes the count independent of which date is earlier.
					daysToMaturity = Math.abs(DateUtils.dateDiff(DateUtils.dataFieldToDate(maturityDate, maturityDateDateFormat),DateUtils.dataFieldToDate(transactionDate,tradeDateTimeDateFormat)));
						
					}
					// A null result means no standard tenor is configured for this count, and the
					// symbol then falls back to the raw day count.
					standardTenorCode = this.standardTenorCodeMap.get(daysToMaturity.toString());
					logger.info("Standard Tenor Code for DaysToMaturity duration : " + daysToMaturity +" is : "+ standardTenorCode);
					
					if(standardPrefix != null) {
						if(standardTenorCode == null) {
							// With prefix "FWD", pair "EURUSD" and 45 days with no mapped code,
							// the symbol becomes "FWDEURUSD45D".
							symbol = standardPrefix.toString()+currencyPair+daysToMaturity+"D";
							payload.setDataField("SYMBOL", symbol);
						}
						else {
							// With prefix "FWD", pair "EURUSD" and a mapped code "1W", the symbol
							// becomes "FWDEURUSD1W".
							symbol = standardPrefix.toString()+currencyPair+standardTenorCode;
							payload.setDataField("SYMBOL", symbol);
						}
						logger.info("FX SYMBOL formed is : "+ symbol.toString());
					}
					else {
						// A missing prefix rejects the event even after the tenor lookup, and
						// SYMBOL is left untouched.
						logger.error("Please provide STANDARDPREFIX field in Data Event Object");
						failurelogger.process(payload);
						return Optional.empty();
					}
					
				
				
			
			return Optional.of(payload);
	
	}
	
	
	/**
	 * Parses the string as base 36, keeps the low 32 bits via intValue, and negates any positive
	 * result, so the return value is never positive. For example, "A" gives 10, which is returned
	 * as -10, while "-A" gives -10, which is returned as it is. Null or unparsable input is logged
	 * and yields 0.
	 */
	public static int toBase10FromBase36(String str) {
	        int number ;
			try{
	            number = new BigInteger(str, 36).intValue();
	        } catch(NumberFormatException |NullPointerException ex ){logger.error(ex.getMessage());return 0;}
	        if(number>0){
	        	return -1*number;
	        
	        }
	        else {
	            return number;
	        }
	    }

	
	public void setTradeDateTimeDateFormat(String tradeDateTimeDateFormat) {
		this.tradeDateTimeDateFormat = tradeDateTimeDateFormat;
		
	}

	public void setMaturityDateDateFormat(String maturityDateDateFormat) {
	this.maturityDateDateFormat = maturityDateDateFormat;
	}

		
	public void setFailurelogger(TransactionLogger failurelogger) {
		this.failurelogger = failurelogger;
	}
	
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	public void setStandardTenorCodeMap(Map<String,String> listenerMap) {
		this.standardTenorCodeMap = listenerMap;
	}
	
	public void setTradeTimeStampField(String tradeTimeStampField) {
		this.tradeTimeStampField = tradeTimeStampField;
	}

	public void setMaturityDateField(String maturityDateField) {
		this.maturityDateField = maturityDateField;
	}
	

}
