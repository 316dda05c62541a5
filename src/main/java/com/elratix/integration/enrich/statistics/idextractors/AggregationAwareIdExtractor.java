/*
 * Turns a data event into the identifiers of the macro statistics it feeds, one per configured
 * statistic type. Each identifier holds an instrument group id, the account and the market
 * business day, all read from the event. afterPropertiesSet, run by Spring once the bean is built,
 * checks that every aggregation level used by the configured types maps to an event field name.
 * getAllIdentifiersForDataEvent first reads the account and the business day. Only when both are
 * present does it resolve each level's field to a group id, skipping types whose field held no
 * value.
 */
package com.elratix.integration.enrich.statistics.idextractors;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.elratix.integration.data.DataEvent;
import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatisticTypeSpecification;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class AggregationAwareIdExtractor implements MacroStatisticIdExtractor, InitializingBean, Serializable {

    private static final Logger LOGGER = LogManager.getLogger(AggregationAwareIdExtractor.class);

    private final Collection<MacroStatisticTypeSpecification> validStatisticTypes;
    /**
     * Keys are aggregation levels and values are names of event fields holding the group id for
     * that level, so several statistic types at one level share one field.
     */
    private final Map<String, String> aggregationLevelToInstrumentGroupIdField;
    private final String accountFieldName;
    private final String marketBusinessDateFieldName;

    public AggregationAwareIdExtractor(Collection<MacroStatisticTypeSpecification> validStatisticTypes, Map<String, String> aggregationLevelToInstrumentGroupIdField, String accountFieldName, String marketBusinessDateFieldName) {
        this.validStatisticTypes = validStatisticTypes;
        this.aggregationLevelToInstrumentGroupIdField = aggregationLevelToInstrumentGroupIdField;
        this.accountFieldName = accountFieldName;
        this.marketBusinessDateFieldName = marketBusinessDateFieldName;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Verifying preconditions...");
        Preconditions.checkNotNull(aggregationLevelToInstrumentGroupIdField, "Instrument Group Ids are required to generate statistic IDs");
        Preconditions.checkNotNull(accountFieldName, "Account key is required to to generate statistic IDs");
        Preconditions.checkNotNull(marketBusinessDateFieldName, "Market Business Date key is required to to generate statistic IDs");
        // The collected values are aggregation levels, not type names: with types at levels A and
        // B, the map must have keys A and B or checkState throws IllegalStateException.
        Collection<String> statisticTypeNames = Collections2.transform(validStatisticTypes, new Function<MacroStatisticTypeSpecification, String>() {
            @Override
            public String apply(MacroStatisticTypeSpecification input) {
                return input.getAggregationLevel();
            }
        });
        // Without this check, a level missing from the map would make get return Java null later,
        // which passes the "null" string test and builds an identifier with a null group id.
        Preconditions.checkState(aggregationLevelToInstrumentGroupIdField.keySet().containsAll(statisticTypeNames), String.format("You must provide an entry for all statistic types in aggregationLevelToInstrumentGroupIdField. Types required are: %s", statisticTypeNames));
        LOGGER.info("...preconditions satisfied, bean configuration is valid.");
    }

    @Override
    public Collection<MacroStatistic.Identifier> getAllIdentifiersForDataEvent(DataEvent dataEvent) {
        String accountName = extractAccountName(dataEvent);
        Integer marketBusinessDay = extractMarketBusinessDay(dataEvent);
        // Every identifier needs both values, so a missing or unparseable one yields no
        // identifiers at all; the extract helpers have already logged why.
        if (accountName == null || marketBusinessDay == null) {
            return Collections.emptySet();
        } else {
            // The map is a lazy view, so each get below reads the field from the event again, once
            // per statistic type even when types share a level.
            Map<String, String> aggregationLevelToInstrumentGroupId = getInstrumentGroupIds(dataEvent);
            ImmutableSet.Builder<MacroStatistic.Identifier> identifiers = ImmutableSet.builder();
            for (MacroStatisticTypeSpecification statisticType : validStatisticTypes) {
                String instrumentGroupId = aggregationLevelToInstrumentGroupId.get(statisticType.getAggregationLevel());
                // String.valueOf turns an absent field into the text "null"; a field whose value
                // is literally the string "null" is skipped the same way.
                if ("null".equals(instrumentGroupId)) {
                    LOGGER.debug(String.format("Unable to build id for statistic %s as field \"%s\" contained null.",
                            statisticType.getName(), aggregationLevelToInstrumentGroupIdField.get(statisticType.getAggregationLevel())));
                } else {
                    identifiers.add(new MacroStatistic.Identifier(statisticType.getName(), instrumentGroupId, accountName, marketBusinessDay));
                }
            }
            return identifiers.build();
        }
    }

    /**
     * Wraps the field-name map in a view whose values are this event's field values as strings;
     * nothing is copied, and the view reads from the captured event.
     */
    private Map<String, String> getInstrumentGroupIds(final DataEvent dataEvent) {
        return Collections.unmodifiableMap(Maps.transformValues(aggregationLevelToInstrumentGroupIdField, new Function<String, String>() {
            @Override
            public String apply(String input) {
                // A missing field becomes "null" instead of throwing.
                return String.valueOf(dataEvent.getDataField(input));
            }
        }));
    }

    /**
     * An Integer is used as is, and anything else is parsed from its toString form. A String "17"
     * or a Long 17 gives 17, while a Double 17.0 becomes "17.0", fails parsing, is logged as an
     * error and yields null.
     */
    private Integer extractMarketBusinessDay(DataEvent dataEvent) {
        Object marketBusinessDayObj = dataEvent.getDataField(marketBusinessDateFieldName);
        if (marketBusinessDayObj == null) {
            LOGGER.warn(String.format("Event returned null on key: %s. Cannot update statistics with no Market Business Day!.", marketBusinessDateFieldName));
            return null;
        } else if (marketBusinessDayObj instanceof Integer) {
            return (Integer) marketBusinessDayObj;
        } else {
            try {
                return Integer.valueOf(marketBusinessDayObj.toString());
            } catch (NumberFormatException e) {
                LOGGER.error(String.format("Could not extract market business date at key: %s", marketBusinessDateFieldName), e);
                return null;
            }
        }
    }

    /**
     * Any non-null value is used through its toString, so a numeric account of 42 becomes "42".
     */
    private String extractAccountName(DataEvent dataEvent) {
        Object account = dataEvent.getDataField(accountFieldName);
        if (account == null) {
            LOGGER.warn(String.format("Event returned null on key: %s. Cannot update statistics with no account!.", accountFieldName));
            return null;
        }
        return account.toString();
    }
}
