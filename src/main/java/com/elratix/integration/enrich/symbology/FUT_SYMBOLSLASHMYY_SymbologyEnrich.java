/*
 * Builds a futures symbol of the form root, backslash, month letter and two-digit year from a
 * symbol field and a date field of a data event. Before coding, the trimmed root may be swapped
 * for a replacement taken from an optional map set through setCustomSymbolMap. The field-name
 * setters must be called before process. Process checks both inputs, slices the date text at fixed
 * positions and writes the output field. If anything fails, it records a message in the
 * LAST_EXCEPTION header and returns false.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.Collections;
import java.util.Map;

public class FUT_SYMBOLSLASHMYY_SymbologyEnrich implements DataEventFilter {

	private String inputSymbolFieldName;
	private String inputMonthYearDateFieldName;
	private String outputSymbolFieldName;
	/**
	 * The map starts empty, so every lookup returns null and the root passes through unchanged
	 * until a map is configured.
	 */
	private Map<String, String> customSymbolMap = Collections.emptyMap();

	public void setInputSymbolFieldName(String inputSymbolFieldName) {
		this.inputSymbolFieldName = inputSymbolFieldName;
	}

	public void setInputMonthYearDateFieldName(String inputMonthYearDateFieldName) {
		this.inputMonthYearDateFieldName = inputMonthYearDateFieldName;
	}

	public void setOutputSymbolFieldName(String outputSymbolFieldName) {
		this.outputSymbolFieldName = outputSymbolFieldName;
	}

	@Override
	public boolean process(DataEvent data) throws Exception {
		Object hsbcSymbol = data.getDataField(inputSymbolFieldName);

		if (hsbcSymbol == null) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Field " + inputSymbolFieldName + " does not contain any data");
			return false;
		}

		Object hsbcDate = data.getDataField(inputMonthYearDateFieldName);

		if (hsbcDate == null) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Field " + inputMonthYearDateFieldName + " does not contain any data");
			return false;
		}

		String inputSymbol = hsbcSymbol.toString();

		// Whitespace-only values pass the null check above but are rejected here.
		if (inputSymbol.trim().length() == 0) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Field " + inputSymbolFieldName + " is blank");
			return false;
		}

		String inputDate = hsbcDate.toString();

		if (inputDate.trim().length() == 0) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Field " + inputMonthYearDateFieldName + " is blank");
			return false;
		}

		try {
			String symbol = hsbcSymbol.toString().trim();
			
			// The lookup key is the trimmed symbol. A value that is found replaces the root as
			// given, without trimming.
			String customSymbol = customSymbolMap.get(symbol);
			
			if (customSymbol != null) {
				symbol = customSymbol;
			}

			// Find the maturity month
			int maturityMonth = Integer.valueOf(hsbcDate.toString().substring(4, 6));

			// Convert year to two digits
			String yearCode = hsbcDate.toString().substring(2, 4);

			// Now add month code
			String monthCode = null;

			// The date text 202411 gives month 11, which maps to X, and characters 2-3 give 24, so
			// root ABC becomes ABC\X24. With a map entry from ABC to XYZ, it becomes XYZ\X24
			// instead.
			switch (maturityMonth) {
			case 1:
				monthCode = "F";
				break;
			case 2:
				monthCode = "G";
				break;
			case 3:
				monthCode = "H";
				break;
			case 4:
				monthCode = "J";
				break;
			case 5:
				monthCode = "K";
				break;
			case 6:
				monthCode = "M";
				break;
			case 7:
				monthCode = "N";
				break;
			case 8:
				monthCode = "Q";
				break;
			case 9:
				monthCode = "U";
				break;
			case 10:
				monthCode = "V";
				break;
			case 11:
				monthCode = "X";
				break;
			case 12:
				monthCode = "Z";
				break;
			// Parsed months outside 1 to 12 are rejected here. Date text that is too short or
			// non-numeric throws earlier and is reported by the catch.
			default:
				data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Value " + maturityMonth + " is not a valid month number (1 - 12)");
				return false;
			}

			// The Java literal "\\" adds a single backslash character.
			data.setDataField(outputSymbolFieldName, symbol + "\\" + monthCode + yearCode);
			return true;
		} catch (Exception ex) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLSLASHMYY_SymbologyEnrich Fields " + inputSymbolFieldName + "," + inputMonthYearDateFieldName + " could not be transformed into a symbol because " + ex.getMessage());
			return false;
		}
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
	}

	/**
	 * This replaces the empty default map. Process reads it only by key, using the trimmed input
	 * symbol.
	 */
	public void setCustomSymbolMap(Map customSymbolMap) {
		this.customSymbolMap = customSymbolMap;
	}
}
