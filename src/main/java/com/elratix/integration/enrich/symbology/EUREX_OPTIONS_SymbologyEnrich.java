/*
 * Builds an option symbol for a data event from four data fields: symbol, maturity month-year,
 * put-or-call flag and strike price. The input field names default to the DataFields enum names
 * and can be changed by setters; the output field name has no default and stays null until
 * setOutputSymbolFieldName is called. process checks each field for presence, then for blankness,
 * and on the first failure records a reason in the LAST_EXCEPTION header and returns false.
 * Otherwise it writes the trimmed symbol, a backslash, a month letter chosen by the put-or-call
 * flag, a one-digit year and the strike with two decimals.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.text.DecimalFormat;

public class EUREX_OPTIONS_SymbologyEnrich implements DataEventFilter {

	private String inputSymbolFieldName;
	private String inputMonthYearDateFieldName;
	private String outputSymbolFieldName;
	private String putOrCallFieldName;
	private String strikePriceFieldName;

	/**
	 * Formats the strike with exactly two decimals and an optional integer part: 105.5 becomes
	 * "105.50", and 0.5 becomes ".50".
	 */
	DecimalFormat df = new DecimalFormat("#.00");


	public EUREX_OPTIONS_SymbologyEnrich() {

		inputSymbolFieldName = DataFields.SYMBOL.name();
		inputMonthYearDateFieldName = DataFields.MATURITYMONTHYEAR.name();
		putOrCallFieldName = DataFields.PUTORCALL.name();
		strikePriceFieldName = DataFields.STRIKEPRICE.name();

	}


	public void setInputSymbolFieldName(String inputSymbolFieldName) {
		this.inputSymbolFieldName = inputSymbolFieldName;
	}

	public void setInputMonthYearDateFieldName(String inputMonthYearDateFieldName) {
		this.inputMonthYearDateFieldName = inputMonthYearDateFieldName;
	}

	public void setOutputSymbolFieldName(String outputSymbolFieldName) {
		this.outputSymbolFieldName = outputSymbolFieldName;
	}

	public boolean process(DataEvent data) throws Exception {

		Object origSymbol = data.getDataField(inputSymbolFieldName);
		if (origSymbol == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + inputSymbolFieldName
					+ " does not contain any data doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}

		Object origMonthYear = data.getDataField(inputMonthYearDateFieldName);
		if (origMonthYear == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + inputMonthYearDateFieldName
					+ " does not contain any data doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}

		Object origPutOrCall = data.getDataField(putOrCallFieldName);
		if (origPutOrCall == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + putOrCallFieldName
					+ " does not contain any data doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}


		Object origStrikePrice = data.getDataField(strikePriceFieldName);
		if (origStrikePrice == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + strikePriceFieldName
					+ " does not contain any data doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}

		// Blankness is checked only after all four presence checks pass, so a missing later field
		// is reported ahead of a blank earlier one.
		String inputSymbol = origSymbol.toString();
		if (inputSymbol.trim().length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + inputSymbol + " is blank doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}

		String inputDate = origMonthYear.toString();
		if (inputDate.trim().length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + origMonthYear + " is blank doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}

		// The flag is trimmed here, so the "1" and "0" comparisons below accept values with
		// surrounding spaces.
		String inputPutOrCall = origPutOrCall.toString().trim();
		if (inputPutOrCall.length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + origPutOrCall + " is blank doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}


		String inputStrikePrice = origStrikePrice.toString();
		if (inputStrikePrice.trim().length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Field " + inputStrikePrice + " is blank doing EUREX_OPTIONS_Symbology_Enrich");
			return false;
		}


		try {
			String symbol = (origSymbol.toString()).trim();
			// The month-year text is read by position without trimming: characters 4-5 give the
			// month and character 3 the year digit, so "202403" yields month 3 and year code "4".
			// Text shorter than six characters or a non-numeric month throws, and the catch below
			// reports it.
			int maturityMonth = Integer.valueOf(origMonthYear.toString().substring(4, 6));
			String yearCode = origMonthYear.toString().substring(3, 4);

			String monthCode = null;
			// Flag "1" maps months 1-12 to A-L and flag "0" maps them to M-X, so March gives "C"
			// or "O"; any other flag is rejected.
			if ("1".equals(inputPutOrCall)){
				switch (maturityMonth) {
					case 1:
						monthCode = "A";
						break;
					case 2:
						monthCode = "B";
						break;
					case 3:
						monthCode = "C";
						break;
					case 4:
						monthCode = "D";
						break;
					case 5:
						monthCode = "E";
						break;
					case 6:
						monthCode = "F";
						break;
					case 7:
						monthCode = "G";
						break;
					case 8:
						monthCode = "H";
						break;
					case 9:
						monthCode = "I";
						break;
					case 10:
						monthCode = "J";
						break;
					case 11:
						monthCode = "K";
						break;
					case 12:
						monthCode = "L";
						break;
					default:
						data.setHeaderField(HeaderFields.LAST_EXCEPTION,
								"Value " + maturityMonth + " is not a valid month number (1 - 12) doing EUREX_OPTIONS_Symbology_Enrich");
						return false;
				}
			} else if ("0".equals(inputPutOrCall)){
				switch (maturityMonth) {
					case 1:
						monthCode = "M";
						break;
					case 2:
						monthCode = "N";
						break;
					case 3:
						monthCode = "O";
						break;
					case 4:
						monthCode = "P";
						break;
					case 5:
						monthCode = "Q";
						break;
					case 6:
						monthCode = "R";
						break;
					case 7:
						monthCode = "S";
						break;
					case 8:
						monthCode = "T";
						break;
					case 9:
						monthCode = "U";
						break;
					case 10:
						monthCode = "V";
						break;
					case 11:
						monthCode = "W";
						break;
					case 12:
						monthCode = "X";
						break;
					default:
						data.setHeaderField(HeaderFields.LAST_EXCEPTION,
								"Value " + maturityMonth + " is not a valid month number (1 - 12) doing EUREX_OPTIONS_Symbology_Enrich");
						return false;
				}
			} else {
				data.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"Value " + inputPutOrCall + " is not a valid put or call value.");
				return false;
			}

			// The strike is trimmed and parsed as a double; unparseable text throws
			// NumberFormatException, which the catch reports.
			String formattedStrike = df.format(Double.parseDouble(inputStrikePrice.trim()));

			// Example: symbol "XYZ", month-year "202403", flag "0" and strike "18000" give
			// XYZ\O418000.00; the Java literal is a single backslash.
			data.setDataField(outputSymbolFieldName,
				symbol + "\\"
						+ monthCode + yearCode + formattedStrike);

			return true;
		} catch (Exception ex) {
			// The message names only the symbol and month-year fields, whichever step threw.
			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"Fields " + inputSymbolFieldName + "," + inputMonthYearDateFieldName
							+ " could not be transformed into a symbol because " + ex.getMessage());
			return false;
		}

	}


	/**
	 * Required by DataEventFilter; this enrichment does not depend on the business day.
	 */
	public void setBusinessDay(String market, String IsoDate) {
		//Do nothing we don't use this here
	}


	public void setPutOrCallFieldName(String putOrCallFieldName) {
		this.putOrCallFieldName = putOrCallFieldName;
	}


	public void setStrikePriceFieldName(String strikePriceFieldName) {
		this.strikePriceFieldName = strikePriceFieldName;
	}
}
