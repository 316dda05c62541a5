package com.elratix.integration.enrich.mdcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The md-*.xml examples run on events made by hand against the shipped market-data file. */
public class MarketDataJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MarketDataJobRun run(String xml, String... events) throws Exception {
        return MarketDataJobRun.run(xml, folder.getRoot(), "[" + String.join(",", events) + "]");
    }

    private static void assertFields(Map<String, String> event, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i] + " of " + event, keyValues[i + 1], event.get(keyValues[i]));
        }
    }

    @Test
    public void isinLookupRanksGroupListingsByAdvAndMatchesAlternateCurrencies() throws Exception {
        MarketDataJobRun run = run("md-instrument-isin.xml",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SECURITYIDTYPE\":\"ISIN\",\"SECURITYID\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"EXCHANGEID\":\"XETR\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"ISIN\":\"GB00BP6MXD84\",\"CURRENCY\":\"GBP\",\"EXCHANGEID\":\"XLON\",\"PRICE\":\"27.5\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"ISIN\":\"XX0000000000\",\"CURRENCY\":\"EUR\",\"EXCHANGEID\":\"XPAR\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(3, run.enriched.size());
        // XETR comes first in the group, but XPAR has the larger 30-day ADV
        assertFields(run.enriched.get(0), "INSTRUMENTID", "1001", "EXCHANGEID", "XPAR", "UMIC", "XPAR", "SYMBOL", "TTE",
                "SECURITYID", "FR0000120271", "SECURITYIDTYPE", "ISIN", "VALOREN", "1234567", "BOURSECODE", "TTE",
                "MICNAME", "Euronext Paris", "ADV", "1500000");
        assertFields(run.enriched.get(1), "INSTRUMENTID", "1002", "EXCHANGEID", "XETR", "SYMBOL", "TOTB.DE", "ADV", "90000");
        assertFields(run.enriched.get(2), "INSTRUMENTID", "1003", "CURRENCY", "GBX", "PRICE", "2750.00", "ADV", "9000000");
        assertEquals(1, run.failed.size());
        assertFields(run.failed.get(0), "ISIN", "XX0000000000");
        assertTrue(run.failed.get(0).get("header.LAST_EXCEPTION").startsWith("Failed to find instrument"));
    }

    @Test
    public void symbolLookupByMarketOrGroup() throws Exception {
        MarketDataJobRun run = run("md-instrument-symbol.xml",
                "{\"SYMBOL\":\"TTE\",\"EXCHANGEID\":\"XPAR\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"TOTB.DE\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(2, run.enriched.size());
        assertFields(run.enriched.get(0), "INSTRUMENTID", "1001", "SECURITYID", "FR0000120271", "CURRENCY", "EUR",
                "VALOREN", "1234567", "MICNAME", "Euronext Paris");
        assertFields(run.enriched.get(1), "INSTRUMENTID", "1002", "EXCHANGEID", "XETR", "UMIC", "XETR");
        assertEquals(1, run.failed.size());
        assertFields(run.failed.get(0), "header.LAST_EXCEPTION", "Unsupported instrument SHEL on market XLON");
    }

    @Test
    public void nativeTickerLookupKeepsTheClientSymbol() throws Exception {
        MarketDataJobRun run = run("md-instrument-native-ticker.xml",
                "{\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"TOTB\",\"EXCHANGEGROUP\":\"EUROPE\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"SYMBOL\":\"SHEL.L\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(2, run.enriched.size());
        assertFields(run.enriched.get(0), "SYMBOL", "SHEL", "INSTRUMENTID", "1003", "SECURITYID", "SHEL",
                "SECURITYIDTYPE", "EXCHANGESYMBOL", "ISIN", "GB00BP6MXD84", "CURRENCY", "GBX");
        assertFields(run.enriched.get(1), "SYMBOL", "TOTB", "INSTRUMENTID", "1002", "EXCHANGEID", "XETR");
        assertEquals(1, run.failed.size());
        assertFields(run.failed.get(0), "header.LAST_EXCEPTION", "Unsupported native exchange ticker SHEL.L on market XLON");
    }

    @Test
    public void dailyStaticDataOfTheBusinessDayAndControlEventsPassing() throws Exception {
        MarketDataJobRun run = run("md-daily-static.xml",
                "{\"EVENTCATEGORY\":\"CONTROL_EVENT\",\"EVENTTYPE\":\"START_OF_DAY\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"INSTRUMENTID\":\"1001\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"UMIC\":\"XPAR\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"INSTRUMENTID\":\"1001\",\"MARKETBUSINESSDAY\":\"20240103\",\"EXCHANGEID\":\"XPAR\",\"UMIC\":\"XPAR\"}");

        assertEquals(2, run.enriched.size());
        assertFields(run.enriched.get(0), "EVENTTYPE", "START_OF_DAY", "ADV30", null);
        assertFields(run.enriched.get(1), "PREVIOUSDAYTRADEDVOLUME", "1200000", "ADV30", "1500000", "OPENPRICE", "60",
                "PREVIOUSCLOSEPRICE", "59.8", "OPENAUCTIONPRICE", "60", "OPENAUCTIONQUANTITY", "50000", "CLOSEPRICE", "60.5");
        assertEquals(1, run.failed.size());
        assertFields(run.failed.get(0), "MARKETBUSINESSDAY", "20240103",
                "header.LAST_EXCEPTION", "No DailyStatic data is available for instrument ID 1001 for business day 20240103");
    }

    @Test
    public void legacyBeansChainedOverTheBulkMaps() throws Exception {
        MarketDataJobRun run = run("md-legacy.xml",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"SHEL\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"TOTB\",\"EXCHANGEID\":\"XETR\",\"MARKETBUSINESSDAY\":\"20231229\"}",
                "{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SYMBOL\":\"NOPE\",\"EXCHANGEID\":\"XLON\",\"MARKETBUSINESSDAY\":\"20240102\"}");

        assertEquals(1, run.enriched.size());
        assertFields(run.enriched.get(0), "INSTRUMENTID", "1003", "SYMBOL", "SHEL.L", "SECURITYIDTYPE", "ISIN",
                "CURRENCY", "GBX", "PREVIOUSDAYTRADEDVOLUME", "8500000", "ADV30", "9000000", "OPENPRICE", "2400.5",
                "PREVIOUSCLOSEPRICE", "2390", "OPENAUCTIONPRICE", "2400", "OPENAUCTIONQUANTITY", "150000",
                "DAYHIGHPRICE", "2425", "DAYLOWPRICE", "2385");
        assertEquals(2, run.failed.size());
        // 1002 has no daily row of that day; the unknown ticker fails at the first lookup
        assertFields(run.failed.get(0), "INSTRUMENTID", "1002", "SYMBOL", "TOTB.DE",
                "header.LAST_EXCEPTION", "No DailyStatic data is available for instrument ID 1002 for business day 20231229");
        assertFields(run.failed.get(1), "header.LAST_EXCEPTION", "Unsupported instrument NOPE on market XLON");
    }

    @Test
    public void instrumentWithEndOfDayQuoteNullsAnEarlierDaysPrice() throws Exception {
        MarketDataJobRun run = run("md-instrument-eod.xml",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}",
                "{\"ISIN\":\"FR0000120271\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240103\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}",
                "{\"ISIN\":\"XX0000000000\",\"CURRENCY\":\"EUR\",\"MARKETBUSINESSDAY\":\"20240102\",\"EXCHANGEID\":\"XPAR\",\"PRICE\":\"60.3\"}");

        assertEquals(2, run.enriched.size());
        assertFields(run.enriched.get(0), "SYMBOL", "TTE", "SECURITYNAME", "TotalEnergies SE", "CURRENTPRICE", "60.5",
                "PRICEDATE", "20240102", "InstrumentID", "1001", "EXCHANGEID", "XPAR", "UMIC", "XPAR", "MICNAME", "Euronext Paris");
        assertFields(run.enriched.get(1), "InstrumentID", "1001", "PRICEDATE", "20240102", "CURRENTPRICE", "null");
        assertEquals(1, run.failed.size());
        assertFields(run.failed.get(0), "ISIN", "XX0000000000", "header.LAST_EXCEPTION", "no instruments found to enrich payload");
    }

    @Test
    public void marketDataCheckFindsTheInstrument() throws Exception {
        System.setProperty("md.store.file", MarketDataJobRun.storeFile());
        System.setProperty("md.check.instrument", "1001");
        System.setProperty("md.check.sleep.ms", "3600000");
        List<String> logged = new CopyOnWriteArrayList<>();
        MarketDataJobRun.captureLog("com.elratix.integration.test.MDSTestBean_1Hour", logged, () -> {
            // the bean's init loops for ever (sleeping an hour between checks), as under Main
            Thread main = new Thread(() -> new ClassPathXmlApplicationContext("examples/md-check.xml"), "md-check");
            main.setDaemon(true);
            main.start();
            long deadline = System.currentTimeMillis() + 10000;
            while (logged.stream().noneMatch(m -> m.startsWith("Sleeping"))) {
                assertTrue("no check in time", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        });
        assertEquals("Getting display name for instrument 1001", logged.get(0));
        assertEquals("Got instrument from mds", logged.get(1));
    }
}
