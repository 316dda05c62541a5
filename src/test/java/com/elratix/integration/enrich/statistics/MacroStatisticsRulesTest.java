/*
 * Checks three parts of the macro-statistics enrichment against concrete values. The first is a
 * write-behind buffer over the SQL DAO: it holds updates until enough distinct statistics are
 * pending, and load serves the pending values. The second is an extractor that turns a data event
 * into one identifier per statistic type whose aggregation level has a field in the event. The
 * third is a set of updaters that pull a number from an event and add it or subtract it. The
 * buffer test needs a database reachable through the jdbc.url system property; the other two run
 * in memory.
 */
package com.elratix.integration.enrich.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.idextractors.AggregationAwareIdExtractor;
import com.elratix.integration.enrich.statistics.updaters.ApplyFunctions;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater;
import com.elratix.integration.enrich.statistics.updaters.ExtractFunctions;
import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatistic.Identifier;
import com.elratix.redeye.statistics.MacroStatisticTypeSpecification;
import com.elratix.redeye.statistics.dao.MacroStatisticsSQLDAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class MacroStatisticsRulesTest {

    /**
     * Each type is bound to an aggregation level: TRADED_QTY to LISTING and NET_QTY to ISIN. The
     * extractor maps those levels to event fields, so a type yields an identifier only when its
     * level's field is in the event.
     */
    private static final List<MacroStatisticTypeSpecification> TYPES = Arrays.asList(
            new MacroStatisticTypeSpecification("TRADED_QTY", "LISTING"), new MacroStatisticTypeSpecification("NET_QTY", "ISIN"));

    @Test
    public void writeBehindServesPendingValuesAndPersistsAtTheUpdateLimit() throws Exception {
        // The database URL comes from the jdbc.url system property. Rows for the RULES account are
        // deleted first, so values left by an earlier run can't be served by load or by the DAO
        // lookups below.
        String url = System.getProperty("jdbc.url");
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement delete = connection.prepareStatement("DELETE FROM macrostatistic WHERE account = ?")) {
            delete.setString(1, "RULES");
            delete.executeUpdate();
        }
        MacroStatisticsSQLDAO dao = new MacroStatisticsSQLDAO(new DriverManagerDataSource(url));
        // With 2 as the second argument the trace below holds. Two updates to the same identifier
        // leave one distinct statistic pending and nothing stored. The first update to a second
        // identifier then writes both.
        MacroStatisticBufferedIOAbstractionLayer buffer = new MacroStatisticBufferedIOAbstractionLayer(dao, 2, 3_600_000);
        buffer.afterPropertiesSet();
        Identifier first = new Identifier("TRADED_QTY", "42", "RULES", 20240315);
        Identifier second = new Identifier("NET_QTY", "GB0001", "RULES", 20240315);

        // An identifier with neither a pending nor a stored value loads as 0.0, not null.
        assertEquals(0.0, buffer.load(first), 0);
        buffer.onStatisticUpdate(new MacroStatistic(first, 5));
        // A second update to the same identifier replaces the pending value (5 becomes 6, not 11)
        // and does not add to the count of distinct pending statistics.
        buffer.onStatisticUpdate(new MacroStatistic(first, 6));
        assertNull(dao.getMacroStatistic(first));                // one distinct statistic pending: not yet written
        assertEquals(6.0, buffer.load(first), 0);                 // the pending value wins over the (absent) stored one

        // The second distinct identifier reaches the limit, so both pending values, 6 and -3, are
        // written through the DAO together.
        buffer.onStatisticUpdate(new MacroStatistic(second, -3));
        assertEquals(6.0, dao.getMacroStatistic(first).getValue(), 0);
        assertEquals(-3.0, dao.getMacroStatistic(second).getValue(), 0);
    }

    @Test
    public void idsNeedAnAccountAndNumericDayAndSkipLevelsWithoutAGroup() throws Exception {
        // Levels map to event fields (LISTING to INSTRUMENTID, ISIN to ISIN). CLIENT supplies the
        // account of each identifier and MARKETBUSINESSDAY its day.
        AggregationAwareIdExtractor extractor = new AggregationAwareIdExtractor(TYPES,
                ImmutableMap.of("LISTING", "INSTRUMENTID", "ISIN", "ISIN"), "CLIENT", "MARKETBUSINESSDAY");
        extractor.afterPropertiesSet();

        DataEvent isinOnly = event("CLIENT", "ACME", "MARKETBUSINESSDAY", 20240315, "ISIN", "GB0001");
        // Without an INSTRUMENTID field the LISTING level is skipped, so only the NET_QTY
        // identifier is made.
        assertEquals(Collections.singleton(new Identifier("NET_QTY", "GB0001", "ACME", 20240315)), extractor.getAllIdentifiersForDataEvent(isinOnly));
        // A day given as a string of digits is accepted like a number, and with both level fields
        // present each type yields an identifier.
        assertEquals(2, extractor.getAllIdentifiersForDataEvent(event("CLIENT", "ACME", "MARKETBUSINESSDAY", "20240315", "ISIN", "GB0001", "INSTRUMENTID", 42)).size());
        // A day written with dashes isn't numeric, so no identifier is made at all. Likewise, an
        // event without the CLIENT account field yields none.
        assertEquals(0, extractor.getAllIdentifiersForDataEvent(event("CLIENT", "ACME", "MARKETBUSINESSDAY", "2024-03-15", "ISIN", "GB0001")).size());
        assertEquals(0, extractor.getAllIdentifiersForDataEvent(event("MARKETBUSINESSDAY", 20240315, "ISIN", "GB0001")).size());

        // ISIN, the level of NET_QTY, has no field in this map. The constructor accepts this; only
        // afterPropertiesSet rejects it, with IllegalStateException.
        AggregationAwareIdExtractor missingLevel = new AggregationAwareIdExtractor(TYPES,
                ImmutableMap.of("LISTING", "INSTRUMENTID"), "CLIENT", "MARKETBUSINESSDAY");
        assertThrows(IllegalStateException.class, missingLevel::afterPropertiesSet);
    }

    @Test
    public void updatersBranchOnSideAndTreatMissingOrBadFieldsAsNeutral() {
        // addIfBuySubtractIfSell adds the extracted LASTSHARES to the current value when SIDE is
        // "1" and subtracts it otherwise. That gives 100 + 10 = 110 for a buy, and 100 - 10 = 90
        // both for side "2" and for an event with no SIDE field.
        ExtractAndApplyUpdater net = new ExtractAndApplyUpdater(ExtractFunctions.getFieldFromDataEvent("LASTSHARES"), ApplyFunctions.addIfBuySubtractIfSell());
        assertEquals(110.0, net.updateStatistic(event("SIDE", "1", "LASTSHARES", "10"), 100), 0);
        // LASTSHARES may be a number or a numeric string; both extract the same way.
        assertEquals(90.0, net.updateStatistic(event("SIDE", "2", "LASTSHARES", 10), 100), 0);
        assertEquals(90.0, net.updateStatistic(event("LASTSHARES", "10"), 100), 0);
        // A value that isn't a number contributes nothing, so the current 100 comes back
        // unchanged.
        assertEquals(100.0, net.updateStatistic(event("SIDE", "1", "LASTSHARES", "n/a"), 100), 0);

        // fieldsProduct multiplies the listed fields: 10 x 2.5 = 25. A missing factor is left out
        // of the product rather than zeroing it, so LASTSHARES alone gives 10.
        ExtractAndApplyUpdater notional = new ExtractAndApplyUpdater(ExtractFunctions.fieldsProduct(Arrays.asList("LASTSHARES", "LASTPX")), ApplyFunctions.alwaysAdd());
        assertEquals(25.0, notional.updateStatistic(event("LASTSHARES", "10", "LASTPX", "2.5"), 0), 0);
        assertEquals(10.0, notional.updateStatistic(event("LASTSHARES", "10"), 0), 0);
        // fieldsSum lets the missing B contribute nothing, and alwaysSubtract takes the sum, 3,
        // from 0, giving -3.
        ExtractAndApplyUpdater total = new ExtractAndApplyUpdater(ExtractFunctions.fieldsSum(Arrays.asList("A", "B")), ApplyFunctions.alwaysSubtract());
        assertEquals(-3.0, total.updateStatistic(event("A", "3"), 0), 0);
    }

    /**
     * Arguments alternate field name and value. An odd count throws ArrayIndexOutOfBoundsException
     * when the last name has no value.
     */
    private static DataEvent event(Object... fieldsAndValues) {
        DataEvent event = new DataEvent();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            event.setDataField(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return event;
    }
}
