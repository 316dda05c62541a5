/*
 * Runs the symbology job on seven events and checks the IDC-style SYMBOL of the five that pass.
 * For CME futures, the month code and one-digit year come from clientSymbol, with the decade taken
 * from the timestamp, so ESZ5 in 2024 gives maturity 202512. For ICE, the symbol is built from the
 * shipped CSV map and maturityMonthYear. A CME option and an ICE symbol missing from the map go to
 * "fail".
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 9: examples/transform-symbology.xml with the shipped TT ICE symbol CSV, on a hand-made file. */
public class SymbologyJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientFutureSymbolsBecomeIdcSymbols() throws Exception {
        try (JobRun run = new JobRun().start("transform-symbology.xml", "in.dir", folder.getRoot())) {
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"venue\":\"CME\",\"securityType\":\"FUT\",\"clientSymbol\":\"ESZ5\",\"timestamp\":\"20240305 10:00:00.0000\"}\n"
                    + "{\"venue\":\"CME\",\"securityType\":\"FUT\",\"clientSymbol\":\"ESH4\",\"timestamp\":\"20240305 10:00:00.0000\"}\n"
                    + "{\"venue\":\"CME\",\"securityType\":\"OPT\",\"clientSymbol\":\"ESZ5\",\"timestamp\":\"20240305 10:00:00.0000\"}\n"
                    + "{\"venue\":\"ICE\",\"securityType\":\"FUT\",\"clientSymbol\":\"CL\",\"maturityMonthYear\":\"202412\"}\n"
                    + "{\"venue\":\"ICE\",\"securityType\":\"OPT\",\"clientSymbol\":\"BRN\",\"putOrCall\":\"CALL\",\"strikePrice\":\"85.5\",\"maturityMonthYear\":\"202503\"}\n"
                    + "{\"venue\":\"ICE\",\"securityType\":\"FUT\",\"clientSymbol\":\"KC\",\"maturityMonthYear\":\"202603\"}\n"
                    + "{\"venue\":\"ICE\",\"securityType\":\"FUT\",\"clientSymbol\":\"ZZ\",\"maturityMonthYear\":\"202603\"}\n");
            List<Dumped> out = run.await("out", 5);
            // The output letters follow futures month codes: Z for December and H for March. BRN
            // becomes B, with the strike appended. KC comes out as KCH6, with no backslashes and a
            // one-digit year.
            assertEquals("[ES\\Z25, ES\\H24, CL\\Z24, B\\H25\\85.5, KCH6]",
                    out.stream().map(e -> e.get("SYMBOL")).collect(Collectors.toList()).toString());
            assertEquals("202512", out.get(0).get("MATURITYMONTHYEAR"));
            // ESH4 in 2024 becomes 202403.
            assertEquals("202403", out.get(1).get("MATURITYMONTHYEAR"));
            List<Dumped> fail = run.await("fail", 2);
            // This is the CME option. The ICE option BRN still passed, so this futures-only rule
            // applies to the CME events.
            assertEquals("This bean should be used only for Futures (FUT) asset class, while the current data event has asserCode  OPT",
                    fail.get(0).header.get("LAST_EXCEPTION"));
            // ZZ has no entry in the map.
            assertEquals("We do not have TT symbol map for symbol: ZZ asset class: FUT", fail.get(1).header.get("LAST_EXCEPTION"));
        }
    }
}
