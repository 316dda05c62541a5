/*
 * Runs the md2-*.xml examples through MarketDataJobsTest.runExample against md2-store.csv, writing
 * the events one JSON object per line, and checks what each job sent to its enriched and failed
 * dumps. Each test calls run or runWith, which fill the enriched and failed fields the assertions
 * then read. Trade times are epoch milliseconds on 2 January 2024, so look-back and business-day
 * results follow from the gaps between them.
 */
package com.elratix.integration.enrich.mdcommon;

import static com.elratix.integration.enrich.mdcommon.MarketDataJobsTest.assertFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The md2-*.xml examples on events made by hand against the shipped md2-store.csv. */
public class MarketData2JobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each run call, in the order the dumps logged them.
     */
    private List<Dumped> enriched;
    private List<Dumped> failed;

    /** Runs the example on the events, one JSON object a line, and keeps what its dumps "enriched" and "failed" logged. */
    private void run(String xml, String... events) throws Exception {
        JobRun run = MarketDataJobsTest.runExample(folder.getRoot(), "md2-store.csv", xml, String.join("\n", events));
        enriched = run.events("enriched");
        failed = run.events("failed");
    }

    /**
     * Sets a system property for one run only; the finally clears it so it cannot reach later
     * tests.
     */
    private void runWith(String property, String value, String xml, String... events) throws Exception {
        System.setProperty(property, value);
        try {
            run(xml, events);
        } finally {
            System.clearProperty(property);
        }
    }

    /**
     * An XPAR equity event; only the instrument and trade time vary between calls.
     */
    private static String equity(String instrumentId, String tradeTime) {
        return "{\"securityType\":\"EQ\",\"instrumentId\":\"" + instrumentId + "\",\"tradeTime\":\"" + tradeTime
                + "\",\"exchangeId\":\"XPAR\",\"umic\":\"XPAR\",\"valoren\":\"1234567\",\"bourseCode\":\"TTE\"}";
    }

    /**
     * 1704189600000 is 2024-01-02T10:00:00Z, the trade time most events here share.
     */
    private static final String FX_2001 = "{\"securityType\":\"FX\",\"instrumentId\":\"2001\",\"tradeTime\":\"1704189600000\"}";

    @Test
    public void lastTradedPriceWithBidAndAskKeptWithinTheMarketBusinessDay() throws Exception {
        // Inputs: 10:00Z, 10:50Z, 3 January 08:30Z, an FX event, 07:20Z, and one event with no
        // instrumentId.
        run("md2-ltp.xml", equity("1001", "1704189600000"), equity("1001", "1704192600000"),
                equity("1001", "1704270600000"), FX_2001, equity("1001", "1704180000000"),
                "{\"securityType\":\"EQ\",\"tradeTime\":\"1704189600000\"}");

        // The 07:20Z event and the one without an instrument fail, leaving four.
        assertEquals(4, enriched.size());
        assertFields(enriched.get(0), "LASTTRADEDPRICE", "60.2", "LASTTRADEDTIMESTAMP,", "1704189540000",
                "LASTBIDPRICE", "60.15", "LASTBIDVOLUME", "300.0", "LASTASKPRICE", "60.25", "LASTASKVOLUME", "700.0");
        // 40 minutes old, same business day: kept; next day's event: the 2 January price is dropped
        assertFields(enriched.get(1), "LASTTRADEDPRICE", "60.5", "LASTTRADEDTIMESTAMP,", "1704190200000");
        // The text "null" and a Java null are different expectations: LASTTRADEDPRICE reads as the
        // text null while LASTBIDPRICE reads as null.
        assertFields(enriched.get(2), "TRADETIME", "1704270600000", "LASTTRADEDPRICE", "null", "LASTBIDPRICE", null);
        assertFields(enriched.get(3), "SECURITYTYPE", "FX", "LASTTRADEDPRICE", null);
        assertEquals(2, failed.size());
        assertFields(failed.get(0), "TRADETIME", "1704180000000",
                "header.LAST_EXCEPTION", "LastTradedPriceEnrichProcessor failed, configured not to continue ");
        assertFields(failed.get(1), "header.LAST_EXCEPTION", "LastTradedPriceEnrichProcessor requires INSTRUMENTID");
    }

    @Test
    public void lookBackLimitTakesThePlaceOfTheBusinessDayCheck() throws Exception {
        // 1800 seconds is 30 minutes: the 09:59Z price is 1 minute old at 10:00Z, but the 10:10Z
        // price is 40 minutes old at 10:50Z, so it is dropped.
        runWith("md2.ltp.max.lookback.seconds", "1800", "md2-ltp.xml",
                equity("1001", "1704189600000"), equity("1001", "1704192600000"));

        assertEquals(2, enriched.size());
        assertFields(enriched.get(0), "LASTTRADEDPRICE", "60.2");
        assertFields(enriched.get(1), "LASTTRADEDPRICE", "null", "LASTTRADEDTIMESTAMP,", null);
    }

    @Test
    public void batchedLastTradedPricesOverTheTickClients() throws Exception {
        // 1003 finds an 08:30Z price; the 07:20Z event for 1001 finds none and, unlike in
        // md2-ltp.xml, is enriched without a price instead of failing.
        run("md2-ltp-parallel.xml",
                "{\"securityType\":\"EQ\",\"instrumentId\":\"1003\",\"tradeTime\":\"1704189600000\"}",
                equity("1001", "1704180000000"));

        assertEquals(2, enriched.size());
        assertFields(enriched.get(0), "INSTRUMENTID", "1003", "LASTTRADEDPRICE", "2401.5",
                "LASTTRADEDTIMESTAMP,", "1704184200000", "LASTBIDPRICE", "2401.0", "LASTASKVOLUME", "300.0");
        assertFields(enriched.get(1), "INSTRUMENTID", "1001", "LASTTRADEDPRICE", null);
        assertTrue(failed.isEmpty());
    }

    @Test
    public void fxFixingPriceIsTheVwapOfTheDaysWindow() throws Exception {
        // FX 2001 gets the VWAP, the equity passes through, and FX 2002 fails for lack of a valid
        // price.
        run("md2-fx-ltp.xml", FX_2001, equity("1001", "1704189600000"),
                "{\"securityType\":\"FX\",\"instrumentId\":\"2002\",\"tradeTime\":\"1704189600000\"}");

        assertEquals(2, enriched.size());
        // (1.1000 x 100 + 1.1010 x 300) / 400; the 18:00 trade is after the 17:00 window end
        assertEquals(1.10075, Double.parseDouble(enriched.get(0).get("LASTTRADEDPRICE")), 1e-9);
        assertFields(enriched.get(1), "SECURITYTYPE", "EQ", "LASTTRADEDPRICE", null);
        assertEquals(1, failed.size());
        assertFields(failed.get(0), "INSTRUMENTID", "2002",
                "header.LAST_EXCEPTION", "MDS didn't return valid last traded price value");
    }

    @Test
    public void fxForwardSymbolFromStandardTenorOrBrokenDate() throws Exception {
        // 30 days becomes the 1M tenor; 2 January to 16 February is 29 + 16 = 45 days, written
        // 45D; the equity keeps its symbol.
        run("md2-fx-forward.xml",
                "{\"securityType\":\"FX\",\"currency1\":\"EUR\",\"currency2\":\"USD\",\"standardPrefix\":\"FWD\",\"daysToMaturity\":\"30\"}",
                "{\"securityType\":\"FX\",\"currency1\":\"EUR\",\"currency2\":\"USD\",\"standardPrefix\":\"FWD\","
                        + "\"tradeDateTime\":\"2024-01-02 10:00:00.000\",\"maturityDate\":\"2024-02-16 10:00:00.000\"}",
                "{\"securityType\":\"EQ\",\"symbol\":\"TTE\"}");

        assertEquals(3, enriched.size());
        assertFields(enriched.get(0), "SYMBOL", "FWDEURUSD1M");
        assertFields(enriched.get(1), "SYMBOL", "FWDEURUSD45D");
        assertFields(enriched.get(2), "SYMBOL", "TTE");
    }

    @Test
    public void marketBusinessDayAndReleaseDelay() throws Exception {
        // XOFF has no business days defined and XNYS is reported unsupported, so both fail.
        run("md2-market-timing.xml",
                "{\"umic\":\"XPAR\",\"exchangeId\":\"XPAR\",\"tradeTime\":\"1704189600000\"}",
                "{\"umic\":\"XPAR\",\"exchangeId\":\"XPAR\",\"tradeTime\":\"1704180600000\"}",
                "{\"exchangeId\":\"XLON\",\"tradeTime\":\"1704180600000\"}",
                "{\"umic\":\"XOFF\",\"exchangeId\":\"XOFF\",\"tradeTime\":\"1704189600000\"}",
                "{\"umic\":\"XNYS\",\"exchangeId\":\"XNYS\",\"tradeTime\":\"1704189600000\"}");

        assertEquals(3, enriched.size());
        // 10:00Z trade: event time + 15 min; 07:30Z (before the 08:00Z open): open + 15 min (XPAR), + 10 min (XLON)
        assertFields(enriched.get(0), "MARKETBUSINESSDAY", "20240102", "DELAYUNTIL", "1704190500000");
        assertFields(enriched.get(1), "MARKETBUSINESSDAY", "20240102", "DELAYUNTIL", "1704183300000");
        // With no umic the exchangeId XLON is used.
        assertFields(enriched.get(2), "MARKETBUSINESSDAY", "20240102", "DELAYUNTIL", "1704183000000");
        assertEquals(2, failed.size());
        assertFields(failed.get(0), "header.LAST_EXCEPTION",
                " combination marketId XOFF and segmentId XOFF  does not have business days defined ");
        assertFields(failed.get(1), "header.LAST_EXCEPTION", "Unsupported market or market segment 'XNYS'");
    }

    @Test
    public void lastTradedPriceThroughTheMarketSession() throws Exception {
        run("md2-ltp-session.xml", equity("1001", "1704189600000"), FX_2001);

        assertEquals(2, enriched.size());
        // ACTID joins instrument and trade time; this job reports LASTTRADEDTIMESTAMP in seconds,
        // 1704189540, not the milliseconds of md2-ltp.xml.
        assertFields(enriched.get(0), "ACTID", "1001-1704189600000", "LASTTRADEDPRICE", "60.2",
                "LASTTRADEDTIMESTAMP,", "1704189540");
        // TICKREQTS is wall-clock time, so it is only checked to be within a minute of now.
        long requested = Long.parseLong(enriched.get(0).get("TICKREQTS"));
        assertTrue(Math.abs(System.currentTimeMillis() - requested) < 60000);
        // The FX event gets IGNORE and no price.
        assertFields(enriched.get(1), "ACTID", "IGNORE", "LASTTRADEDPRICE", null);
    }

    @Test
    public void marketSessionPriceOlderThanTheLookBackIsDropped() throws Exception {
        // The same 30-minute limit on the session job: at 10:50Z the newest price is too old, so
        // LASTTRADEDPRICE reads "null".
        runWith("md2.session.max.lookback.seconds", "1800", "md2-ltp-session.xml",
                equity("1001", "1704192600000"));

        assertEquals(1, enriched.size());
        assertFields(enriched.get(0), "ACTID", "1001-1704192600000", "LASTTRADEDPRICE", "null");
    }
}
