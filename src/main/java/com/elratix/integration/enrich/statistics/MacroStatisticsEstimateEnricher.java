package com.elratix.integration.enrich.statistics;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.statistics.idextractors.MacroStatisticIdExtractor;
import com.elratix.integration.enrich.statistics.updaters.StatisticUpdater;
import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatistic.Identifier;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * A data event processor which will update/retrieve (as appropriate) statistics and store them in
 * the relevant field of the data event.
 */
public class MacroStatisticsEstimateEnricher implements DataEventProcessor, InitializingBean {
    /**
     * For each event, statistics are updated first, then injected into the event, and the event is
     * always forwarded to the next processor afterwards.
     */
    private static final Logger LOGGER = LogManager.getLogger(MacroStatisticsEstimateEnricher.class);

    /**
     * The DataEventProcessor by which data events are forwarded to the next item in the processing chain.
     */
    private final DataEventProcessor listener;
    /**
     * The instance responsible for determining the various statistic identifiers which pertain to an event.
     */
    private final MacroStatisticIdExtractor idExtractor;
    /**
     * Map of statistic types to their update logic interface; the value of a statistic under a type may be updated
     * using this value if it exists in a given map.
     */
    private final Map<String, StatisticUpdater> statisticUpdaters;
    /**
     * Map of statistic types to their DataField target; the statistic under a type may be injected into
     * the relevant data field of the event itself if an entry exists in this map.
     */
    private final Map<String, String> statisticInjectionTargets;
    /**
     * statisticsCache - the cache instance used to store computed statistics between events. This typically is configured
     * to push/pull statistic values to/from an underlying database, thus its configuration must be considered carefully.
     */
    private final LoadingCache<MacroStatistic.Identifier, Double> statisticsCache;
    /**
     * A listener which receives callbacks with stat updates which must be persisted - these often occur in response
     * to {@link com.elratix.integration.data.ControlEventType#END_OF_DAY}.
     */
    private final StatisticUpdateListener statisticUpdateListener;

    /**
     * Constructs the instance from the given configuration parameters.
     *
     * @param listener                 The DataEventProcessor by which data events are forwarded to the next item in the processing chain.
     * @param statisticUpdaters        Map of statistic types to their update logic interface; the value of a statistic under a type may be updated
     *                                 using this value if it exists in a given map.
     * @param statisticInjectionTargets Map of statistic types to their DataField target; the statistic under a type may be injected into
     *                                  the relevant data field of the event itself if an entry exists in this map.
     * @param statisticUpdateListener   A listener which receives callbacks with stat updates which must be persisted - these often occur in response
     *                                  to {@link com.elratix.integration.data.ControlEventType#END_OF_DAY}.
     * @param cacheBuilderSpec         The definition of cache storage structure; see {@link CacheBuilderSpec} for details.
     * @param cacheLoader              The loading view onto an underlying storage structure which Loads/persists statistic updates.
     * @param idExtractor              The instance responsible for determining the various statistic identifiers which pertain to an event.
     */
    public MacroStatisticsEstimateEnricher(DataEventProcessor listener,
                                           Map<String, StatisticUpdater> statisticUpdaters,
                                           Map<String, String> statisticInjectionTargets,
                                           StatisticUpdateListener statisticUpdateListener,
                                           CacheBuilderSpec cacheBuilderSpec,
                                           CacheLoader<? super Identifier, Double> cacheLoader,
                                           MacroStatisticIdExtractor idExtractor) {
        this.statisticUpdateListener = statisticUpdateListener;
        this.listener = listener;
        // Copies are taken, so later changes to the caller's maps have no effect. A null map, key
        // or value throws NullPointerException here.
        this.statisticInjectionTargets = ImmutableMap.copyOf(statisticInjectionTargets);
        this.statisticUpdaters = ImmutableMap.copyOf(statisticUpdaters);
        // Each enricher builds its own cache from the given spec and loader.
        this.statisticsCache = CacheBuilder
                .from(cacheBuilderSpec)
                .build(cacheLoader);
        this.idExtractor = idExtractor;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Performing configuration check prior to startup...");
        Preconditions.checkNotNull(statisticUpdateListener,
                "You must provide an update listener! Behaviour is undefined if stats cannot be persisted!");
        Preconditions.checkNotNull(listener,
                "Client adapter listener chain is broken, you must provide a listener!");
        // Check all updaters/injection targets are valid
        Collection<String> validTypeNames = statisticUpdateListener.getStatisticTypeNamesValidForUpdate();
        for (String updaterType : statisticUpdaters.keySet()) {
            if (!validTypeNames.contains(updaterType)) {
                throw new IllegalArgumentException(String.format("Bad \"statisticUpdaters\" config! " +
                        "Attempted to use Statistic type: %s, which is not valid! " +
                        "Valid types are: %s.", updaterType, validTypeNames));
            }
        }
        for (String injectionType : statisticInjectionTargets.keySet()) {
            if (!validTypeNames.contains(injectionType)) {
                throw new IllegalArgumentException(String.format("Bad \"statisticInjectionTargets\" config! " +
                        "Attempted to use Statistic type: %s, which is not valid! " +
                        "Valid types are: %s.", injectionType, validTypeNames));
            }
        }
    }

    @Override
    public boolean process(DataEvent dataEvent) throws Exception {
        // valueOf throws IllegalArgumentException for an unknown category. A missing header throws
        // NullPointerException from toString.
        switch (extractEventType(dataEvent)) {
            case DATA_EVENT:
                onDataEvent(dataEvent);
                break;
            case CONTROL_EVENT:
                onControlEvent(dataEvent);
                break;
            default:
                // Only reached if EventType gains a constant that this switch does not handle.
                throw new AssertionError();
        }
        // Control events are forwarded too, after any end-of-day flush has finished. The
        // downstream result is returned unchanged.
        return listener.process(dataEvent);
    }

    private void onControlEvent(DataEvent dataEvent) {
        // At the moment we only care about end of day events
        if (extractControlEventType(dataEvent) == ControlEventType.END_OF_DAY) {
            statisticUpdateListener.onEndOfDay();
        }
    }

    private void onDataEvent(DataEvent dataEvent) {
        // Step 1. Extract all aggregation ids relevant to this event. Will determine which statistics are updateable/
        // injectable.
        Iterable<Identifier> statIds = idExtractor.getAllIdentifiersForDataEvent(dataEvent);

        // Updating before injecting makes the injected values include this event's contribution.
        updateStatistics(dataEvent, statIds);
        injectStatistics(dataEvent, statIds);
    }

    private EventType extractEventType(DataEvent dataEvent) {
        return EventType.valueOf(dataEvent.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
    }

    private ControlEventType extractControlEventType(DataEvent dataEvent) {
        return ControlEventType.valueOf(dataEvent.getDataField(DataFields.EVENTTYPE.name()).toString());
    }

    private void updateStatistics(DataEvent dataEvent, Iterable<Identifier> identifiers) {
        for (Identifier identifier : identifiers) {
            // Step 1. See if we have an updater for this stat type, if not then skip to next stat type
            StatisticUpdater updater = statisticUpdaters.get(identifier.getType());
            if (updater == null) {
                continue;
            }

            // Step 2. Apply the calculation logic to get the new value
            double initial = statisticsCache.getUnchecked(identifier);
            double updated = updater.updateStatistic(dataEvent, initial);
            // Step 3. If the value has changed, persist the update to cache, and emit a write-behind change
            if (updated != initial) {
                // The cache is written before the listener is notified, so the new value is
                // visible even if the listener's flush throws.
                statisticsCache.put(identifier, updated);
                statisticUpdateListener.onStatisticUpdate(new MacroStatistic(identifier, updated));
            }
        }
    }

    private void injectStatistics(DataEvent dataEvent, Iterable<Identifier> identifiers) {
        for (Identifier identifier : identifiers) {
            // Step 1. See if we have an injection target for this stat type, if not then skip to next stat type
            String injectionTarget = statisticInjectionTargets.get(identifier.getType());
            if (injectionTarget == null) {
                continue;
            }

            // Step 2. Inject to target field.
            dataEvent.setDataField(injectionTarget, statisticsCache.getUnchecked(identifier));
        }
    }

    /**
     * Receives write-behind traffic from the enricher. getStatisticTypeNamesValidForUpdate is also
     * used at startup to validate configuration.
     */
    public interface StatisticUpdateListener {
        /**
         *
         * @return A list of statistic type names which are valid to be updated in the data layer.
         *
         */
        Collection<String> getStatisticTypeNamesValidForUpdate();

        /**
         * A callback which informs implementors that a Statistic instance has been updated with a corresponding
         * result from an update evaluation.
         *
         * @param statisticUpdate The result of a newly-updated in-memory statistic.
         */
        void onStatisticUpdate(MacroStatistic statisticUpdate);

        /**
         * A callback which informs implementors that an end of day control event has been detected.
         * <br>
         * Typically, this implies that we need to write back any pending changes to the data layer.
         */
        void onEndOfDay();
    }
}
