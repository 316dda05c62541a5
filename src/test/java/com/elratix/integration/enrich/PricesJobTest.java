/*
 * Seeds two executions and a one-line close-price file, runs the enrich2-prices example on five
 * trade rows and one fake market-data row, and checks LASTTRADEDPRICE, the close-price fields and
 * the failure file. A symbol traded earlier in the run takes the previous EXEC price; E2.BARC,
 * never traded in the run, takes it from the executions table. The file path reaches the job
 * through a system property that is set before the run starts.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/enrich2-prices.xml: previous traded price (cache, then `executions`), last close file, fake point MD. */
public class PricesJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsGetPreviousTradedAndLastClosePrices() throws Exception {
        // Only this test's E2- rows are removed, leaving other rows in the shared table.
        ExampleJobRun.update("DELETE FROM executions WHERE EXECID LIKE 'E2-%'");
        String execution = "INSERT INTO executions (EXECID, SYMBOL, TRADEPRICE, TRADETIMESTAMP, EXECUTIONDATEPARTITIONKEY) VALUES (?, ?, ?, ?, ?)";
        // 248 at 09:00 and 252 at 11:00 on 15 March bracket the BARC order at 10:00.
        ExampleJobRun.update(execution, "E2-1", "E2.BARC", 248, LocalDateTime.of(2024, 3, 15, 9, 0), LocalDate.of(2024, 3, 15));
        ExampleJobRun.update(execution, "E2-2", "E2.BARC", 252, LocalDateTime.of(2024, 3, 15, 11, 0), LocalDate.of(2024, 3, 15));
        File priceFile = folder.newFile("lastclose.csv");
        // The first field matches the event ISIN GB0001; S1, 99.3, 15/03/24 and GBP come back as
        // SEDOL, EVALUATEDASK, PRICECHANGEDATE and NOMINALVALUECURRENCY.
        Files.write(priceFile.toPath(), "GB0001,S1,I1,A,ACME,Bond,GB,XLON,99.1,99.2,99.3,15/03/24,GBP\n".getBytes());
        System.setProperty("enrich2.prices.file", priceFile.getAbsolutePath());

        try (ExampleJobRun run = new ExampleJobRun(folder.getRoot())) {
            // The empty PRICE on the last row sends it to prices-failures.json, so the output
            // keyed by PRICE has four entries.
            run.input("prices.csv", "EVENTTYPE,SYMBOL,PRICE,TRANSACTTIME,ISIN",
                    "EXEC,E2.VOD,100,20240315-09:00:00,GB0001",
                    "EXEC,E2.VOD,101,20240315-09:05:00,",
                    "ORDER,E2.VOD,99,20240315-09:10:00,GB0009",
                    "ORDER,E2.BARC,250,20240315-10:00:00,",
                    "EXEC,E2.VOD,,20240315-09:15:00,");
            run.input("fakemd.csv", "SYMBOL", "E2.VOD");
            run.runToCompletion("enrich2-prices.xml");

            Map<Object, Map<String, Object>> byPrice = run.dataBy("PRICE", "prices.json");
            assertEquals(4, byPrice.size());
            assertEquals("100", byPrice.get("100").get("LASTTRADEDPRICE"));   // first trade: its own price
            assertEquals("100", byPrice.get("101").get("LASTTRADEDPRICE"));
            assertEquals("101", byPrice.get("99").get("LASTTRADEDPRICE"));    // orders don't update it
            // BARC gets 248 from executions, not the 11:00 price 252 that is after its 10:00 time;
            // parsing to a number lets "248" and "248.0" both pass.
            assertEquals(248.0, Double.parseDouble((String) byPrice.get("250").get("LASTTRADEDPRICE")), 0);
            assertEquals("20240315-10:00:00", byPrice.get("250").get("TRANSACTTIME"));

            Map<String, Object> closed = byPrice.get("100");
            assertEquals("S1", closed.get("SEDOL"));
            assertEquals("99.3", closed.get("EVALUATEDASK"));
            // 15/03/24 becomes midnight UTC on 15 March 2024 in epoch milliseconds.
            assertEquals(1710460800000L, ((Number) closed.get("PRICECHANGEDATE")).longValue());
            assertEquals("GBP", closed.get("NOMINALVALUECURRENCY"));
            // GB0009 is not in the file, so no close-price fields are added.
            assertFalse(byPrice.get("99").containsKey("SEDOL"));

            List<Map<String, Map<String, Object>>> failures = run.events("prices-failures.json");
            assertEquals(1, failures.size());
            assertTrue(failures.get(0).get("header").get("LAST_EXCEPTION").toString().contains("PRICE: null"));

            double fakePrice = Double.parseDouble((String) run.events("fakemd.json").get(0).get("data").get("LASTTRADEDPRICE"));
            // The fake price is only checked to lie in [0, 100).
            assertTrue(fakePrice >= 0 && fakePrice < 100);
        }
    }
}
