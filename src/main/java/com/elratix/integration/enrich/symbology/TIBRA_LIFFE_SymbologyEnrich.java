/*
 * Derives futures and option symbols from a text field together with the event's MATURITYMONTHYEAR
 * field; options also use the PUTORCALL, STRIKEPRICE and CONTRACTMULTIPLIER fields. The
 * SECURITYTYPE prefix picks the branch. "F" builds root, backslash, month letter and two-digit
 * year, and "O" adds a further backslash and a normalized strike, with month letters that differ
 * between calls and puts. Every rejection, including exceptions from slicing or number parsing,
 * sets LAST_EXCEPTION and returns false, so process never throws.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.Locale;

public class TIBRA_LIFFE_SymbologyEnrich implements DataEventFilter {

	
	private String inputSymbolFieldName;

	private String outputSymbolFieldName;

	public void setInputSymbolFieldName(String inputSymbolFieldName) {
		this.inputSymbolFieldName = inputSymbolFieldName;
	}

	public void setOutputSymbolFieldName(String outputSymbolFieldName) {
		this.outputSymbolFieldName = outputSymbolFieldName;
	}

	@Override
	public boolean process(DataEvent data) throws Exception {
        try {
            // Both configured names are needed, one for the read and one for the write, so neither
            // may be unset.
            if(inputSymbolFieldName == null || outputSymbolFieldName == null){
                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot perform TIBRA_EUREX_SymbologyEnrich from field '"
                        + inputSymbolFieldName + "' to '" + outputSymbolFieldName + "'");
                return false;
            }
            Object tibraSymbol = data.getData().get(inputSymbolFieldName);

            if (tibraSymbol == null) {

                data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                        "Field " + inputSymbolFieldName + " does not contain any data");
                return false;
            }

            String input = tibraSymbol.toString();
            if (input.trim().length() == 0) {

                data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                        "Field " + inputSymbolFieldName + " is blank");
                return false;
            }

			// The security type, maturity, option and strike fields are read under fixed
			// DataFields names; only the symbol input and output use configured names.
			Object securityType = data.getData().get(DataFields.SECURITYTYPE.name());

			if (securityType == null) {

				data.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"Field " + DataFields.SECURITYTYPE + " does not contain a valid type");
				return false;
			}

            // if the security type is a future
            if (securityType.toString().startsWith("F")) {

				// Assemble the ContractSymbolCode
				String symbol = input.substring(2, 5).trim();

				// Assemble the MonthCode
				Object maturityMonthYear = data.getDataField(DataFields.MATURITYMONTHYEAR.name());
				// The root is characters 2 to 4 of the input, trimmed, and an input shorter than
				// five characters has already thrown into the catch. Length is checked on the
				// trimmed maturity text, but the slices below use the untrimmed text, so "202409"
				// gives month 9 and year "24".
				if(maturityMonthYear == null || maturityMonthYear.toString().trim().length() != 6) {
					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.MATURITYMONTHYEAR + " does not contain a valid type");
					return false;
				}
				String maturityMonth = maturityMonthYear.toString().substring(4);
				String yearCode = maturityMonthYear.toString().substring(2,4);
				String monthCode;

				int monthOffset = Integer.valueOf(maturityMonth);
				// Futures use the month letters F G H J K M N Q U V X Z. Input "xxABC" with
				// "202409" is written as "ABC\U24", the literal being one backslash.
				switch(monthOffset){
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
						data.setHeaderField(HeaderFields.LAST_EXCEPTION,
								"Value " + maturityMonth + " is not a valid month number (1 - 12).");
						return false;
				}
				data.setDataField(this.outputSymbolFieldName, symbol + "\\" + monthCode + yearCode);
				return true;
            }
            // if the security type is an option
            else if (securityType.toString().startsWith("O")) {

				// Assemble the ContractSymbolCode
				String symbol = input.substring(2, 5).trim();

				// Assemble the MonthCode
				Object maturityMonthYear = data.getData().get(DataFields.MATURITYMONTHYEAR.name());
				// Options need all four extra fields present; only presence is checked here, and
				// the strike and multiplier text is parsed further down.
				if(maturityMonthYear == null || maturityMonthYear.toString().trim().length() != 6){
					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.MATURITYMONTHYEAR + " does not contain a valid type");
					return false;
				}

				Object putOrCall = data.getData().get(DataFields.PUTORCALL.name());
				if (putOrCall == null) {

					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.PUTORCALL + " does not contain a valid type");
					return false;
				}

				Object strikePrice = data.getData().get(DataFields.STRIKEPRICE.name());
				if (strikePrice == null) {

					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.STRIKEPRICE + " does not contain a valid type");
					return false;
				}
				Object contractMultiplier = data.getData().get(DataFields.CONTRACTMULTIPLIER.name());
				if (contractMultiplier == null) {

					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.CONTRACTMULTIPLIER + " does not contain a valid type");
					return false;
				}

				String maturityMonth = maturityMonthYear.toString().substring(4);
				String yearCode = maturityMonthYear.toString().substring(2,4);
				String monthCode;
				// Calls keep offset 0 and puts add 100, so one switch serves both: calls map
				// months 1 to 12 to A through L and puts to M through X. A PUTORCALL value not
				// starting with P or C in either case is rejected, and the English locale keeps
				// the upper-casing independent of the default locale.
				int pcOffset = 0;

				// puts use their own range of month codes
				if (putOrCall.toString().toUpperCase(Locale.ENGLISH).startsWith("P")) {
					pcOffset = 100;
				}
				else if (!putOrCall.toString().toUpperCase(Locale.ENGLISH).startsWith("C")) {
					data.setHeaderField(HeaderFields.LAST_EXCEPTION,
							"Field " + DataFields.PUTORCALL + " does not contain a valid type: '" + putOrCall + "'");
					return false;
				}

				int monthOffset = Integer.valueOf(maturityMonth);
				// A put in month 0 becomes 100 and a call in month 13 stays 13; both reach the
				// default branch, whose message quotes the raw month text.
				switch(monthOffset + pcOffset){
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
					case 101:
						monthCode = "M";
						break;
					case 102:
						monthCode = "N";
						break;
					case 103:
						monthCode = "O";
						break;
					case 104:
						monthCode = "P";
						break;
					case 105:
						monthCode = "Q";
						break;
					case 106:
						monthCode = "R";
						break;
					case 107:
						monthCode = "S";
						break;
					case 108:
						monthCode = "T";
						break;
					case 109:
						monthCode = "U";
						break;
					case 110:
						monthCode = "V";
						break;
					case 111:
						monthCode = "W";
						break;
					case 112:
						monthCode = "X";
						break;

					default:
						data.setHeaderField(HeaderFields.LAST_EXCEPTION,
								"Value " + maturityMonth + " is not a valid month number (1 - 12).");
						return false;
				}

				// Both values are parsed as doubles, so non-numeric text throws
				// NumberFormatException into the catch below.
				double strikePriceFloat = Double.valueOf(strikePrice.toString());
				double contractMultiplierFloat = Double.valueOf(contractMultiplier.toString());

				double normalizedStrikeFloat = strikePriceFloat * contractMultiplierFloat;
				String normalizedStrikeString;
				// A whole product prints without decimals: strike "12.5" times multiplier "10" is
				// 125.0 and prints "125", while 0.125 times 10 prints "1.25". Non-whole products,
				// and products beyond the int range where the cast saturates, go through %s. That
				// uses Double.toString, which switches to exponent form from 10^7 upward.
				if(normalizedStrikeFloat == (int) normalizedStrikeFloat) {
					normalizedStrikeString = String.format("%d", (int)normalizedStrikeFloat);
				}
				else {
					normalizedStrikeString = String.format("%s", normalizedStrikeFloat);
				}

				// A February call on root "ABC" in 2024 with that 125 strike is written as
				// "ABC\B24\125".
				data.setDataField(this.outputSymbolFieldName,
						symbol + "\\" + monthCode + yearCode + "\\" + normalizedStrikeString);
				return true;
            }
            else{
                // Security types starting with neither "F" nor "O" are rejected, with the input
                // text in the message.
                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Unsupported symbology doing TIBRA_EUREX_SymbologyEnrich '"
                        + input + "' ");
                return false;
            }

        } catch (Exception ex) {
            data.setHeaderField(
                    HeaderFields.LAST_EXCEPTION,
                    "Field " + inputSymbolFieldName + " could not be transformed into a symbol because "
                            + ex.getMessage());

            return false;

        }

	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
		// no resource held
		
	}
}
