/*
 * Derives a compact futures symbol from a fixed-layout text field. For events whose SECURITYTYPE
 * value starts with "F", it joins a trimmed root, a one-letter month code and a one-character year
 * into the configured output field. Any other security type is rejected, as are a missing or blank
 * input, unset field names and text too short to slice. Each rejection sets LAST_EXCEPTION and
 * returns false, so no exception leaves process.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class TIBRA_EUREX_SymbologyEnrich implements DataEventFilter {

	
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
            // Both field names are checked first because they come only from setters and are
            // needed on every call.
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

			// The security type is read from a fixed data field named after the DataFields
			// constant, not from a configured name.
			Object securityType = data.getData().get(DataFields.SECURITYTYPE.name());

			if (securityType == null) {

				data.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"Field " + DataFields.SECURITYTYPE.name() + " does not contain a valid type");
				return false;
			}

			// if the security type is a future
            if (securityType.toString().startsWith("F")) {

                // we assume Eurex Futures - do Eurex

                // Assemble the ContractSymbolCode
                String symbol = input.substring(1, 5).trim();

                // Assemble the MonthCode
                String maturityMonth = input.substring(5, 7);

                // Characters 1 to 4, trimmed, are the root, 5 and 6 the month and 10 the year;
                // characters 0 and 7 to 9 are ignored. For "xABCD03abc4" this gives root "ABCD",
                // month 3 and year "4". Input shorter than 11 characters throws
                // StringIndexOutOfBoundsException, caught below.
                String yearCode = input.substring(10, 11);
				String monthCode;

				int monthOffset = Integer.valueOf(maturityMonth);
				// Months 1 to 12 map to F G H J K M N Q U V X Z; the error for any other value
				// quotes the two raw characters, such as "13".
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

                // No separator is inserted, so the example above becomes "ABCDH4".
                data.setDataField(this.outputSymbolFieldName, symbol + monthCode + yearCode);
            }else{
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

		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
		// no resource held
		
	}
}
