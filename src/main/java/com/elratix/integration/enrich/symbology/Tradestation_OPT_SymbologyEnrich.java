/*
 * Rewrites an option symbol taken from the configured input field into the form root\yy month-code
 * dd\strike and stores it in the output field. The input is a root, a space, six digits read as
 * month, day and year, a space, then C or P and a strike. Input that fails the pattern is rejected
 * with a LAST_EXCEPTION header and a false return, as is a root longer than five characters once
 * dots are removed.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tradestation_OPT_SymbologyEnrich implements DataEventFilter {
	private Pattern tradeStationFormat = Pattern.compile("^([^ ]*) ([0-9][0-9])([0-9][0-9])([0-9][0-9]) ([CP])([0-9]*([\\.][0-9]*)?)$");
	private String inputSymbolFieldName, outputSymbolFieldName;

	public void setInputSymbolFieldName(String inputSymbolFieldName) {
		this.inputSymbolFieldName = inputSymbolFieldName;
	}

	public void setOutputSymbolFieldName(String outputSymbolFieldName) {
		this.outputSymbolFieldName = outputSymbolFieldName;
	}


	@Override
	public boolean process(DataEvent data) throws Exception {
		Object visiumSymbol = data.getData().get(inputSymbolFieldName);
		String input = visiumSymbol == null ? "" : visiumSymbol.toString();
		Matcher m = tradeStationFormat.matcher(input);
		// A missing input field becomes an empty string, which never matches, so it is rejected
		// here as well.
		if (!m.matches()) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "The OPRA symbol isn't in the expected format.");
			return false;
		}
		// Dots are stripped before the length check, so BRK.B counts as four characters and is
		// written as BRKB.
		String rawSymbol = m.group(1).replace(".", "");
		Integer mm = Integer.parseInt(m.group(2));
		String dd = m.group(3);
		String yy = m.group(4);
		String cORp = m.group(5);
		if (rawSymbol.length()>5) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "The OPRA symbol isn't in the expected format " +
					"(the symbol is too long - max is 5 characters).");
			return false;
		}

		String strikePrice = m.group(6);
		// '@' plus the month gives A for month 1 through L for month 12 on calls, and puts add 12
		// to give M through X; a month of 03 gives C for a call and O for a put.
		char monthCode = (char) ('@' + mm + (cORp.equals("C") ? 0:12));

		String decimal = "";
		// The fraction is cut to three digits, then one trailing zero is dropped at most twice:
		// 150.500 goes 500, 50, 5 and ends as 150.5, 100.000 ends as 100.0, and a strike of 150
		// with no dot becomes 150.0.
		if (strikePrice.contains(".")) {
			String temp = strikePrice.substring(strikePrice.lastIndexOf(".") + 1);
			decimal = temp.substring(0, Math.min(temp.length(), 3));
			if (decimal.length()==3 && decimal.lastIndexOf("0") == 2) {
				decimal = decimal.substring(0, 2);
			}
			if (decimal.length()==2 && decimal.lastIndexOf("0") == 1) {
				decimal = decimal.substring(0, 1);
			}
			strikePrice = strikePrice.substring(0, strikePrice.lastIndexOf(".")) + "." + decimal;
		} else {
			strikePrice+= ".0";
		}

		data.setDataField(outputSymbolFieldName, rawSymbol + "\\" + yy + monthCode + dd + "\\" + strikePrice);
		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {

	}


}
