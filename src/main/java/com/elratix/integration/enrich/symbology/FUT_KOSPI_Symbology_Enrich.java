/*
 * Builds a KOSPI futures symbol from a client-symbol field and a month-year field. Only events
 * whose trimmed symbol equals clientKOSPISymbol (default "KOP") get an output field. Other events
 * get a LAST_EXCEPTION note but still return true, so they pass on unchanged. For a matching
 * event, getIDCsymbol uses Joda-Time to find the second Thursday of the maturity month and builds
 * a fixed prefix, a month letter, a two-digit year and that day. A missing or blank field, or a
 * parse failure, sets LAST_EXCEPTION and returns false.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import org.joda.time.LocalDate;

public class FUT_KOSPI_Symbology_Enrich implements DataEventFilter {

    private String inputSymbolFieldName;
    private String inputMonthYearDateFieldName;
    private String outputSymbolFieldName;
    private String clientKOSPISymbol = "KOP";

    public FUT_KOSPI_Symbology_Enrich() {

    }

    /**
     * Gives a non-negative result for positive b: myModulus(-3, 7) is 4, whereas -3 % 7 is -3 in
     * Java.
     */
    public static Integer myModulus(Integer a, Integer b)
    {
        return (((a % b) + b) % b);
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

        Object clientSymbol = data.getDataField(inputSymbolFieldName);
        if (clientSymbol == null) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_KOSPI_Symbology_Enrich Field " + inputSymbolFieldName
                            + " does not contain any data");
            return false;
        }

        Object clientDate = data.getDataField(inputMonthYearDateFieldName);
        if (clientDate == null) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_KOSPI_Symbology_Enrich Field " + inputMonthYearDateFieldName
                            + " does not contain any data");
            return false;
        }

        String inputSymbol = clientSymbol.toString();
        if (inputSymbol.trim().length() == 0) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_KOSPI_Symbology_Enrich Field " + inputSymbol + " is blank");
            return false;
        }

        String inputDate = clientDate.toString();
        if (inputDate.trim().length() == 0) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_KOSPI_Symbology_Enrich Field " + clientDate + " is blank");
            return false;
        }

        try {
            String symbol = clientSymbol.toString().trim();
            // A non-matching symbol returns true rather than false: the event continues with
            // LAST_EXCEPTION set and no output field written.
            if (!symbol.equals(clientKOSPISymbol)){

                data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                        "FUT_KOSPI_Symbology_Enrich Field " + inputSymbolFieldName + " is not equal to " + clientKOSPISymbol + " - This means it isn't a KOSPI future.");
                return true;
            }
            // The month comes from characters 4-5; getIDCsymbol reads the year again from
            // characters 0-3 and 2-3 of the same text.
            int maturityMonth = Integer.valueOf(clientDate.toString().substring(4, 6));


            data.setDataField(outputSymbolFieldName, getIDCsymbol(clientDate.toString(),maturityMonth));


            return true;
        } catch (Exception ex) {
            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "FUT_KOSPI_Symbology_Enrich Fields " + inputSymbolFieldName + "," + inputMonthYearDateFieldName
                            + " could not be transformed into a symbol because " + ex.getMessage());
            return false;
        }
    }


    public String getIDCsymbol(String clientYear, int maturityMonth) throws Exception {
        // Joda's getDayOfWeek gives 1 for Monday through 7 for Sunday, so (4 - dow) mod 7 is the
        // number of days from the 1st to the first Thursday, and adding 8 gives the second
        // Thursday. Example: March 2024 starts on a Friday (5), (4 - 5) mod 7 = 6, so the day is
        // 14.
        String secondThursdayOfMonth = Integer.toString(8 + myModulus((4 - (new LocalDate(Integer.valueOf(clientYear.substring(0,4)), maturityMonth, 1)).getDayOfWeek()),
                7));

        // Pad with leading zeros if needed
        String paddedSecondThursdayOfMonth = ((secondThursdayOfMonth.length() < 2) ? "0" + secondThursdayOfMonth : secondThursdayOfMonth);

        // Example: month-year "202403" gives F:K2I\H2414, with one backslash between the prefix
        // and the month letter.
        return "F:K2I" + "\\" + this.toMonthCode(maturityMonth) + clientYear.substring(2, 4) + paddedSecondThursdayOfMonth;
    }


    /**
     * Maps months 1-12 to the futures letters F through Z and throws for any other number.
     */
    private String toMonthCode(int numericalMonth) throws Exception {
        switch (numericalMonth) {
            case 1: {
                return "F";
            }
            case 2: {
                return "G";
            }
            case 3: {
                return "H";
            }
            case 4: {
                return "J";
            }
            case 5: {
                return "K";
            }
            case 6: {
                return "M";
            }
            case 7: {
                return "N";
            }
            case 8: {
                return "Q";
            }
            case 9: {
                return "U";
            }
            case 10: {
                return "V";

            }
            case 11: {
                return "X";
            }

            case 12: {
                return "Z";
            }

            default: {

                throw new Exception("FUT_KOSPI_Symbology_Enrich Value " + numericalMonth + " is not a valid month number (1 - 12)");
            }
        }
    }



    public void setBusinessDay(String market, String IsoDate) {
        //Do nothing we don't use this here
    }


    /**
     * Overrides the "KOP" default that process compares trimmed symbols against.
     */
    public void setClientKOSPISymbol(String clientKOSPISymbol) {
        this.clientKOSPISymbol = clientKOSPISymbol;
    }


}
