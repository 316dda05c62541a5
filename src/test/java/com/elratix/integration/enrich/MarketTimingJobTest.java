/*
 * Seeds the market and umarket tables, runs the enrich2-market-timing example on two inputs, and
 * checks MARKETBUSINESSDAY and DELAYUNTIL on each output plus the rows sent to each failure file.
 * timing.csv carries text timestamps and dateroll.csv epoch milliseconds for the same instants, so
 * both processors are expected to give the same results. An event before its market's open is
 * released at the local open plus the delay, one after it at the event time plus the delay, and an
 * unknown market is dropped without a failure.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/enrich2-market-timing.xml: both market-timing processors on the `market` / `umarket` tables. */
public class MarketTimingJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsGetTheirMarketBusinessDayAndReleaseTime() throws Exception {
        ExampleJobRun.update("DELETE FROM market");
        ExampleJobRun.update("DELETE FROM umarket");
        // Columns are market, open, close, time zone and release delay in ms; 900000 ms is 15
        // minutes.
        String market = "INSERT INTO market VALUES (?, ?, ?, ?, ?)";
        ExampleJobRun.update(market, "XLON", "08:00:00", "16:30:00", "Europe/London", 900000);
        ExampleJobRun.update(market, "XNYS", "09:30:00", "16:00:00", "America/New_York", 900000);
        ExampleJobRun.update(market, "XTKS", "09:00:00", "15:00:00", "Asia/Tokyo", 0);
        ExampleJobRun.update(market, "XPAR", "09:00:00", "17:30:00", "Europe/Paris", 0);
        // AIMX is a segment of XLON with its own hours and a 60000 ms delay, resolved in XLON's
        // zone.
        ExampleJobRun.update("INSERT INTO umarket VALUES (?, ?, ?, ?, ?)", "AIMX", "XLON", "08:00:00", "16:30:00", 60000);
        ExampleJobRun.setDatabaseSettingsFromJdbcUrl();

        try (ExampleJobRun run = new ExampleJobRun(folder.getRoot())) {
            // Empty TS on the last row sends it to the failure file rather than the output.
            run.input("timing.csv", "UMIC,EXCHANGEID,TS,SYMBOL",
                    "XLON,XLON,20240315-09:00:00.000,VOD",
                    "XLON,XLON,20240315-07:30:00.000,BP",
                    "AIMX,XLON,20240315-07:30:00.000,ABC",
                    ",XNYS,20240315-13:00:00.000,IBM",
                    "XTKS,XTKS,20240314-23:30:00.000,SONY",
                    "XXXX,XXXX,20240315-09:00:00.000,UNKNOWN",
                    "XLON,XLON,,NOTS");
            // 1710487800000 is 07:30Z and 1710459000000 is 23:30Z on the 14th, matching the text
            // rows above.
            run.input("dateroll.csv", "UMIC,EXCHANGEID,TS,SYMBOL",
                    "XLON,XLON,1710493200000,VOD",
                    "XLON,XLON,1710487800000,BP",
                    ",XNYS,1710507600000,IBM",
                    "XTKS,XTKS,1710459000000,SONY",
                    "XXXX,XXXX,1710493200000,UNKNOWN",
                    "XPAR,XPAR,1710493200000,AIR");
            run.runToCompletion("enrich2-market-timing.xml");

            // Output data keyed by SYMBOL; UNKNOWN is dropped and NOTS fails, leaving 5 of 7 rows.
            Map<Object, Map<String, Object>> timed = run.dataBy("SYMBOL", "market-timing.json");
            assertEquals(5, timed.size());
            assertReleasedAt(timed, "VOD", "20240315", 1710494100000L);   // 09:00Z + 15 min delay
            // London is still on UTC in mid-March, so 07:30Z is before the 08:00 open, and 08:00 +
            // 15 min gives 08:15Z.
            assertReleasedAt(timed, "BP", "20240315", 1710490500000L);    // before the 08:00 open: open + delay
            assertReleasedAt(timed, "ABC", "20240315", 1710489660000L);   // segment: its own open and delay, XLON's zone
            // New York is UTC-4 on 15 March, so 13:00Z is 09:00 local, before 09:30; release is
            // 13:30Z + 15 min = 13:45Z.
            assertReleasedAt(timed, "IBM", "20240315", 1710510300000L);   // EXCHANGEID when no UMIC; 09:30 EDT
            // Tokyo's delay is 0, so the release is the 09:00 JST open, 00:00Z on the 15th.
            assertReleasedAt(timed, "SONY", "20240315", 1710460800000L);  // 23:30Z is already the 15th in Tokyo
            List<Map<String, Map<String, Object>>> failures = run.events("market-timing-failures.json");
            assertEquals(1, failures.size());
            assertEquals("NOTS", failures.get(0).get("data").get("SYMBOL"));
            assertEquals("No event timestamp, cannot determine correct delay", failures.get(0).get("header").get("LAST_EXCEPTION"));

            Map<Object, Map<String, Object>> rolled = run.dataBy("SYMBOL", "dateroll.json");
            // Six rows in: UNKNOWN is dropped and the XPAR row AIR goes to dateroll-failures.json
            // even though XPAR has a market row, leaving four.
            assertEquals(4, rolled.size());
            assertReleasedAt(rolled, "VOD", "20240315", 1710494100000L);
            assertReleasedAt(rolled, "BP", "20240315", 1710490500000L);
            assertReleasedAt(rolled, "IBM", "20240315", 1710510300000L);
            assertReleasedAt(rolled, "SONY", "20240315", 1710460800000L);
            assertFalse(rolled.containsKey("UNKNOWN"));
            failures = run.events("dateroll-failures.json");
            assertEquals(1, failures.size());
            assertEquals("AIR", failures.get(0).get("data").get("SYMBOL"));
        }
    }

    /**
     * The symbol is the assertion message; DELAYUNTIL goes through Number so any numeric type the
     * JSON reader produced compares as a long.
     */
    private static void assertReleasedAt(Map<Object, Map<String, Object>> events, String symbol, String businessDay, long delayUntil) {
        assertEquals(symbol, businessDay, events.get(symbol).get("MARKETBUSINESSDAY"));
        assertEquals(symbol, delayUntil, ((Number) events.get(symbol).get("DELAYUNTIL")).longValue());
    }
}
