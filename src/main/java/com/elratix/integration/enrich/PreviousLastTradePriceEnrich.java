/*
 * Adds to each data event the last traded price seen for its symbol, held in an in-memory map
 * keyed by symbol. process runs processEvent and forwards only accepted events to the listener.
 * Control events pass through untouched, data events are enriched, and events with any other
 * category or none go to the failure logger. EXEC events read the previous price first and then
 * store their own, so the next trade of that symbol sees it; other data events only read. When
 * enabled, a cache miss is looked up through the DAO before falling back to the event's own price.
 */
package com.elratix.integration.enrich;

import com.google.common.base.Strings;
import com.elratix.integration.dao.ClientAdapterDAO;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviousLastTradePriceEnrich implements DataEventProcessor, Serializable {
    private static final Logger LOGGER = LogManager.getLogger(PreviousLastTradePriceEnrich.class);

    final static String LAST_TRADED_PRICE = "LASTTRADEDPRICE";
    final static String PRICE = "PRICE";
    final static String SYMBOL = "SYMBOL";
    private static final String TRANSACTTIME = "TRANSACTTIME";

    /**
     * Entry count at which a new symbol counts as overflow. With hardLimit set the store is
     * refused; otherwise only a warning is logged and the map keeps growing.
     */
    private int cacheSize = 2000;
    private String symbolFieldName = SYMBOL;
    private String lastTradedPriceFieldName = LAST_TRADED_PRICE;
    private String priceFieldName = PRICE;
    private String dateTimeFieldName = TRANSACTTIME;
    private boolean hardLimit = false;

    private DataEventProcessor listener;

    private DataEventProcessor failureLogger;

    private ClientAdapterDAO clientAdapterDAO;
    /**
     * When true, a missing or empty cached price is fetched through clientAdapterDAO. The fetched
     * value is put on the event but not written into the cache.
     */
    private boolean loadFromDataBaseIfNotInCache = false;


    /**
     * Prices are kept as the strings String.valueOf made from the price field.
     */
    private final Map<String, String> symbolCache = new HashMap<>();



    /**
     * Forwards only accepted events to the listener and returns its result; dropped or failed
     * events give false.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if(res.isPresent()){
            return listener.process(res.get());
        }
        return false;
    }

    public Optional<DataEvent> processEvent(final DataEvent payload){
        EventType eventType = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);

        if (eventType != null) {
            switch (eventType) {
                case CONTROL_EVENT:
                    return Optional.of(payload);
                case DATA_EVENT:
                    if (processDataEvent(payload)) {
                        return Optional.of(payload);
                    };
                    return Optional.empty();

                default:
                    // will notified of error below outside of switch statement
            }
        }

        sendToFailureLog(payload, "Unknown message type: " + eventType + ". Sending to failure logger.");
        return Optional.empty();
    }

    /**
     * Any exception from the failure logger is logged and swallowed, so the caller still gets a
     * plain false or empty result.
     */
    private void sendToFailureLog(DataEvent payload, String message) {
        LOGGER.error(message);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, message);
        try {
            this.failureLogger.process(payload);
        } catch (Exception e1) {
            LOGGER.error("Error sending payload to failure logger.", e1);
        }
    }


    private boolean processDataEvent(DataEvent payload) {
        Object eventType = payload.getDataField("EVENTTYPE");
        Object price = payload.getDataField(priceFieldName);
        Object symbol = payload.getDataField(symbolFieldName);

        // All three fields are required, even for events that only read the cache.
        if (eventType == null || price == null || symbol == null) {
            sendToFailureLog(payload, String.format("Failed to enrich last traded price because some fields were null. EVENTTYPE: %s  %s: %s  %s: %s", eventType, priceFieldName, price, symbolFieldName, symbol));
            return false;
        }
        if ("EXEC".equals(eventType)) {
            // The && runs the calls left to right and stops if the first fails. The payload therefore gets
            // the previous price before this trade's price replaces it.
            return  getLastTradedPrice(payload, String.valueOf(symbol)) && storePrice(payload, String.valueOf(symbol), String.valueOf(price));
        }
        // Non-EXEC data events only read the cache, though a miss still stores their price.
        return getLastTradedPrice(payload, String.valueOf(symbol));
    }

    private boolean storePrice(DataEvent payload, String symbol, String price) {
        // Only a symbol not yet cached can overflow; a known symbol is always overwritten.
        // Example: with cacheSize 2000 and 2000 entries, hardLimit refuses a new symbol but still
        // updates a known one. Without hardLimit the map grows to 2001.
        if (!this.symbolCache.containsKey(symbol) && this.symbolCache.size() >= this.cacheSize) {
            if (hardLimit) {
                sendToFailureLog(payload, "PreviousLastTradePriceEnrich bean cache size exceeded and set to failure. Current size: " + this.symbolCache.size());
                return false;
            } else {
                LOGGER.warn("PreviousLastTradePriceEnrich bean cache size exceeded and set to log. Current size: " + this.symbolCache.size());
            }
        }
        this.symbolCache.put(symbol, price);
        return true;
    }

    private boolean getLastTradedPrice(DataEvent payload, String symbol) {
        String lastTradedPrice = this.symbolCache.get(symbol);
        if(loadFromDataBaseIfNotInCache && Strings.isNullOrEmpty(lastTradedPrice)) {
            // The time field must hold a ZonedDateTime or the cast throws ClassCastException.
            lastTradedPrice = clientAdapterDAO.getLastPriceBySymbol(symbol, (ZonedDateTime) payload.getDataField(dateTimeFieldName));
        }
        // On a miss the current price is stored and used, so a symbol's first trade gets its own
        // price. If the hard limit refuses the store, false is returned.
        if (Strings.isNullOrEmpty(lastTradedPrice)) {
            LOGGER.info(String.format("Data for symbol: %s missing in the cache, will use current transaction price as last traded price.", symbol));
            Object price = payload.getDataField(priceFieldName);
            if (!storePrice(payload, String.valueOf(symbol), String.valueOf(price))) {
                return false;
            }
            // Reread so the value set on the event is the exact string just stored.
            lastTradedPrice = this.symbolCache.get(symbol);
        }
        payload.setDataField(lastTradedPriceFieldName, lastTradedPrice);
        return true;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setSymbolFieldName(String symbolFieldName) {
        this.symbolFieldName = symbolFieldName;
    }

    public void setLastTradedPriceFieldName(String lastTradedPriceFieldName) {
        this.lastTradedPriceFieldName = lastTradedPriceFieldName;
    }

    public void setPriceFieldName(String priceFieldName) {
        this.priceFieldName = priceFieldName;
    }

    public void setDateTimeFieldName(String dateTimeFieldName) {
        this.dateTimeFieldName = dateTimeFieldName;
    }

    public void setHardLimit(boolean hardLimit) {
        this.hardLimit = hardLimit;
    }

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setFailureLogger(DataEventProcessor failureLogger) {
        this.failureLogger = failureLogger;
    }

    public void setClientAdapterDAO(ClientAdapterDAO clientAdapterDAO) {
        this.clientAdapterDAO = clientAdapterDAO;
    }

    public void setLoadFromDataBaseIfNotInCache(boolean loadFromDataBaseIfNotInCache) {
        this.loadFromDataBaseIfNotInCache = loadFromDataBaseIfNotInCache;
    }
}
