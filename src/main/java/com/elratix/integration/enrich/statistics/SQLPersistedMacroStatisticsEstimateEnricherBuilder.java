/*
 * Assembles a MacroStatisticsEstimateEnricher whose statistics are stored through a SQL DAO over
 * the configured DataSource. Setters gather the configuration. build() then checks the required
 * values and wraps the DAO in a buffered write-behind layer. It fills in default injection targets
 * and a default id extractor when those were left null, then constructs and initializes the
 * enricher. Those defaults are written back into the builder's fields, so a later build() reuses
 * them instead of deriving them again.
 */
package com.elratix.integration.enrich.statistics;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.enrich.statistics.idextractors.AggregationAwareIdExtractor;
import com.elratix.integration.enrich.statistics.idextractors.MacroStatisticIdExtractor;
import com.elratix.integration.enrich.statistics.updaters.StatisticUpdater;
import com.elratix.integration.util.InitializingBeanUtils;
import com.elratix.redeye.statistics.dao.MacroStatisticsDAO;
import com.elratix.redeye.statistics.dao.MacroStatisticsSQLDAO;

import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class SQLPersistedMacroStatisticsEstimateEnricherBuilder {
    /**
     * Defaults for the buffered layer's flush triggers: flush after 1000 pending statistics or
     * after 30000 ms (30 seconds); the layer's own checks reject values that are not greater than
     * zero.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_UPDATES_TO_PERSIST = 1000;
    private static final long DEFAULT_MAX_MILLIS_DELAY_TO_PERSIST = 30000;

    private static final String DEFAULT_ACCOUNT_FIELD_NAME = "CLIENT";
    private static final String DEFAULT_MARKET_BUSINESS_DATE_FIELD_NAME = "MARKETBUSINESSDAY";

    /**
     * Maps aggregation level names to the event field that holds the instrument group id; used
     * only when build() has to create its own AggregationAwareIdExtractor.
     */
    private static final Map<String, String> DEFAULT_AGGREGATION_LEVEL_TO_INSTRUMENT_GROUP = ImmutableMap.<String, String>builder()
            .put("LISTING", "INSTRUMENTID")
            .put("ISIN", "ISIN")
            .build();

    private DataEventProcessor listener;
    private MacroStatisticIdExtractor idExtractor;
    private Map<String, StatisticUpdater> statisticUpdaters;
    private Map<String, String> statisticInjectionTargets;
    private String cacheBuilderSpec;

    private DataSource dataSource;
    private int numberOfUpdatesToTriggerPersist = DEFAULT_MAX_NUMBER_OF_UPDATES_TO_PERSIST;
    private long maxMilliPeriodToTriggerPersist = DEFAULT_MAX_MILLIS_DELAY_TO_PERSIST;

    public MacroStatisticsEstimateEnricher build() {
        // Validation runs first, so missing configuration fails before any DAO or buffered layer
        // is created.
        checkPreconditions();
        MacroStatisticsDAO dao = getSQLDAO(dataSource);
        MacroStatisticBufferedIOAbstractionLayer bufferedIO = getBufferedIOAbstractionLayer(dao,
                numberOfUpdatesToTriggerPersist, maxMilliPeriodToTriggerPersist);

        // With no explicit targets, each updater type is injected into the data field of the same
        // name; for example, an updater keyed "VOLUME" writes its statistic to the field "VOLUME".
        if (statisticInjectionTargets == null) {
            statisticInjectionTargets = getIdentityStatisticInjectionTargets(statisticUpdaters.keySet());
        }
        if (idExtractor == null) {
            idExtractor = getIdExtractor(DEFAULT_AGGREGATION_LEVEL_TO_INSTRUMENT_GROUP,
                    DEFAULT_ACCOUNT_FIELD_NAME,
                    DEFAULT_MARKET_BUSINESS_DATE_FIELD_NAME,
                    dao);
        }
        // The same buffered layer is passed as both the update listener and the cache loader, so a
        // cache miss reads the layer's unflushed updates before the DAO. CacheBuilderSpec.parse
        // throws IllegalArgumentException for a malformed spec.
        MacroStatisticsEstimateEnricher enricher = new MacroStatisticsEstimateEnricher(
                listener, statisticUpdaters, statisticInjectionTargets,
                bufferedIO, CacheBuilderSpec.parse(cacheBuilderSpec), bufferedIO, idExtractor);

        return InitializingBeanUtils.initializeUnchecked(enricher);
    }

    private void checkPreconditions() {
        Preconditions.checkNotNull(listener, "listener cannot be null");
        Preconditions.checkNotNull(statisticUpdaters, "statisticUpdaters cannot be null");
        Preconditions.checkNotNull(cacheBuilderSpec, "cacheBuilderSpec cannot be null");
        Preconditions.checkNotNull(dataSource, "dataSource cannot be null");
        // The null check above must come first; otherwise a null spec would fail here with a bare
        // NullPointerException instead of the named message.
        Preconditions.checkArgument(!cacheBuilderSpec.isEmpty(), "cacheBuilderSpec cannot be an empty string");
    }

    private MacroStatisticsDAO getSQLDAO(DataSource dataSource) {
        return new MacroStatisticsSQLDAO(dataSource);
    }
    private MacroStatisticBufferedIOAbstractionLayer getBufferedIOAbstractionLayer(MacroStatisticsDAO dao,
                                                                                   int numberOfUpdatesToTriggerPersist,
                                                                                   long maxMilliPeriodToTriggerPersist) {
        MacroStatisticBufferedIOAbstractionLayer ioAbstractionLayer =
                new MacroStatisticBufferedIOAbstractionLayer(dao, numberOfUpdatesToTriggerPersist, maxMilliPeriodToTriggerPersist);
        return InitializingBeanUtils.initializeUnchecked(ioAbstractionLayer);
    }

    private MacroStatisticIdExtractor getIdExtractor(Map<String, String> instrumentGroupIdFieldName,
                                                     String accountFieldName,
                                                     String marketBusinessDateFieldName,
                                                     MacroStatisticsDAO dao) {
        // Statistic types are read from the DAO while building, so build() needs the data source
        // to be reachable.
        AggregationAwareIdExtractor extractor = new AggregationAwareIdExtractor(dao.getAllStatisticTypes(),
                instrumentGroupIdFieldName,
                accountFieldName,
                marketBusinessDateFieldName);
        try {
            extractor.afterPropertiesSet();
            return extractor;
        } catch (Exception e) {
            // A checked failure from the extractor's own validation is rethrown as AssertionError,
            // an Error that catch (Exception) handlers do not intercept.
            throw new AssertionError(e);
        }
    }

    private Map<String, String> getIdentityStatisticInjectionTargets(Set<String> typesAndTargets) {
        // Maps.asMap returns a live view over the updaters' key set; the enricher takes an
        // immutable copy in its constructor, so later changes to that set do not reach an enricher
        // that is already built.
        return Maps.asMap(typesAndTargets, Functions.<String>identity());
    }

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setIdExtractor(MacroStatisticIdExtractor idExtractor) {
        this.idExtractor = idExtractor;
    }

    public void setStatisticUpdaters(Map<String, StatisticUpdater> statisticUpdaters) {
        this.statisticUpdaters = statisticUpdaters;
    }

    public void setStatisticInjectionTargets(Map<String, String> statisticInjectionTargets) {
        this.statisticInjectionTargets = statisticInjectionTargets;
    }

    public void setCacheBuilderSpec(String cacheBuilderSpec) {
        this.cacheBuilderSpec = cacheBuilderSpec;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setNumberOfUpdatesToTriggerPersist(int numberOfUpdatesToTriggerPersist) {
        this.numberOfUpdatesToTriggerPersist = numberOfUpdatesToTriggerPersist;
    }

    public void setMaxMilliPeriodToTriggerPersist(long maxMilliPeriodToTriggerPersist) {
        this.maxMilliPeriodToTriggerPersist = maxMilliPeriodToTriggerPersist;
    }
}
