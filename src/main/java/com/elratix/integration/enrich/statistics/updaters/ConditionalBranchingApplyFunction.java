/*
 * Applies one of two apply functions, chosen per event by a predicate, and passes the same current
 * value, delta and event through unchanged.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.google.common.base.Predicate;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater.ApplyFunction;

public class ConditionalBranchingApplyFunction implements ApplyFunction {

    private final Predicate<DataEvent> applyTrueFunction;
    private final ApplyFunction trueFunction;
    private final ApplyFunction falseFunction;

    public ConditionalBranchingApplyFunction(Predicate<DataEvent> applyTrueFunction, ApplyFunction trueFunction, ApplyFunction falseFunction) {
        this.applyTrueFunction = applyTrueFunction;
        this.trueFunction = trueFunction;
        this.falseFunction = falseFunction;
    }

    @Override
    public double apply(double current, double updateDelta, DataEvent event) {
        // The predicate is evaluated on every call, so one instance can add for one event and
        // subtract for the next; only the chosen function runs.
        if (applyTrueFunction.apply(event)) {
            return trueFunction.apply(current, updateDelta, event);
        } else {
            return falseFunction.apply(current, updateDelta, event);
        }
    }
}
