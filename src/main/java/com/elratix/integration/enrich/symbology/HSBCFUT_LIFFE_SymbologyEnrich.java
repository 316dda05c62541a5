/*
 * Builds a futures symbol from two data fields of a DataEvent, a contract symbol and a yyyyMM
 * maturity date. It writes the root, a backslash, a one-letter month code and the two-digit year
 * into a configured output field. process checks both inputs, and on any problem it records a
 * message in the LAST_EXCEPTION header and returns false instead of throwing, so the caller can
 * log the rejection. All three field names come in through setters and must be set before process
 * runs.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class HSBCFUT_LIFFE_SymbologyEnrich implements DataEventFilter {

	
	private String inputSymbolFieldName;
	private String inputMonthYearDateFieldName;
	private String outputSymbolFieldName;

	public void setInputSymbolFieldName(String inputSymbolFieldName) {
		this.inputSymbolFieldName = inputSymbolFieldName;
	}

	public void setInputMonthYearDateFieldName(
			String inputMonthYearDateFieldName) {
		this.inputMonthYearDateFieldName = inputMonthYearDateFieldName;
	}

		

	public void setOutputSymbolFieldName(String outputSymbolFieldName) {
		this.outputSymbolFieldName = outputSymbolFieldName;
	}

	@Override
	public boolean process(DataEvent data) throws Exception {
		// Null and blank are checked separately so the message tells a missing field from an empty
		// one; these checks run before the try block.
		Object hsbcSymbol = data.getDataField(inputSymbolFieldName);
		if (hsbcSymbol == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"HSBCFUT_LIFFE_SymbologyEnrich Field " + inputSymbolFieldName
							+ " does not contain any data");
			return false;
		}
		Object hsbcDate = data.getDataField(inputMonthYearDateFieldName);
		if (hsbcDate == null) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"HSBCFUT_LIFFE_SymbologyEnrich Field " + inputMonthYearDateFieldName
							+ " does not contain any data");
			return false;
		}
		String inputSymbol = hsbcSymbol.toString();
		if (inputSymbol.trim().length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"HSBCFUT_LIFFE_SymbologyEnrich Field " + inputSymbolFieldName + " is blank");
			return false;
		}
		String inputDate = hsbcDate.toString();
		if (inputDate.trim().length() == 0) {

			data.setHeaderField(HeaderFields.LAST_EXCEPTION,
					"HSBCFUT_LIFFE_SymbologyEnrich Field " + inputMonthYearDateFieldName + " is blank");
			return false;
		}

		try {

				// Positions are read from the untrimmed date text, so "202403" gives month 3 and
				// year "24". Text shorter than six characters throws
				// StringIndexOutOfBoundsException and a non-digit month throws
				// NumberFormatException; both end in the catch below.
				String symbol = hsbcSymbol.toString().trim();
					// date is expected as yyyyMM...
					int maturityMonth = Integer.valueOf(hsbcDate.toString().substring(4,6));
					String yearCode = hsbcDate.toString().substring(2,4);
					
					String monthCode = null;
					
					// Months 1 to 12 map to the letters F G H J K M N Q U V X Z; any other value,
					// such as 0 or 13, is rejected here.
					switch (maturityMonth)
					{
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
					default:
							data.setHeaderField(HeaderFields.LAST_EXCEPTION, "HSBCFUT_LIFFE_SymbologyEnrich Value "
									+ maturityMonth + " is not a valid month number (1 - 12)");
							return false;
					}
					
					// The Java literal is a single backslash, so symbol " ABC " with date "202403"
					// yields "ABC\H24".
					data.setDataField(outputSymbolFieldName,symbol +"\\"+monthCode+yearCode);

		} catch (Exception ex) {

			data.setHeaderField(
					HeaderFields.LAST_EXCEPTION,
					"HSBCFUT_LIFFE_SymbologyEnrich Fields " + inputSymbolFieldName
							+","+inputMonthYearDateFieldName+  " could not be transformed into a symbol because " + ex.getMessage());

			return false;

		}

		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
		// no resource held
		
	}
}
