/*
 * Holds the query fields that identify one cached market-data answer. Equality covers all eight
 * fields and compares the maps by content, so two queries built from the same payload values find
 * the same entry. hashCode combines seven of the fields and leaves idcSourceID out; keys that
 * differ only there share a hash code, and equals still tells them apart. toString prints only the
 * fields that are set.
 */
package com.elratix.integration.enrich.mdcommon.converter;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SecuritiesAndQuotesCacheKey {
    private final String instrumentId;
    /**
     * The constructor stores these maps without copying them, so changing a map after the key is
     * placed in the cache changes the key's equality and hash.
     */
    private final Map<String, String> searchSecurities;
    private final Map<String, String> xigniteSearchSecurities;
    private final String market;
    private final String segment;
    private final String currencyCode;
    private final int marketBusinessDay;
    private final String idcSourceID;

    public SecuritiesAndQuotesCacheKey(String instrumentId, Map<String, String> searchSecurities, Map<String, String> xigniteSearchSecurities, String market, String segment, String currencyCode, int marketBusinessDay, String idcSourceID) {
        this.instrumentId = instrumentId;
        this.searchSecurities = searchSecurities;
        this.xigniteSearchSecurities = xigniteSearchSecurities;
        this.market = market;
        this.segment = segment;
        this.currencyCode = currencyCode;
        this.marketBusinessDay = marketBusinessDay;
        this.idcSourceID = idcSourceID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SecuritiesAndQuotesCacheKey that = (SecuritiesAndQuotesCacheKey) o;
        if (!Objects.equals(this.instrumentId, that.instrumentId)) return false;
        if (!Objects.equals(this.searchSecurities, that.searchSecurities)) return false;
        if (!Objects.equals(this.xigniteSearchSecurities, that.xigniteSearchSecurities)) return false;
        if (!Objects.equals(this.market, that.market)) return false;
        if (!Objects.equals(this.segment, that.segment)) return false;
        if (!Objects.equals(this.currencyCode, that.currencyCode)) return false;
        // Objects.equals boxes both ints here, which gives the same result as comparing them with
        // ==.
        if (!Objects.equals(this.marketBusinessDay, that.marketBusinessDay)) return false;
        return Objects.equals(this.idcSourceID, that.idcSourceID);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(instrumentId)
                .append(searchSecurities)
                .append(xigniteSearchSecurities)
                .append(market)
                .append(segment)
                .append(currencyCode)
                .append(marketBusinessDay)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Null fields, empty maps and a business day below 1 are left out, so an unset day of 0
        // does not appear. Every printed field ends with ", ", so a key with only a market set
        // prints as {market=X, }.
        return "{" +
                ((Objects.isNull(instrumentId))? "":"instrumentId="+instrumentId + ", ") +
                ((Objects.isNull(searchSecurities) || searchSecurities.isEmpty())? "" : "searchSecurities=" + searchSecurities + ", ") +
                ((Objects.isNull(xigniteSearchSecurities) || xigniteSearchSecurities.isEmpty())?"":"xigniteSearchSecurities=" + xigniteSearchSecurities + ", ") +
                ((Objects.isNull(market))?"":"market=" + market + ", ") +
                ((Objects.isNull(segment))?"":"segment=" + segment + ", ") +
                ((Objects.isNull(currencyCode))?"":"currencyCode=" + currencyCode+ ", ") +
                ((marketBusinessDay<1)?"":"marketBusinessDay=" + marketBusinessDay + ", ") +
                ((Objects.isNull(idcSourceID))?"":"idcSourceID=" + idcSourceID + ", ") +
                "}";
    }

}
