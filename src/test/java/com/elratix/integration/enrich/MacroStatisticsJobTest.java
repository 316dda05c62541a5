/*
 * Seeds three statistic types and one stored TRADED_QTY value, runs the enrich2-macro-statistics
 * example on four trades and an end-of-day control event, then checks the values put on each event
 * and the rows left in macrostatistic. LISTING-level types are grouped by INSTRUMENTID and the
 * ISIN-level type by ISIN, per account and business day, as the stored rows show. The tables are
 * seeded before the run starts so the job begins from the stored value.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/enrich2-macro-statistics.xml: statistics read from, updated per event and written back to MariaDB. */
public class MacroStatisticsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void statisticsAreUpdatedInjectedAndPersistedAtEndOfDay() throws Exception {
        // Both tables are emptied first so the rows queried at the end come only from this test.
        ExampleJobRun.update("DELETE FROM macrostatistictype");
        ExampleJobRun.update("DELETE FROM macrostatistic");
        // Each pair is a statistic type and the level its group key comes from.
        for (String[] type : new String[][] {{"TRADED_QTY", "LISTING"}, {"NET_QTY", "ISIN"}, {"NOTIONAL", "LISTING"}}) {
            // The cast passes the two strings as the two bind values.
            ExampleJobRun.update("INSERT INTO macrostatistictype VALUES (?, ?)", (Object[]) type);
        }
        // Gives TRADED_QTY for listing 42 a starting value of 1000 on the same account and
        // business day as the trades.
        ExampleJobRun.update("INSERT INTO macrostatistic VALUES (?, ?, ?, ?, ?)", "TRADED_QTY", "42", "ACME", 20240315, 1000.0);

        try (ExampleJobRun run = new ExampleJobRun(folder.getRoot())) {
            // SIDE 1 adds to NET_QTY and SIDE 2 subtracts; notional is LASTSHARES times LASTPX.
            run.input("stats.csv", "EVENTCATEGORY,EVENTTYPE,CLIENT,MARKETBUSINESSDAY,INSTRUMENTID,ISIN,SIDE,LASTSHARES,LASTPX",
                    ",,ACME,20240315,42,GB0001,1,100,10",
                    ",,ACME,20240315,42,GB0001,2,30,10",
                    ",,ACME,20240315,,GB0001,1,5,10",
                    ",,,20240315,42,GB0001,1,5,10",
                    "CONTROL_EVENT,END_OF_DAY,,,,,,,");
            run.runToCompletion("enrich2-macro-statistics.xml");

            List<Map<String, Object>> events = run.events("stats.json").stream().map(event -> event.get("data")).collect(Collectors.toList());
            assertEquals(5, events.size());
            // First buy of 100 at 10: TRADED_QTY 1000 + 100, notional 100 x 10 = 1000.
            assertStatistics(events.get(0), 1100.0, 100.0, 1000.0);   // TRADED_QTY continues from the stored 1000
            // Sell of 30: TRADED_QTY 1100 + 30, NET_QTY 100 - 30, NOTIONAL 1000 + 30 x 10.
            assertStatistics(events.get(1), 1130.0, 70.0, 1300.0);    // a sell lowers NET_QTY
            assertEquals(75.0, events.get(2).get("NET_QTY"));          // no INSTRUMENTID: only the ISIN-level type
            assertFalse(events.get(2).containsKey("TRADED_QTY"));
            assertFalse(events.get(3).containsKey("NET_QTY"));         // no CLIENT: no statistics
            assertEquals("END_OF_DAY", events.get(4).get("EVENTTYPE"));

            // Read after the run completes, so these rows are what the job wrote back by
            // END_OF_DAY.
            List<List<Object>> stored = ExampleJobRun.query("SELECT type, instrument_group_id, account, market_business_day, value FROM macrostatistic ORDER BY type");
            assertEquals(Arrays.asList(
                    Arrays.asList("NET_QTY", "GB0001", "ACME", 20240315, 75.0),
                    Arrays.asList("NOTIONAL", "42", "ACME", 20240315, 1300.0),
                    Arrays.asList("TRADED_QTY", "42", "ACME", 20240315, 1130.0)), stored);
        }
    }

    /**
     * The expected values box to Double, so the injected values must be Doubles, not strings or
     * integers, to be equal.
     */
    private static void assertStatistics(Map<String, Object> data, double tradedQty, double netQty, double notional) {
        assertEquals(tradedQty, data.get("TRADED_QTY"));
        assertEquals(netQty, data.get("NET_QTY"));
        assertEquals(notional, data.get("NOTIONAL"));
        assertTrue(data.containsKey("CLIENT"));
    }
}
