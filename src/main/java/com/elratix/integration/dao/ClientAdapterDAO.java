package com.elratix.integration.dao;

import java.time.ZonedDateTime;

/**
 * Data Access Object for the Client Adapter
 */
public interface ClientAdapterDAO {
    
    
    /**
     * Fetch the order ID for the given 'DisplayOrderID' 
     * 
     * @param displayOrderId
     * @return Order ID or displayOrderId if proper value not found
     */
    public String getOrderIdFromDisplayId(String displayOrderId);



    /**
     * Fetch the Parent order ID for the given 'DisplayOrderID' 
     * 
     * @param displayOrderId
     * @return Parent order ID or displayOrderId if proper value not found
     */
    public String getRootOrderIdFromDisplayId(String displayOrderId);


    /**
     * Fetch the last trade price for the given symbol at or before the given time
     * 
     * @param secId
     * @param timeInForceTimestamp
     * @return Last trade price or null if proper value not found
     */
    public String getLastPriceBySymbol(String secId, ZonedDateTime timeInForceTimestamp);
}
