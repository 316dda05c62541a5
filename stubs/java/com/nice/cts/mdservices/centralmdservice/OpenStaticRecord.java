/*
 * Stand-in for the central market-data service library's open static record (not available).
 */
package com.nice.cts.mdservices.centralmdservice;

import java.io.Serializable;

public class OpenStaticRecord implements Serializable {

    public String openPrice;
    public String prevClosePrice;

    public OpenStaticRecord(String openPrice, String prevClosePrice) {
        this.openPrice = openPrice;
        this.prevClosePrice = prevClosePrice;
    }
}
