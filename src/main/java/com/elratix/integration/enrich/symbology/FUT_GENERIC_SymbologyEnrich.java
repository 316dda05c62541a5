/*
 * Builds a futures symbol from a root-symbol field and a month-year field. The output is the
 * trimmed root, replaced by its customSymbolMap entry when one exists, followed by the delimiter,
 * a month letter and a one- or two-digit year. The field names have no defaults and come from
 * setters; yearLength defaults to 1, the delimiter to empty and the map to empty. process checks
 * each field for presence and then blankness, and a parse exception inside the try is caught; in
 * each of these failures it records the reason in LAST_EXCEPTION and returns false.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.Collections;
import java.util.Map;

public class FUT_GENERIC_SymbologyEnrich implements DataEventFilter {

    private String inputSymbolFieldName;
    private String inputMonthYearDateFieldName;
    private String outputSymbolFieldName;
    /**
     * Number of year digits written, 1 or 2; any other value is accepted here and makes every
     * process call fail.
     */
    private int yearLength = 1;
    private String delimiter = "";
    /**
     * Keys are trimmed input symbols, and a hit replaces the root in the output.
     * setCustomSymbolMap assigns a raw Map, so entries are not type-checked when they are set.
     */
    private Map<String, String> customSymbolMap = Collections.emptyMap();

    public FUT_GENERIC_SymbologyEnrich() {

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

    public void setYearLength(int yearLength) {
        this.yearLength = yearLength;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public boolean process(DataEvent data) throws Exception {

        Object receivedSymbol= data.getDataField(inputSymbolFieldName);
        if (receivedSymbol == null) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_GENERIC_SymbologyEnrich Field " + inputSymbolFieldName
                            + " does not contain any data");
            return false;
        }

        Object hsbcDate = data.getDataField(inputMonthYearDateFieldName);
        if (hsbcDate == null) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_GENERIC_SymbologyEnrich Field " + inputMonthYearDateFieldName
                            + " does not contain any data");
            return false;
        }

        String inputSymbol = receivedSymbol.toString();
        if (inputSymbol.trim().length() == 0) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_GENERIC_SymbologyEnrich Field " + inputSymbol + " is blank");
            return false;
        }

        String inputDate = hsbcDate.toString();
        if (inputDate.trim().length() == 0) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_GENERIC_SymbologyEnrich Field " + hsbcDate + " is blank");
            return false;
        }

        try {
            String outputSymbol = receivedSymbol.toString().trim();
            String customSymbol = customSymbolMap.get(outputSymbol);

            if (customSymbol != null) {

                outputSymbol = customSymbol;
            }
            // The month comes from characters 4-5 of the untrimmed month-year text, so "202403"
            // gives 3; short or non-numeric text throws and is reported by the catch.
            int maturityMonth = Integer.valueOf(hsbcDate.toString().substring(4, 6));
            String yearCode = null;
            // yearLength 1 takes character 3 and yearLength 2 takes characters 2-3, so "202403"
            // gives "4" or "24".
            switch (yearLength) {
                case 1: {
                    yearCode = hsbcDate.toString().substring(3, 4);
                    break;
                }
                case 2: {
                    yearCode = hsbcDate.toString().substring(2, 4);
                    break;
                }
                default: {
                    data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                            "FUT_GENERIC_SymbologyEnrich : only year length 1 or 2 is supported vs. received value "
                            + yearLength);
                    return false;
                }
            }
            String monthCode = null;

            // Months map to the widely used futures month letters F, G, H, J, K, M, N, Q, U, V, X
            // and Z for January to December.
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
                default:
                    data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                            "FUT_GENERIC_SymbologyEnrich Value " + maturityMonth + " is not a valid month number (1 - 12)");
                    return false;
            }
            // Example: root "ES", empty delimiter, yearLength 1 and "202403" give "ESH4"; with
            // delimiter " " and yearLength 2 the result is "ES H24".
            data.setDataField(outputSymbolFieldName, outputSymbol + delimiter + monthCode + yearCode);
            return true;
        } catch (Exception ex) {
            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_GENERIC_SymbologyEnrich Fields " + inputSymbolFieldName + "," + inputMonthYearDateFieldName
                            + " could not be transformed into a symbol because " + ex.getMessage());
            return false;
        }
    }

    public void setBusinessDay(String market, String IsoDate) {
        //Do nothing we don't use this here
    }

    /**
     * Replaces the default empty map; the raw type means any Map is accepted.
     */
    public void setCustomSymbolMap(Map customSymbolMap) {
        this.customSymbolMap = customSymbolMap;
    }
}
