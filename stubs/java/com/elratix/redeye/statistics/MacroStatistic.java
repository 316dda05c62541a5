/*
 * Stand-in for the macro statistic value of the maker's other product (com.elratix.redeye.statistics),
 * which is not available: a value under an Identifier (statistic type, instrument group, account,
 * market business day); identifiers are equal when all four parts are.
 */
package com.elratix.redeye.statistics;

import java.io.Serializable;
import java.util.Objects;

public class MacroStatistic implements Serializable {

    private final Identifier id;
    private final double value;

    public MacroStatistic(Identifier id, double value) {
        this.id = id;
        this.value = value;
    }

    public Identifier getId() {
        return id;
    }

    public double getValue() {
        return value;
    }

    public static class Identifier implements Serializable {
        private final String type;
        private final String instrumentGroupId;
        private final String account;
        private final Integer marketBusinessDay;

        public Identifier(String type, String instrumentGroupId, String account, Integer marketBusinessDay) {
            this.type = type;
            this.instrumentGroupId = instrumentGroupId;
            this.account = account;
            this.marketBusinessDay = marketBusinessDay;
        }

        public String getType() {
            return type;
        }

        public String getInstrumentGroupId() {
            return instrumentGroupId;
        }

        public String getAccount() {
            return account;
        }

        public Integer getMarketBusinessDay() {
            return marketBusinessDay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Identifier)) return false;
            Identifier that = (Identifier) o;
            return Objects.equals(type, that.type) && Objects.equals(instrumentGroupId, that.instrumentGroupId)
                    && Objects.equals(account, that.account) && Objects.equals(marketBusinessDay, that.marketBusinessDay);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, instrumentGroupId, account, marketBusinessDay);
        }

        @Override
        public String toString() {
            return type + "/" + instrumentGroupId + "/" + account + "/" + marketBusinessDay;
        }
    }
}
