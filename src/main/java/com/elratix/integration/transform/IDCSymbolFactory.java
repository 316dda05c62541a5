/*
 * Builds a symbol string from contract, sector, exchange, leg-ratio and tick-size inputs.
 */
package com.elratix.integration.transform;

public interface IDCSymbolFactory {

	public abstract String createSymbol(String contractSymbol,
			String sectorCode, String exchangeCode, boolean isButterflyContract,
			int firstLegRatio, int secondLegRatio, double tickSize);

}
