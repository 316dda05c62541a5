/*
 * Static factories for the common ways an updater combines a statistic's current value with an
 * extracted delta: add, subtract, keep, or pick add or subtract per event.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater.ApplyFunction;
import com.elratix.integration.enrich.statistics.updaters.predicates.CheckDataEventFieldMatchesPredicate;

import java.io.Serializable;

public final class ApplyFunctions implements Serializable {

    /**
     * Private, so the class serves only as a holder of factory methods.
     */
    private ApplyFunctions() {
    }


    /**
     * Each factory returns a new instance on every call; the three fixed functions ignore the
     * event argument.
     */
    public static ApplyFunction alwaysAdd() {
        return new ApplyFunction() {
            @Override
            public double apply(double current, double updateDelta, DataEvent event) {
                return current + updateDelta;
            }
        };
    }

    public static ApplyFunction alwaysSubtract() {
        return new ApplyFunction() {
            @Override
            public double apply(double current, double updateDelta, DataEvent event) {
                return current - updateDelta;
            }
        };
    }

    public static ApplyFunction doNothing() {
        return new ApplyFunction() {
            @Override
            public double apply(double current, double updateDelta, DataEvent event) {
                return current;
            }
        };
    }

    /**
     * When the predicate built over field SIDE and value "1" holds, the delta is added, otherwise
     * subtracted, so current 10 with delta 3 becomes 13 or 7.
     */
    public static ApplyFunction addIfBuySubtractIfSell() {
        return new ConditionalBranchingApplyFunction(
                new CheckDataEventFieldMatchesPredicate(false, "SIDE", "1"),
                ApplyFunctions.alwaysAdd(),
                ApplyFunctions.alwaysSubtract());
    }
}
