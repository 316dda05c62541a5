/*
 * Stand-in for the central market-data service library's open auction record (not available).
 */
package com.nice.cts.mdservices.centralmdservice;

import java.io.Serializable;

public class OpenAuctionStaticRecord implements Serializable {

    public String auctionPrice;
    public String auctionQuantity;

    public OpenAuctionStaticRecord(String auctionPrice, String auctionQuantity) {
        this.auctionPrice = auctionPrice;
        this.auctionQuantity = auctionQuantity;
    }
}
