/*
 * Converts an option symbol of the form "ROOT MM/DD/YY C105.5" (a C or P directly followed by the
 * strike) into a backslash-delimited form: the root, then the two-digit year, a month letter and
 * the day, then a normalized strike. The regex is compiled once in the constructor, and the input
 * and output field names come from setters. A missing field, a value that does not match, or a
 * root longer than five characters sets LAST_EXCEPTION and makes process return false.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EZESOFT_OPT_SymbologyEnrich implements DataEventFilter {

    private Pattern ezesoftFormat;

    private String inputSymbolFieldName;

    private String outputSymbolFieldName;

    public EZESOFT_OPT_SymbologyEnrich() {

        this.ezesoftFormat = Pattern
                .compile("^([^ ]*) ([0-9][0-9])/([0-9][0-9])/([0-9][0-9]) ([CP])([0-9]*([\\.][0-9]*)?)$");

    }

    public void setInputSymbolFieldName(String inputSymbolFieldName) {
        this.inputSymbolFieldName = inputSymbolFieldName;
    }

    public void setOutputSymbolFieldName(String outputSymbolFieldName) {
        this.outputSymbolFieldName = outputSymbolFieldName;
    }

    public boolean process(DataEvent data) throws Exception {

        //get the visium symbol
        Object visiumSymbol = data.getData().get(inputSymbolFieldName);
        if (visiumSymbol == null) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION, "The OPRA symbol field is missing.");

            return false;
        }
        String input = visiumSymbol.toString();

        Matcher m = ezesoftFormat.matcher(input);

        if (!m.matches()) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION, "The OPRA symbol isn't in the expected format.");

            return false;
        }

        // Dots are removed before the five-character limit is checked, so "BRK.B" becomes "BRKB"
        // and passes.
        String rawSymbol   = m.group(1).replace(".", "");
        Integer mm         = Integer.parseInt(m.group(2));
        String dd          = m.group(3);
        String yy          = m.group(4);
        String cORp        = m.group(5);

        if (rawSymbol.length() > 5) {

            data.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "The OPRA symbol isn't in the expected format (the symbol is too long - max is 5 characters).");

            return false;
        }

        String strikePrice = m.group(6);

        // 0x41 - 1 + n maps n = 1 to 'A'. Calls use the month directly (A-L) and puts add 12
        // (M-X), so a March put gives 'O'.
        char monthCode           = (char) (0x41 -1 + (mm.intValue() + (cORp.equals("C") ? 0 : 12)));

        // pad with decimal
        String decimal = "";
        // The fractional part is cut to three digits, then one trailing zero is dropped from a
        // three-digit result and then from a two-digit one: "105.500" becomes "105.5", "105.00"
        // becomes "105.0", "105.1234" becomes "105.123", and "105.25" is unchanged.
        if (strikePrice.contains(".")) {
            String temp = strikePrice.substring(strikePrice.lastIndexOf(".") + 1);
            decimal = temp.substring(0, Math.min(temp.length(), 3));
            if (decimal.length() == 3 && decimal.lastIndexOf("0") == 2) {
                decimal = decimal.substring(0,2);
            }
            if (decimal.length() == 2 && decimal.lastIndexOf("0") == 1) {
                decimal = decimal.substring(0,1);
            }
            strikePrice = strikePrice.substring(0, strikePrice.lastIndexOf(".")) + "." + decimal;
        } else {
            // A strike with no dot gets ".0" appended, so "105" becomes "105.0".
            strikePrice = strikePrice + ".0";
        }

        // Example: "SPX 03/15/24 P4500" gives SPX\24O15\4500.0.
        data.setDataField(outputSymbolFieldName,
                rawSymbol + "\\" + yy + monthCode + dd + "\\" + strikePrice);

        return true;
    }

    public void setBusinessDay(String market, String IsoDate) {
        //Do nothing we don't use this here
    }
}
