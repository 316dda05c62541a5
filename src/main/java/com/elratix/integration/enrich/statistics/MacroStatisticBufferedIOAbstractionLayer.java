package com.elratix.integration.enrich.statistics;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Collections2;
import com.elratix.integration.enrich.statistics.MacroStatisticsEstimateEnricher.StatisticUpdateListener;
import com.elratix.integration.util.JmxEventReceivers;
import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatistic.Identifier;
import com.elratix.redeye.statistics.MacroStatisticTypeSpecification;
import com.elratix.redeye.statistics.dao.MacroStatisticsDAO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * A class which provides a CacheLoader for populating a caching layer for {@link MacroStatistic}s, as well as
 * providing callbacks which update the back-end DAO on statistic update and time-out.
 * <p>
 * Note that this class is NOT thread-safe, and should not be shared across multiple threads (as communication is not
 * synchronized).
 */
public class MacroStatisticBufferedIOAbstractionLayer extends CacheLoader<Identifier, Double> implements StatisticUpdateListener, JmxEventReceivers, InitializingBean, Serializable {
    /**
     * Write-behind buffer that doubles as the cache loader. Reads see pending values before the
     * DAO. Writes are batched until a size or time threshold is reached, or until end of day or a
     * JMX shutdown.
     */
    private static final Logger LOGGER = LogManager.getLogger(MacroStatisticBufferedIOAbstractionLayer.class);
    private static final String JMX_SHUTDOWN_COMMAND = "shutdown";

    /**
     * Returned by load when neither the pending buffer nor the DAO holds the statistic, so an
     * unseen statistic starts at 0.
     */
    private static final double DEFAULT_STATISTIC_VALUE = 0D;

    private final MacroStatisticsDAO statisticsDAO;
    private final int numberOfUpdatesToTriggerPersist;
    private final long maxMilliPeriodToTriggerPersist;

    /**
     * The collection of statistics which are yet to be persisted, where Entries in the map represent the CURRENT
     * value for a specific statistic in-memory, for which the persisted value may not yet be up-to-date.
     * Thus, in {@link #load(Identifier)}, we must check if the identifier exists in this map to retrieve the
     * latest statistic value.
     */
    private Map<MacroStatistic.Identifier, MacroStatistic> pendingWriteBehindUpdates = new HashMap<>();
    /**
     * Stays 0 until afterPropertiesSet runs. Until then the time check always passes, so the first
     * update is persisted at once.
     */
    private long nextPersistAutoTriggerTimestamp;

    public MacroStatisticBufferedIOAbstractionLayer(MacroStatisticsDAO statisticsDAO,
                                                    int numberOfUpdatesToTriggerPersist,
                                                    long maxMilliPeriodToTriggerPersist) {
        this.statisticsDAO = statisticsDAO;
        this.numberOfUpdatesToTriggerPersist = numberOfUpdatesToTriggerPersist;
        this.maxMilliPeriodToTriggerPersist = maxMilliPeriodToTriggerPersist;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both thresholds must be positive; the builder's setters do not check them.
        Preconditions.checkNotNull(statisticsDAO, "Stats DAO cannot be null!");
        Preconditions.checkArgument(numberOfUpdatesToTriggerPersist > 0,
                "numberOfUpdatesToTriggerPersist must be greater than zero!");
        Preconditions.checkArgument(maxMilliPeriodToTriggerPersist > 0,
                "maxMilliPeriodToTriggerPersist must be greater than zero!");

        resetAutoPersistTimestamp();
    }

    /**
     * With the clock at 1000 and a period of 30000, the next deadline is 31000. DateTimeUtils is
     * used so the clock can be fixed in tests.
     */
    void resetAutoPersistTimestamp() {
        nextPersistAutoTriggerTimestamp = DateTimeUtils.currentTimeMillis() + maxMilliPeriodToTriggerPersist;
    }

    @Override
    public Double load(Identifier key) throws Exception {
        // Check the write-behind set first, then fall back to the DAO.
        MacroStatistic statistic = pendingWriteBehindUpdates.get(key);
        // Pending entries are newer than the DAO copy. Reading the DAO first would return a stale
        // value once the cache evicts an entry that has not been flushed.
        if (statistic == null) {
            statistic = statisticsDAO.getMacroStatistic(key);
        }

        return statistic == null ? MacroStatisticBufferedIOAbstractionLayer.DEFAULT_STATISTIC_VALUE : statistic.getValue();
    }

    @Override
    public void onStatisticUpdate(MacroStatistic update) {
        // A later update for the same id replaces the earlier one, so the map size counts distinct
        // statistics, not updates.
        pendingWriteBehindUpdates.put(update.getId(), update);

        if (persistenceShouldBeTriggered()) {
            persistPendingUpdates();
            resetAutoPersistTimestamp();
        }
    }

    @Override
    public Collection<String> getStatisticTypeNamesValidForUpdate() {
        return Collections2.transform(statisticsDAO.getAllStatisticTypes(),
                new Function<MacroStatisticTypeSpecification, String>() {
                    @Override
                    public String apply(MacroStatisticTypeSpecification input) {
                        return input.getName();
                    }
                });
    }

    @Override
    public void onEndOfDay() {
        LOGGER.info(String.format("End of day notification received. Persisting remaining %d updates.", pendingWriteBehindUpdates.size()));
        persistPendingUpdates();
    }

    @Override
    public void handleJmxEvent(String message) {
        if (JMX_SHUTDOWN_COMMAND.equals(message)) {
            LOGGER.info(String.format("JMX shutdown notification received. Persisting remaining %d updates.", pendingWriteBehindUpdates.size()));
            persistPendingUpdates();
        }
    }

    private boolean persistenceShouldBeTriggered() {
        if (pendingWriteBehindUpdates.isEmpty()) {
            resetAutoPersistTimestamp();
            return false;
        }
        // Trigger persist of pending statistics when:
        // 1. Number of updates exceeds the configured limit
        if (pendingWriteBehindUpdates.size() >= numberOfUpdatesToTriggerPersist) {
            LOGGER.info(String.format("Number of pending statistics updates has exceeded configured limit (%d), triggering persistence to DAO...",
                    numberOfUpdatesToTriggerPersist));
            return true;
        }

        // 2. The pending updates have existed for longer than x milliseconds
        if (DateTimeUtils.currentTimeMillis() >= nextPersistAutoTriggerTimestamp) {
            LOGGER.info(String.format("Maximum delay of %dms has been observed. Persisting %d updates to DAO...",
                    maxMilliPeriodToTriggerPersist, pendingWriteBehindUpdates.size()));
            return true;
        }
        return false;
    }

    private void persistPendingUpdates() {
        // Captured before the DAO call, so it can be compared with the count the DAO reports.
        int expectedUpdates = pendingWriteBehindUpdates.size();
        if(expectedUpdates > 0) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            int actualUpdates = statisticsDAO.updateAllMacroStatistics(pendingWriteBehindUpdates.values());
            stopwatch.stop();
            LOGGER.info("Persistence completed in: " + stopwatch);
            if (expectedUpdates != actualUpdates) {
                LOGGER.warn(
                        String.format(
                                "Number of reported updates from StatisticsDAO does not match expected value. (Expected: %d, Actual: %d)",
                                expectedUpdates,
                                actualUpdates
                                     )
                );
            }
        } else {
            LOGGER.info("There are no profiles to load to DB");
        }
        // The buffer is dropped even when the DAO reports fewer rows than expected; that case is
        // only logged. If the DAO throws, this line is not reached and the entries stay pending.
        pendingWriteBehindUpdates = new HashMap<>();
        System.gc();
        resetAutoPersistTimestamp();
    }

}
