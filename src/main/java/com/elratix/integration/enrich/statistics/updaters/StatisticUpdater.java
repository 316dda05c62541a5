/*
 * Computes a statistic's new value from an event and its current value.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.elratix.integration.data.DataEvent;

public interface StatisticUpdater {
    double updateStatistic(DataEvent dataEvent, double currentValue);
}
