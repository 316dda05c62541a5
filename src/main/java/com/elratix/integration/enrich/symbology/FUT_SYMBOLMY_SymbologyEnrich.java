/*
 * Builds a compact futures symbol from a data event by appending a month letter and the last digit
 * of the year to a root symbol. The three setters name the input symbol field, the input date
 * field and the output field, and they must be called before process. Process checks both inputs,
 * slices the date text at fixed positions and writes the joined code. On any failure it records a
 * message in the LAST_EXCEPTION header and returns false.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class FUT_SYMBOLMY_SymbologyEnrich implements DataEventFilter {

	private String inputSymbolFieldName;
	private String inputMonthYearDateFieldName;
	private String outputSymbolFieldName;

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

		// The symbol is checked before the date, and nulls are checked before blanks, so only the
		// first problem found is reported.
		if (hsbcSymbol == null) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + inputSymbolFieldName + " does not contain any data doing FUT_SYMBOLMY_SymbologyEnrich");
			return false;
		}

		Object hsbcDate = data.getDataField(inputMonthYearDateFieldName);

		if (hsbcDate == null) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + inputMonthYearDateFieldName + " does not contain any data doing FUT_SYMBOLMY_SymbologyEnrich");
			return false;
		}

		String inputSymbol = hsbcSymbol.toString();

		if (inputSymbol.trim().length() == 0) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + inputSymbolFieldName + " is blank doing FUT_SYMBOLMY_SymbologyEnrich");
			return false;
		}

		String inputDate = hsbcDate.toString();

		if (inputDate.trim().length() == 0) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + inputMonthYearDateFieldName + " is blank doing FUT_SYMBOLMY_SymbologyEnrich");
			return false;
		}

		try {
			// Only the symbol is trimmed. The date is sliced as given, so a leading space shifts
			// every position.
			String symbol = hsbcSymbol.toString().trim();

			// Find the maturity month
			int maturityMonth = Integer.valueOf(hsbcDate.toString().substring(4, 6));

			// Convert year to single digit
			String yearCode = hsbcDate.toString().substring(3, 4);

			// Now add month code
			String monthCode = null;

			// For the date text 202403, characters 4-5 give month 3 and character 3 gives year
			// digit 4. Month 3 maps to H, so root ABC becomes ABCH4.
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
			// Parsed months such as 0, 13 or -1 land here. Text shorter than six characters or
			// with a non-numeric month throws instead, and the catch below reports it.
			default:
				data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Value " + maturityMonth + " is not a valid month number (1 - 12) doing FUT_SYMBOLMY_SymbologyEnrich");
				return false;
			}

			data.setDataField(outputSymbolFieldName, symbol + monthCode + yearCode);
			return true;
		} catch (Exception ex) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "FUT_SYMBOLMY_SymbologyEnrich Fields " + inputSymbolFieldName + "," + inputMonthYearDateFieldName + " could not be transformed into a symbol because " + ex.getMessage());
			return false;
		}
	}

	/**
	 * The business day is ignored, so the output depends only on the two input fields.
	 */
	@Override
	public void setBusinessDay(String market, String IsoDate) {
	}
}
