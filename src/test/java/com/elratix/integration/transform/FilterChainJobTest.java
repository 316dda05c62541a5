/*
 * Runs the filter-chain job over a START_OF_DAY for business date 20240305 and four EXEC lines,
 * then reads three sinks. "out" holds events that pass every check, with derived fields and an
 * ENCODING header. "fail" holds rejected events, with LAST_EXCEPTION and PROCESSING_STATE headers.
 * "dq" holds a data-quality warning for an event that still passed.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: examples/transform-filter-chain.xml on a hand-made file. */
public class FilterChainJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsAreTransformedCheckedAndFailuresLogged() throws Exception {
        try (JobRun run = new JobRun().start("transform-filter-chain.xml", "in.dir", folder.getRoot())) {
            // A1 is complete. The second EXEC has no clientOrderId. A3 has trade date 04/03. A4
            // has side 1 and a blank trader.
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"START_OF_DAY\",\"market\":\"XLON\",\"businessDate\":\"20240305\"}\n"
                    + "{\"eventType\":\"EXEC\",\"clientOrderId\":\"A1\",\"account\":\"AC9\",\"symbol_in\":\"VOD\",\"tradeDate\":\"05/03/2024\",\"side\":\"9\",\"ts_text\":\"2024-03-05 09:31:00\",\"trader\":\"T\"}\n"
                    + "{\"eventType\":\"EXEC\",\"account\":\"AC9\",\"symbol_in\":\"VOD\",\"tradeDate\":\"05/03/2024\"}\n"
                    + "{\"eventType\":\"EXEC\",\"clientOrderId\":\"A3\",\"account\":\"AC9\",\"symbol_in\":\"BP\",\"tradeDate\":\"04/03/2024\"}\n"
                    + "{\"eventType\":\"EXEC\",\"clientOrderId\":\"A4\",\"account\":\"AC9\",\"symbol_in\":\"BP\",\"tradeDate\":\"05/03/2024\",\"side\":\"1\",\"ts_text\":\"2024-03-05 10:00:00\",\"trader\":\" \"}\n");
            List<Dumped> out = run.await("out", 2);
            // The three failures are the start of day, the missing id and the wrong date, in that
            // order.
            List<Dumped> fail = run.await("fail", 3);
            // A4 lands both here and in "out", so a warning does not stop an event.
            List<Dumped> dq = run.await("dq", 1);

            Dumped a1 = out.get(0);
            assertEquals("ABC", a1.get("SOURCE"));
            assertEquals("AC9", a1.get("ACCOUNT_COPY"));
            assertEquals("VOD.L", a1.get("SYMBOL_OUT"));
            assertEquals("UNKNOWN", a1.get("SIDE_TEXT"));
            // 09:31:00 on 2024-03-05 read as UTC is 1709596800 s plus 34260 s, which is
            // 1709631060000 ms.
            assertEquals("1709631060000", a1.get("TS_EPOCH"));
            assertEquals("ENCODING_NORMAL", a1.header.get("ENCODING"));
            Dumped a4 = out.get(1);
            // Side "1" maps to BUY, while A1's "9" fell through to UNKNOWN.
            assertEquals("BUY", a4.get("SIDE_TEXT"));
            // A3 took a number too before its trade date was checked
            assertEquals(Integer.parseInt(a1.get("SEQ")) + 2, Integer.parseInt(a4.get("SEQ")));

            // the start of day passes the filters too, and has no CLIENTORDERID
            assertEquals("START_OF_DAY", fail.get(0).get("EVENTTYPE"));
            // This is the EXEC without clientOrderId. A gap of only 2 in SEQ between A1 and A4
            // shows it took no number.
            assertEquals("Field CLIENTORDERID must be set", fail.get(1).header.get("LAST_EXCEPTION"));
            assertEquals("PROCESSING_FAILED", fail.get(1).header.get("PROCESSING_STATE"));
            assertTrue(fail.get(2).header.get("LAST_EXCEPTION"),
                    fail.get(2).header.get("LAST_EXCEPTION").endsWith("contains date '20240304' which is not the current business date '20240305'"));
            // The trailing space is part of the expected text.
            assertEquals("WARNING : SIDE is present and has value 1 yet TRADER is empty or null ", dq.get(0).get("WARN_LOG"));
        }
    }
}
