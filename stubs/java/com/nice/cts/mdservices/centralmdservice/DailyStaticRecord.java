/*
 * Stand-in for the central market-data service library's daily static record (not available): one
 * listing's daily values of a business day, as text.
 */
package com.nice.cts.mdservices.centralmdservice;

import java.io.Serializable;

public class DailyStaticRecord implements Serializable {

    public String listingId;
    public String businessDate;
    public String adv30;
    public String previousDayTradedVolume;
    public String auctionPrice;
    public String auctionQuantity;
    public String openPrice;
    public String prevClosePrice;
    public String closePrice;
    public String dayHighPrice;
    public String dayLowPrice;
    public boolean isValid;

    public DailyStaticRecord(String listingId, String businessDate, String adv30, String previousDayTradedVolume,
                             String auctionPrice, String auctionQuantity, String openPrice, String prevClosePrice,
                             String closePrice, String dayHighPrice, String dayLowPrice) {
        this(listingId, businessDate, adv30, previousDayTradedVolume, auctionPrice, auctionQuantity, openPrice,
                prevClosePrice, closePrice, true, dayHighPrice, dayLowPrice);
    }

    public DailyStaticRecord(String listingId, String businessDate, String adv30, String previousDayTradedVolume,
                             String auctionPrice, String auctionQuantity, String openPrice, String prevClosePrice,
                             String closePrice, boolean isValid, String dayHighPrice, String dayLowPrice) {
        this.listingId = listingId;
        this.businessDate = businessDate;
        this.adv30 = adv30;
        this.previousDayTradedVolume = previousDayTradedVolume;
        this.auctionPrice = auctionPrice;
        this.auctionQuantity = auctionQuantity;
        this.openPrice = openPrice;
        this.prevClosePrice = prevClosePrice;
        this.closePrice = closePrice;
        this.isValid = isValid;
        this.dayHighPrice = dayHighPrice;
        this.dayLowPrice = dayLowPrice;
    }
}
