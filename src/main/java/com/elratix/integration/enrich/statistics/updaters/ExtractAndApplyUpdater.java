/*
 * Updates a statistic in two steps: an extract function turns the event into a delta, then an
 * apply function merges that delta into the current value. afterPropertiesSet rejects either
 * function being null with a NullPointerException.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.google.common.base.Preconditions;
import com.elratix.integration.data.DataEvent;

import java.io.Serializable;

import org.springframework.beans.factory.InitializingBean;

public class ExtractAndApplyUpdater implements StatisticUpdater, InitializingBean, Serializable {

    private final ExtractFunction extractFunction;
    private final ApplyFunction applyFunction;

    public ExtractAndApplyUpdater(ExtractFunction extractFunction, ApplyFunction applyFunction) {
        this.extractFunction = extractFunction;
        this.applyFunction = applyFunction;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Preconditions.checkNotNull(extractFunction);
        Preconditions.checkNotNull(applyFunction);
    }

    @Override
    public double updateStatistic(DataEvent dataEvent, double currentValue) {
        // Extraction runs first; with current value 100, an extracted 5 and alwaysSubtract, the
        // result is 95.
        return applyFunction.apply(currentValue, extractFunction.extract(dataEvent), dataEvent);
    }

    /**
     * Both nested interfaces extend Serializable, so the functions held by this Serializable
     * updater can be serialized with it.
     */
    public interface ApplyFunction extends Serializable {
        double apply(double current, double updateDelta, DataEvent event);
    }

    public interface ExtractFunction extends Serializable {
        double extract(DataEvent event);
    }
}
