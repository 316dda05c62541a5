/*
 * Stand-in for the macro statistic type of the maker's other product (com.elratix.redeye.statistics),
 * which is not available: a statistic type's name and the aggregation level (e.g. LISTING, ISIN)
 * that picks its instrument group.
 */
package com.elratix.redeye.statistics;

import java.io.Serializable;

public class MacroStatisticTypeSpecification implements Serializable {

    private final String name;
    private final String aggregationLevel;

    public MacroStatisticTypeSpecification(String name, String aggregationLevel) {
        this.name = name;
        this.aggregationLevel = aggregationLevel;
    }

    public String getName() {
        return name;
    }

    public String getAggregationLevel() {
        return aggregationLevel;
    }
}
