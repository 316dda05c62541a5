/*
 * Stand-in for the central market-data service's instrument lookup for the other product (not
 * available): an instrument by id, its display name being the listing's name in the local
 * market-data store.
 */
package com.nice.cts.mdservices.centralmdservice;

import com.elratix.redeye.entity.interfaces.IInstrumentsymbol;
import com.elratix.redeye.infra.exception.DBOperationException;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarketDataCAService implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger(MarketDataCAService.class);

    private LocalMarketDataStore store;

    public void setStore(LocalMarketDataStore store) {
        this.store = store;
    }

    /** The instrument, or null when the store has no such listing; DBOperationException without a store. */
    public IInstrumentsymbol getInstrumentById(int instrumentId) throws DBOperationException {
        if (store == null) {
            throw new DBOperationException("no market-data store to look up instrument " + instrumentId);
        }
        LocalMarketDataStore.ListingRow listing = store.listing(instrumentId);
        if (listing == null) {
            LOGGER.info("instrument " + instrumentId + " not in the market-data store");
            return null;
        }
        String displayName = listing.name;
        LOGGER.info("instrument " + instrumentId + " display name: " + displayName);
        return () -> displayName;
    }
}
