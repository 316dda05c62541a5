/*
 * Adds a setBusinessDay(market, IsoDate) callback to the DataEventProcessor contract.
 */
package com.elratix.integration.transform.filters;

import com.elratix.integration.data.DataEventProcessor;

public interface DataEventFilter extends DataEventProcessor {

	public void setBusinessDay(String market, String IsoDate);
}
