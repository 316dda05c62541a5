/*
 * Offers the same three field-name setters as the other symbology filters, but its process neither
 * reads nor writes any field of the event.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.transform.filters.DataEventFilter;

public class HSBCFUT_IDEM_SymbologyEnrich implements DataEventFilter {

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

	// Passes every event through unchanged
	@Override
	public boolean process(DataEvent data) throws Exception {
		return true;
	}

	/**
	 * The market and business day are accepted and ignored, leaving the filter with no state
	 * beyond the stored names.
	 */
	@Override
	public void setBusinessDay(String market, String IsoDate) {
	}
}
