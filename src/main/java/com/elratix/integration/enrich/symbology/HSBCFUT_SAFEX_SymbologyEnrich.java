/*
 * Fills the same DataEventFilter role as the other symbology enrichers and takes the same setters
 * for input symbol, maturity date and output field names. Its process returns true for every event
 * without reading or changing any field, so a chain using it always passes the event on.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.transform.filters.DataEventFilter;

public class HSBCFUT_SAFEX_SymbologyEnrich implements DataEventFilter {

	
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
			
			return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
		// no resource held
		
	}
}
