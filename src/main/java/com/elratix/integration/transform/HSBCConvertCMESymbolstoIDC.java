/*
 * Converts a futures client symbol in an event's data map into an output symbol made of a root,
 * one backslash, a month letter and a two-digit year, and stores the derived yyyyMM maturity in
 * MATURITYMONTHYEAR. Start, end and non-business-day control events are acknowledged. Data events
 * are validated, given a maturity, written to idcSymbolOutputFeild and forwarded to listener, and
 * rejected events go to failurelogger instead. init must run before any data event, because it
 * builds the month table, the timestamp formatter and the fallback reference year and month. Those
 * reference fields are shared across events and are overwritten whenever an event carries a
 * timestamp.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HSBCConvertCMESymbolstoIDC implements DataEventProcessor {
	private DataEventProcessor failurelogger;
	private DataEventProcessor listener;
	private String clientSymbolFeild;
	private String idcSymbolOutputFeild = "SYMBOL";
	private String referenceTimestampFeild = "TIMESTAMP";
	private DateTimeFormatter refrenceDateTimeStampFormatter;
	/**
	 * Only init reads this, so a new format must be set before init runs.
	 */
	private String refrenceTimestampFormat = "yyyyMMdd HH:mm:ss.SSSS";
	private Map<String, String> monthCodeMap;
	private Integer baseYear = Integer.valueOf(2010);
	/**
	 * Fallback reference year and 0-based month are taken from the clock in init and then replaced
	 * by each event timestamp that gets parsed.
	 */
	private Integer refrenceYear;
	private Integer referenceMonth;
	SimpleDateFormat maturityMonthYearFormat = new SimpleDateFormat("yyyyMM");

	public String getRefrenceTimestampFormat() {
		return refrenceTimestampFormat;
	}

	public void setRefrenceTimestampFormat(String refrenceTimestampFormat) {
		this.refrenceTimestampFormat = refrenceTimestampFormat;
	}

	public String getReferenceTimestampFeild() {
		return referenceTimestampFeild;
	}

	public void setReferenceTimestampFeild(String referenceTimestampFeild) {
		this.referenceTimestampFeild = referenceTimestampFeild;
	}

	Logger logger = LogManager.getLogger(HSBCConvertCMESymbolstoIDC.class);

	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}

	public DataEventProcessor getFailurelogger() {
		return failurelogger;
	}

	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	public DataEventProcessor getListener() {
		return listener;
	}

	public void setClientSymbolFeild(String clientSymbolFeild) {
		this.clientSymbolFeild = clientSymbolFeild;
	}

	public String getClientSymbolFeild() {
		return clientSymbolFeild;
	}

	public void setIDCSymbolOutputFeild(String IDCSymbolOutputFeild) {
		this.idcSymbolOutputFeild = IDCSymbolOutputFeild;
	}

	public String getIDCSymbolOutputFeild() {
		return idcSymbolOutputFeild;
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {

		EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
		switch (thisEvent) {

		case CONTROL_EVENT:
			ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			switch (ce) {
			// NOT_A_BUSINESS_DAY falls through to the same return as START_OF_DAY and END_OF_DAY,
			// so these events are acknowledged but never forwarded to listener.
			case NOT_A_BUSINESS_DAY:

			case START_OF_DAY:
			case END_OF_DAY:
				return true;
			default:
				throw new IllegalArgumentException("Cannot process a control event of type " + ce);
			}
		case DATA_EVENT:
			return processDataEvent(payload);
		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
		}

	}

	private boolean processDataEvent(DataEvent payload) {
		// A missing symbol goes to failurelogger, and the event is not forwarded.
		String inputSymbol = (String) payload.getData().get(clientSymbolFeild);
		if (inputSymbol == null) {
			fail("Client Symbol in field  " + clientSymbolFeild + " was null ", payload);
			return false;
		}
		int inputLen = inputSymbol.length();
		String assetCode = (String) payload.getData().get(DataFields.SECURITYTYPE.name());
		if (!"FUT".equalsIgnoreCase(assetCode)) {
			fail("This bean should be used only for Futures (FUT) asset class, while the current data event has asserCode  "
					+ (assetCode == null ? " undefined " : assetCode), payload);
			return false;
		}
		// Upper-casing after the case-insensitive check lets a value such as fut find the FUT
		// entry in monthCodeMap.
		assetCode = assetCode.toUpperCase(Locale.ROOT);
		String outputMaturityDate = null;
		String inputMonthCode = null;
		String outputIdcCode = null;
		int offsetYrs;
		// Length picks the layout: under four characters is rejected; four or five characters end
		// in a month letter and a year digit; six characters hold them at positions 2 and 3,
		// followed by two extra characters; longer symbols are forwarded unchanged.
		switch (inputLen) {
		case 0:
		case 1:
		case 2:
		case 3:
			fail("Client Symbol" + inputSymbol + "  in field  " + clientSymbolFeild + " was of wrong length ", payload);
			return false;
		case 4:
		case 5:

			inputMonthCode = String.valueOf(inputSymbol.charAt(inputLen - 2));
			offsetYrs = Character.getNumericValue(inputSymbol.charAt(inputLen - 1));
			if (false == validateMonth(inputMonthCode, assetCode)) {
				fail("Month code in the input code   " + inputSymbol + " was  wrong ", payload);
				return false;

			}
			outputMaturityDate = getOutputMaturityDateAndEnrich(inputMonthCode, offsetYrs, assetCode, payload);

			// Example: ESZ5 gives month Z and offset 5, and with reference year 2024 the maturity
			// is 202512. The output is then ES, one backslash (the literal escapes it), Z and 25.
			outputIdcCode = inputSymbol.substring(0, inputLen - 2) + "\\" + inputMonthCode + outputMaturityDate.substring(2, 4);
			payload.getData().put(idcSymbolOutputFeild, outputIdcCode);
			break;
		case 6:
			inputMonthCode = String.valueOf(inputSymbol.charAt(2));

			offsetYrs = Character.getNumericValue(inputSymbol.charAt(3));
			if (false == validateMonth(inputMonthCode, assetCode)) {
				fail("Month code in the input code   " + inputSymbol + " was  wrong ", payload);
				return false;
			}
			outputMaturityDate = getOutputMaturityDateAndEnrich(inputMonthCode, offsetYrs, assetCode, payload);
			// Example: ESZ5AB gives ES, one backslash, Z, the two year digits and AB; the root
			// here is always the first two characters.
			outputIdcCode = inputSymbol.substring(0, 2) + "\\" + inputMonthCode + outputMaturityDate.substring(2, 4) + inputSymbol.substring(4, 6);
			payload.getData().put(idcSymbolOutputFeild, outputIdcCode);

			break;
		default:
			// Symbols longer than six characters still reach listener below, with no output symbol
			// or maturity added.
			logger.warn("messages of length > 6 not to be enriched they could be covering Spreads");
		}
		// An exception from listener is logged and becomes false instead of propagating out of
		// process.
		try {
			return listener.process(payload);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("error while trying to forward the paylload to listener.");
		}
		return false;
	}

	private String getOutputMaturityDateAndEnrich(String inputMonthCode, int offsetYrs, String assetCode, DataEvent payload) {
		// The letter's index in the code string is the 0-based month that Calendar expects, and
		// validateMonth has already ensured indexOf finds it.
		Integer maturityMonth = Integer.valueOf(monthCodeMap.get(assetCode).indexOf(inputMonthCode));
		Integer maturityYear = baseYear + offsetYrs;
		// Maturity is baseYear plus the digit, and one earlier than the reference year and month
		// moves forward ten years. Offset 5 gives 2015, which against a 2024 reference becomes
		// 2025. Month index 0 in 2015 against reference month 3 of 2015 also becomes 2025, while
		// the reference month itself counts as current.
		if ((maturityYear.intValue() < getRefrenceYear(payload))
				|| (maturityYear.intValue() == getRefrenceYear(payload) && maturityMonth.intValue() < getReferenceMonth(payload).intValue())) {
			maturityYear = maturityYear + 10;
		}
		Calendar calMaturityDate = Calendar.getInstance();
		// Day 1 keeps a current day such as the 31st from spilling a shorter month into the next one.
		calMaturityDate.set(Calendar.DAY_OF_MONTH, 1);
		calMaturityDate.set(Calendar.MONTH, maturityMonth.intValue());
		calMaturityDate.set(Calendar.YEAR, maturityYear.intValue());
		String outputMaturityDate = maturityMonthYearFormat.format(new Date(calMaturityDate.getTimeInMillis()));
		payload.getData().put(DataFields.MATURITYMONTHYEAR.name(), outputMaturityDate);
		return outputMaturityDate;
	}

	private boolean validateMonth(String inputMonthCode, String assetCode) {
		// For a one-letter string, contains is true only for a letter in the code table.
		return monthCodeMap.get(assetCode).contains(inputMonthCode);

	}

	public void init() {
		monthCodeMap = new HashMap<String, String>();
		monthCodeMap.put("FUT", "FGHJKMNQUVXZ");
		refrenceDateTimeStampFormatter = DateTimeFormat.forPattern(refrenceTimestampFormat);
		Calendar now = Calendar.getInstance();
		refrenceYear = now.get(Calendar.YEAR);
		referenceMonth = now.get(Calendar.MONTH);
	}

	private void fail(String failMessage, DataEvent payload) {
		logger.warn(failMessage + ":" + failMessage);
		// The reason is put in LAST_EXCEPTION before failurelogger sees the payload, and any
		// exception from failurelogger, including a NullPointerException when none is set, is only
		// logged.
		payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failMessage);
		try {
			failurelogger.process(payload);
		} catch (Exception e) {
			logger.warn("Could not save to failure log!");
		}
	}

	public Integer getReferenceMonth(DataEvent payload) {
		// A present timestamp must match refrenceTimestampFormat or parseDateTime throws out of
		// process, and the parsed month replaces the stored fallback for later events.
		String eventTimestamp = (String) payload.getDataField(referenceTimestampFeild);
		if (eventTimestamp != null) {
			DateTime referenceTime = refrenceDateTimeStampFormatter.parseDateTime(eventTimestamp).toDateTime();
			// Joda months are 1-based; month codes and Calendar months are 0-based
			referenceMonth = Integer.valueOf(referenceTime.getMonthOfYear() - 1);
		}
		return referenceMonth;
	}

	private int getRefrenceYear(DataEvent payload) {
		// This parses the same way as getReferenceMonth, and the year it finds replaces the stored
		// fallback for later events without a timestamp.
		String eventTimestamp = (String) payload.getDataField(referenceTimestampFeild);
		if (eventTimestamp != null) {
			DateTime referenceTime = refrenceDateTimeStampFormatter.parseDateTime(eventTimestamp).toDateTime();
			refrenceYear = Integer.valueOf(referenceTime.getYear());
		}
		return refrenceYear.intValue();

	}

}
