/*
 * Builds exchange symbols for ICE contracts by filling a MessageFormat pattern, given at
 * construction, with a root symbol, a one-letter maturity month code, a date carrying the maturity
 * year, and a scaled strike price. The month letter comes from one of three static maps, for
 * futures, put options and call options. Each map is keyed by exchange code and holds a
 * twelve-character string indexed by zero-based month. The static block fills the maps once, and
 * each instance only reads them, so instances differ only in pattern and strike multiplier.
 */
package com.elratix.integration.transform;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Create symbols for the ICE exchange.
 * 
 *
 */
public class TTICESymbolFactory implements IDCSymbolFactory {

	/**
	 * Compiled once from the constructor's pattern and reused on every createSymbol call. Argument
	 * {0} is the root symbol, {1} the month letter, {2} the year date and {3} the strike.
	 */
	private final MessageFormat symbolMessageFormat;
	private final double strikePriceMultiplier;

	public static final String FUT_TOKEN="FUT";
	public static final String OPT_TOKEN="OPT";
	public static final String PUT_TOKEN="PUT";
	public static final String CALL_TOKEN="CALL";
	public static final String EXCHANGE_ICE_US="ICE_US";
	public static final String EXCHANGE_ICE_OTC="ICE_OTC";
	public static final String EXCHANGE_ICE_CANADA="ICE_CAN";
	public static final String EXCHANGE_ICE_EUROPE="ICE_EUR";


	public static final String MM_ICE_US_CANADA_OTC_FUTURE = "FGHJKMNQUVXZ";
	public static final String MM_ICE_US_CANADA_OTC_OPTION_CALL = "ABCDEFGHIJKL";
	public static final String MM_ICE_US_CANADA_OTC_OPTION_PUT = "MNOPQRSTUVWX";

	public static final String MM_ICE_EUR_FUTURE = "FGHJKMNQUVXZ";
	public static final String MM_ICE_EUR_OPTION_CALL = "FGHJKMNQUVXZ";
	public static final String MM_ICE_EUR_OPTION_PUT = "ABCDEILOPRST";


	/**
	 * Values are twelve-letter strings where the character at a zero-based month index is that
	 * month's code, for example index 2 of the futures string gives 'H'.
	 */
	public final static  HashMap<String, String> FUTURES_EXCHANGE_MATURITY_MONTH_MAP = new HashMap<String, String>();
	public final static  HashMap<String, String> OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP = new HashMap<String, String>();
	public final static  HashMap<String, String> OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP = new HashMap<String, String>();

	
	static  {
		FUTURES_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_US, MM_ICE_US_CANADA_OTC_FUTURE);
		FUTURES_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_CANADA, MM_ICE_US_CANADA_OTC_FUTURE);
		FUTURES_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_OTC, MM_ICE_US_CANADA_OTC_FUTURE);
		FUTURES_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_EUROPE, MM_ICE_EUR_FUTURE);
		
		OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_US, MM_ICE_US_CANADA_OTC_OPTION_PUT);
		OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_CANADA, MM_ICE_US_CANADA_OTC_OPTION_PUT);
		OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_OTC, MM_ICE_US_CANADA_OTC_OPTION_PUT);
		OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_EUROPE, MM_ICE_EUR_OPTION_PUT);
		
		OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_US, MM_ICE_US_CANADA_OTC_OPTION_CALL);
		OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_CANADA, MM_ICE_US_CANADA_OTC_OPTION_CALL);
		OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_OTC, MM_ICE_US_CANADA_OTC_OPTION_CALL);		
		OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP.put(EXCHANGE_ICE_EUROPE, MM_ICE_EUR_OPTION_CALL);
	}
	/**
	 * @param symbolFormat
	 */
	public TTICESymbolFactory(String symbolFormat) {
		this.symbolMessageFormat = new MessageFormat(symbolFormat);
		this.strikePriceMultiplier = 1;
	}
	
	/**
	 * 
	 * @param symbolFormat
	 * @param strikePriceMultiplier Gets multiplied with the strike price.
	 */
	public TTICESymbolFactory(String symbolFormat, double strikePriceMultiplier) {
		this.symbolMessageFormat = new MessageFormat(symbolFormat);
		this.strikePriceMultiplier = strikePriceMultiplier;
		
	}
	
	@Override
	public String createSymbol(String rootSymbol, String exchange, String assetClass, boolean isPut, int maturityMonth, int maturityYear, double strikePrice) {

		// The one-argument constructor leaves the multiplier at 1. With a multiplier of 0.01, a
		// strike of 2500 becomes 25.0 before formatting.
		strikePrice = strikePrice * strikePriceMultiplier;

		String maturityMonthStr = getMaturityMonth(maturityMonth, exchange, assetClass, isPut);
		
		// Only the year is replaced, so the other calendar fields keep the current date and time.
		// Patterns should rely on the year part of {2}.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, maturityYear);
		Date maturityYearDate = calendar.getTime();
		
		Object[] args = { rootSymbol, maturityMonthStr, maturityYearDate, new Double(strikePrice)};
		// Bracketed two-digit groups such as [[05]] are reduced to their last digit, e.g. 5
		return symbolMessageFormat.format(args).replaceAll("\\[\\[[0-9]([0-9])\\]\\]", "$1");
	}

	private String getMaturityMonth(int month, String exchange, String assetClass, boolean isPut)
	{
		// Months are zero-based, matching Calendar, so 12 or -1 fails before any lookup.
		if(month > 11 || month < 0) {
			throw new RuntimeException("Month should be between 0 and 11!: " + month);
		}
		
		String maturityMonthString = null;
		if(FUT_TOKEN.equals(assetClass)) {
			maturityMonthString = FUTURES_EXCHANGE_MATURITY_MONTH_MAP.get(exchange);
		}
		else if (OPT_TOKEN.equals(assetClass)) {
			// The same month index maps to different letters for puts and calls. For ICE_EUR,
			// index 2 gives 'H' for a call but 'C' for a put.
			if(isPut) {
				maturityMonthString = OPTIONS_PUT_EXCHANGE_MATURITY_MONTH_MAP.get(exchange);
			}
			else {
				maturityMonthString = OPTIONS_CALL_EXCHANGE_MATURITY_MONTH_MAP.get(exchange);
			}
		}
		
		// The string is null when the exchange is not one of the four keys or the asset class is
		// neither FUT nor OPT. Both cases end in the exception below.
		if(maturityMonthString != null) {
			return String.valueOf(maturityMonthString.charAt(month));
		}
		else {
			throw new RuntimeException("Unknown exchange or assetclass!: " + exchange + " : " + assetClass);
		}
	}
}
