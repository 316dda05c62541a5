/*
 * Cache key for one trader and ISIN, which also carries the event date for the loader. equals and
 * hashCode use only traderID and isin, so keys for different dates match. The cache then serves
 * the first-loaded list for that pair until the entry expires.
 */
package com.elratix.integration.enrich;

import java.util.Date;

class InteractionKey {
    private String traderID;
    private String isin;
    private Date date;

    public InteractionKey(String traderID, String isin, Date date) {
        this.traderID = traderID;
        this.isin = isin;
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InteractionKey that = (InteractionKey) o;

        if (!traderID.equals(that.traderID)) return false;
        return isin.equals(that.isin);

    }

    @Override
    public int hashCode() {
        int result = traderID.hashCode();
        result = 31 * result + isin.hashCode();
        return result;
    }

    public String getTraderID() {
        return traderID;
    }

    public String getIsin() {
        return isin;
    }

    public Date getDate() {
        return date;
    }

}
