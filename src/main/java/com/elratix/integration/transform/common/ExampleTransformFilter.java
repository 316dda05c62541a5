/*
 * Writes SYMBOL_IN's string form with ".L" appended into SYMBOL_OUT, so "ABC" becomes "ABC.L"; if
 * SYMBOL_IN is missing, it sets LAST_EXCEPTION and returns false instead.
 */
package com.elratix.integration.transform.common;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class ExampleTransformFilter implements DataEventFilter {

	@Override
	public boolean process(DataEvent payload) throws Exception {
		Object symbol = payload.getDataField("SYMBOL_IN");
		if(symbol==null){
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "SYMBOL field was not populated, cannot continue)");
			return false;
		}
		payload.setDataField("SYMBOL_OUT", symbol.toString() + ".L");
		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
	}
}
