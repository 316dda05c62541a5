/*
 * Immutable lookup key built from business day, ISIN, market, umic, instrument id and market
 * group. Equality needs the first four fields to match, plus a match on market or on market group.
 * hashCode uses only those four fields.
 */
package com.elratix.integration.enrich.mdcommon;

import java.util.Objects;

public class InstrumentKey {
    private final Integer businessDay;
    private final String isin;
    private final String market;
    private final String umic;
    private final String instrumentID;
    private final String marketGroup;

    InstrumentKey(Integer businessDay, String isin, String market, String umic, String instrumentID, String marketGroup) {
        this.businessDay = businessDay;
        this.isin = isin;
        this.market = market;
        this.umic = umic;
        this.instrumentID = instrumentID;
        this.marketGroup = marketGroup;
    }

    @Override
    public String toString() {
        return "InstrumentKey{" +
                "businessDay=" + businessDay +
                ", isin='" + isin + '\'' +
                ", market='" + market + '\'' +
                ", umic='" + umic + '\'' +
                ", instrumentID='" + instrumentID + '\'' +
                ", marketGroup='" + marketGroup + '\'' +
                '}';
    }

    /**
     * Shows market only when marketGroup is non-null; with no group, only business day and ISIN
     * appear.
     */
    public String requestToString() {
        if (marketGroup == null) {
            return "businessDay=" + businessDay + ", isin='" + isin;
        }
        return "businessDay=" + businessDay + ", isin='" + isin + ", market='" + market;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstrumentKey that = (InstrumentKey) o;
        return Objects.equals(getBusinessDay(), that.getBusinessDay()) &&
                Objects.equals(getIsin(), that.getIsin()) &&
                Objects.equals(getUmic(), that.getUmic()) &&
                Objects.equals(getInstrumentID(), that.getInstrumentID()) &&
                (Objects.equals(getMarket(), that.getMarket())
                        && getMarket() != null
                        || Objects.equals(getMarketGroup(), that.getMarketGroup())
                        && getMarketGroup() != null
                        || (getMarket() == null && getMarketGroup() == null && that.getMarket() == null && that.getMarketGroup() == null)
                );

    }

    @Override
    public int hashCode() {
        return Objects.hash(getBusinessDay(), getIsin(), getUmic(), getInstrumentID());
    }

    public Integer getBusinessDay() {
        return businessDay;
    }

    public String getIsin() {
        return isin;
    }

    public String getMarket() {
        return market;
    }

    public String getUmic() {
        return umic;
    }

    public String getInstrumentID() {
        return instrumentID;
    }

    String getMarketGroup() {
        return marketGroup;
    }
}
