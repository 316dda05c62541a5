/*
 * Runs the enrich2-symbology example on one row per symbology and checks the IDCSYMBOL each
 * produces, the rows that pass through without one, and the rows that fail. The SYMBOLOGY column
 * picks the conversion; the other columns give symbol, maturity, option side, strike, security
 * type and multiplier as that conversion needs them. Output is keyed by SYMBOLOGY, so each name
 * must appear once among the rows that succeed.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/enrich2-symbology.xml: each exchange filter behind SymbologyEnrichChain. */
public class SymbologyJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void inputSymbolsBecomeTargetSymbols() throws Exception {
        try (ExampleJobRun run = new ExampleJobRun(folder.getRoot())) {
            // 18 rows: NASDAQ fails, and EUREX_OPT appears twice, the second with month 13, which
            // fails and leaves the key to the first.
            run.input("symbology.csv", "SYMBOLOGY,SYMBOL,MATURITYMONTHYEAR,PUTORCALL,STRIKEPRICE,SECURITYTYPE,CONTRACTMULTIPLIER",
                    "EUREX_OPT,ABC,202403,1,12.5,,",
                    "SCEUREX_OPT,ABC,202403,0,0.5,,",
                    "FUT,ES,202412,,,,",
                    "FUT_SYMBOLMY,ES,202412,,,,",
                    "FUT_SYMBOLSLASHMY,ES,202412,,,,",
                    "FUT_SYMBOLSLASHMYY,Z,202412,,,,",
                    "HSBCFUT_EUREX,FDAX,202403,,,,",
                    "HSBCFUT_GENERIC,ES,202412,,,,",
                    "HSBCFUT_LIFFE,L,202406,,,,",
                    "HSBCFUT_IDEM,FIB,202403,,,,",
                    "HSBCFUT_SAFEX,ALSI,202403,,,,",
                    "KOSPI,KOP,202403,,,,",
                    "EZESOFT_OPT,ABC 03/15/24 P12.50,,,,,",
                    "TRADESTATION_OPT,IBM 012024 C150.5,,,,,",
                    "TIBRA_EUREX,xFDAX03xxx4,,,,FUT,",
                    "TIBRA_LIFFE,xxABC,202412,P,12.5,OPT,100",
                    "NASDAQ,AAPL,,,,,",
                    "EUREX_OPT,ABC,202413,1,12.5,,");
            run.runToCompletion("enrich2-symbology.xml");

            Map<Object, Map<String, Object>> out = run.dataBy("SYMBOLOGY", "symbology.json");
            // 18 rows less the two failures.
            assertEquals(16, out.size());
            // In these literals \\ is one backslash in the symbol.
            String[][] expected = {
                    {"EUREX_OPT", "ABC\\C412.50"}, {"SCEUREX_OPT", "ABC\\O4.50"}, {"FUT", "EP Z24"},
                    {"FUT_SYMBOLMY", "ESZ4"}, {"FUT_SYMBOLSLASHMY", "ES\\Z4"}, {"FUT_SYMBOLSLASHMYY", "FFI\\Z24"},
                    {"HSBCFUT_EUREX", "FDAXH4"}, {"HSBCFUT_GENERIC", "ES\\Z24"}, {"HSBCFUT_LIFFE", "L\\M24"},
                    {"KOSPI", "F:K2I\\H2414"}, {"EZESOFT_OPT", "ABC\\24O15\\12.5"}, {"TRADESTATION_OPT", "IBM\\24A20\\150.5"},
                    {"TIBRA_EUREX", "FDAXH4"}, {"TIBRA_LIFFE", "ABC\\X24\\1250"}};
            for (String[] symbology : expected) {
                // The symbology name is the message, so a mismatch names the row.
                assertEquals(symbology[0], symbology[1], out.get(symbology[0]).get("IDCSYMBOL"));
            }
            // IDEM and SAFEX rows pass through with no IDCSYMBOL and no failure.
            assertFalse(out.get("HSBCFUT_IDEM").containsKey("IDCSYMBOL"));
            assertFalse(out.get("HSBCFUT_SAFEX").containsKey("IDCSYMBOL"));

            List<Map<String, Map<String, Object>>> failures = run.events("symbology-failures.json");
            // Failures keep input order: NASDAQ before the last row.
            assertEquals(2, failures.size());
            assertEquals("NASDAQ", failures.get(0).get("data").get("SYMBOLOGY"));
            assertEquals("202413", failures.get(1).get("data").get("MATURITYMONTHYEAR"));
            for (Map<String, Map<String, Object>> failure : failures) {
                // Each failure also carries PROCESSING_FAILED in its header.
                assertEquals("PROCESSING_FAILED", failure.get("header").get("PROCESSING_STATE"));
            }
        }
    }
}
