/*
 * Runs the md-*.xml examples on hand-written JSON events against md-store.csv and checks the
 * fields each job put on enriched events and the errors on failed ones. runExample writes the
 * events file into the watched directory, starts the job with the store path and waits for the
 * processed marker before closing the run; MarketData2JobsTest reuses it with md2-store.csv. run
 * wraps the events in one JSON array and fills the enriched and failed fields, which assertFields
 * reads as name and value pairs. The last test starts md-check.xml on its own thread because that
 * bean's init never returns.
 */
package com.elratix.integration.enrich.mdcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import com.elratix.integration.test.MDSTestBean_1Hour;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The md-*.xml examples run on events made by hand against the shipped market-data file. */
public class MarketDataJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Dumped> enriched;
    private List<Dumped> failed;

    /**
     * Runs a shipped md-*.xml or md2-*.xml example as Main does, with the shipped store file, on a file
     * of events made by hand in the watched directory, until the file is processed.
     */
    static JobRun runExample(File in, String store, String xml, String events) throws Exception {
        // The events file is in place before the job starts watching the directory.
        Files.write(new File(in, "events.json").toPath(), events.getBytes(StandardCharsets.UTF_8));
        JobRun run = new JobRun();
        // The run is closed before returning, yet callers still read its recorded events
        // afterwards.
        try (run) {
            run.start(xml, "in.dir", in, "md.store.file", shipped(store));
            // Waiting for the .processed marker is what ends the run; the caller then reads the
            // dumps.
            JobRun.await(() -> new File(in, "events.json.processed").exists(), "events processed");
        }
        return run;
    }

    static String shipped(String store) throws Exception {
        // File(URI) accepts only file: URIs, so the example must be on disk rather than inside a
        // jar; a missing resource gives a NullPointerException.
        return new File(MarketDataJobsTest.class.getClassLoader().getResource("examples/" + store).toURI()).getAbsolutePath();
    }

    /** Runs the example on the events, as one JSON array, and keeps what its dumps "enriched" and "failed" logged. */
    private void run(String xml, String... events) throws Exception {
        JobRun run = runExample(folder.getRoot(), "md-store.csv", xml, "[" + String.join(",", events) + "]");
        enriched = run.events("enriched");
        failed = run.events("failed");
    }

    /** Each (name, value) pair must be the printed value of that field ("header.NAME" for a header field). */
    static void assertFields(Dumped event, String... keyValues) {
        // Steps by two over name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < keyValues.length; i += 2) {
            // The message names the field and prints the whole event.
            assertEquals(keyValues[i] + " of " + event, keyValues[i + 1], event.get(keyValues[i]));
        }
    }

    @Test
    public void isinLookupRanksGroupListingsByAdvAndMatchesAlternateCurrencies() throws Exception {
        // Events: ISIN by group, ISIN as SECURITYID on XETR, a GBP price on XLON, and an unknown
        // ISIN.
        run("md-instrument-isin.xml",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SECURITYIDTYPE\":\"ISIN\",\"SECURITYID\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"EXCHANGEID\":\"XETR\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"ISIN\":\"GB00BP6MXD84\",\"CURRENCY\":\"GBP\",\"EXCHANGEID\":\"XLON\",\"PRICE\":\"27.5\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"ISIN\":\"XX0000000000\",\"CURRENCY\":\"EUR\",\"EXCHANGEID\":\"XPAR\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(3, enriched.size());
        // XETR comes first in the group, but XPAR has the larger 30-day ADV
        assertFields(enriched.get(0), "INSTRUMENTID", "1001", "EXCHANGEID", "XPAR", "UMIC", "XPAR", "SYMBOL", "TTE",
                "SECURITYID", "FR0000120271", "SECURITYIDTYPE", "ISIN", "VALOREN", "1234567", "BOURSECODE", "TTE",
                "MICNAME", "Euronext Paris", "ADV", "1500000");
        // An explicit EXCHANGEID picks that listing, even with a smaller ADV.
        assertFields(enriched.get(1), "INSTRUMENTID", "1002", "EXCHANGEID", "XETR", "SYMBOL", "TOTB.DE", "ADV", "90000");
        // The listing trades in GBX, so 27.5 pounds becomes 27.5 x 100 = 2750.00 pence.
        assertFields(enriched.get(2), "INSTRUMENTID", "1003", "CURRENCY", "GBX", "PRICE", "2750.00", "ADV", "9000000");
        assertEquals(1, failed.size());
        assertFields(failed.get(0), "ISIN", "XX0000000000");
        // Only the start of the message is checked.
        assertTrue(failed.get(0).get("header.LAST_EXCEPTION").startsWith("Failed to find instrument"));
    }

    @Test
    public void symbolLookupByMarketOrGroup() throws Exception {
        run("md-instrument-symbol.xml",
                "{\"SYMBOL\":\"TTE\",\"EXCHANGEID\":\"XPAR\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"TOTB.DE\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        // SHEL fails here, while the native-ticker job accepts it; the legacy test shows this
        // listing's SYMBOL is SHEL.L.
        assertEquals(2, enriched.size());
        assertFields(enriched.get(0), "INSTRUMENTID", "1001", "SECURITYID", "FR0000120271", "CURRENCY", "EUR",
                "VALOREN", "1234567", "MICNAME", "Euronext Paris");
        assertFields(enriched.get(1), "INSTRUMENTID", "1002", "EXCHANGEID", "XETR", "UMIC", "XETR");
        assertEquals(1, failed.size());
        assertFields(failed.get(0), "header.LAST_EXCEPTION", "Unsupported instrument SHEL on market XLON");
    }

    @Test
    public void nativeTickerLookupKeepsTheClientSymbol() throws Exception {
        run("md-instrument-native-ticker.xml",
                "{\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"TOTB\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"SHEL.L\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(2, enriched.size());
        // The client's SHEL stays in SYMBOL and also fills SECURITYID, with type EXCHANGESYMBOL.
        assertFields(enriched.get(0), "SYMBOL", "SHEL", "INSTRUMENTID", "1003", "SECURITYID", "SHEL",
                "SECURITYIDTYPE", "EXCHANGESYMBOL", "ISIN", "GB00BP6MXD84", "CURRENCY", "GBX");
        assertFields(enriched.get(1), "SYMBOL", "TOTB", "INSTRUMENTID", "1002", "EXCHANGEID", "XETR");
        assertEquals(1, failed.size());
        // SHEL.L is not accepted as a native ticker.
        assertFields(failed.get(0), "header.LAST_EXCEPTION", "Unsupported native exchange ticker SHEL.L on market XLON");
    }

    @Test
    public void dailyStaticDataOfTheBusinessDayAndControlEventsPassing() throws Exception {
        // A control event, 1001 on 2 January with and without UMIC, and 1001 on 3 January.
        run("md-daily-static.xml",
                "{\"EVENTCATEGORY\":\"CONTROL_EVENT\",\"EVENTTYPE\":\"START_OF_DAY\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"INSTRUMENTID\":\"1001\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"UMIC\":\"XPAR\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"INSTRUMENTID\":\"1001\",\"MARKETBUSINESSDAY\":\"20240103\",\"EXCHANGEID\":\"XPAR\",\"UMIC\":\"XPAR\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"INSTRUMENTID\":\"1001\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\"}");

        assertEquals(3, enriched.size());
        // The control event passes through with no daily fields.
        assertFields(enriched.get(0), "EVENTTYPE", "START_OF_DAY", "ADV30", null);
        assertFields(enriched.get(1), "PREVIOUSDAYTRADEDVOLUME", "1200000", "ADV30", "1500000", "OPENPRICE", "60",
                "PREVIOUSCLOSEPRICE", "59.8", "OPENAUCTIONPRICE", "60", "OPENAUCTIONQUANTITY", "50000", "CLOSEPRICE", "60.5");
        // without UMIC the segment is null: enriched all the same
        assertFields(enriched.get(2), "UMIC", null, "ADV30", "1500000", "OPENPRICE", "60", "CLOSEPRICE", "60.5");
        assertEquals(1, failed.size());
        // The store has no daily row for 1001 on 3 January.
        assertFields(failed.get(0), "MARKETBUSINESSDAY", "20240103",
                "header.LAST_EXCEPTION", "No DailyStatic data is available for instrument ID 1001 for business day 20240103");
    }

    @Test
    public void legacyBeansChainedOverTheBulkMaps() throws Exception {
        run("md-legacy.xml",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"TOTB\",\"EXCHANGEID\":\"XETR\",\"MARKETBUSINESSDAY\":\"20231229\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"NOPE\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        // Only SHEL gets through both the instrument and the daily lookups.
        assertEquals(1, enriched.size());
        assertFields(enriched.get(0), "INSTRUMENTID", "1003", "SYMBOL", "SHEL.L", "SECURITYIDTYPE", "ISIN",
                "CURRENCY", "GBX", "PREVIOUSDAYTRADEDVOLUME", "8500000", "ADV30", "9000000", "OPENPRICE", "2400.5",
                "PREVIOUSCLOSEPRICE", "2390", "OPENAUCTIONPRICE", "2400", "OPENAUCTIONQUANTITY", "150000",
                "DAYHIGHPRICE", "2425", "DAYLOWPRICE", "2385");
        // TOTB fails after the instrument lookup, so its failed event already carries 1002 and
        // TOTB.DE.
        assertEquals(2, failed.size());
        // 1002 has no daily row of that day; the unknown ticker fails at the first lookup
        assertFields(failed.get(0), "INSTRUMENTID", "1002", "SYMBOL", "TOTB.DE",
                "header.LAST_EXCEPTION", "No DailyStatic data is available for instrument ID 1002 for business day 20231229");
        assertFields(failed.get(1), "header.LAST_EXCEPTION", "Unsupported instrument NOPE on market XLON");
    }

    @Test
    public void instrumentWithEndOfDayQuoteNullsAnEarlierDaysPrice() throws Exception {
        // The same ISIN on 2 and 3 January, and an unknown ISIN.
        run("md-instrument-eod.xml",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240103\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}",
                "{\"ISIN\":\"XX0000000000\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}");

        assertEquals(2, enriched.size());
        // CURRENTPRICE comes from the store, not the event's 60.3, and this job writes
        // InstrumentID in mixed case.
        assertFields(enriched.get(0), "SYMBOL", "TTE", "SECURITYNAME", "TotalEnergies SE", "CURRENTPRICE", "60.5",
                "PRICEDATE", "20240102", "InstrumentID", "1001", "EXCHANGEID", "XPAR", "UMIC", "XPAR", "MICNAME", "Euronext Paris");
        // On 3 January the only quote is from 2 January, so PRICEDATE stays 20240102 and
        // CURRENTPRICE becomes the text null.
        assertFields(enriched.get(1), "InstrumentID", "1001", "PRICEDATE", "20240102", "CURRENTPRICE", "null");
        assertEquals(1, failed.size());
        assertFields(failed.get(0), "ISIN", "XX0000000000", "header.LAST_EXCEPTION", "no instruments found to enrich payload");
    }

    @Test
    public void marketDataCheckFindsTheInstrument() throws Exception {
        // The properties are set before the context is created on the thread below.
        System.setProperty("md.store.file", shipped("md-store.csv"));
        System.setProperty("md.check.instrument", "1001");
        // 3600000 ms is an hour between checks, so the test sees only the first.
        System.setProperty("md.check.sleep.ms", "3600000");
        try (JobRun run = new JobRun(MDSTestBean_1Hour.class)) {
            // the bean's init loops for ever (sleeping an hour between checks), as under Main
            Thread main = new Thread(() -> new ClassPathXmlApplicationContext("examples/md-check.xml"), "md-check");
            // Daemon, so the endless init cannot keep the JVM alive after the tests.
            main.setDaemon(true);
            main.start();
            // A Sleeping message means the first check has finished.
            JobRun.await(() -> run.messages.stream().anyMatch(m -> m.startsWith("Sleeping")), "a check");
            // The first two messages show the check fetched instrument 1001.
            assertEquals("Getting display name for instrument 1001", run.messages.get(0));
            assertEquals("Got instrument from mds", run.messages.get(1));
        }
    }
}
