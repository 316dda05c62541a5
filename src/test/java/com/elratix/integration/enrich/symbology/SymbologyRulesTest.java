/*
 * Checks the symbology enrichers on hand-built future events. The KOSPI enricher builds an output
 * symbol whose last digits come from the second Thursday of the maturity month. The generic
 * futures enricher builds root, month letter and year digits. The chain picks an enricher by a key
 * field and routes each result to a listener or a failure logger. Both enrichers read SYMBOL and
 * MATURITYMONTHYEAR, which the future helper sets.
 */
package com.elratix.integration.enrich.symbology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SymbologyRulesTest {

    @Test
    public void kospiUsesTheSecondThursdayAndPassesOtherSymbolsUntouched() throws Exception {
        FUT_KOSPI_Symbology_Enrich kospi = new FUT_KOSPI_Symbology_Enrich();
        kospi.setInputSymbolFieldName("SYMBOL");
        kospi.setInputMonthYearDateFieldName("MATURITYMONTHYEAR");
        // The output symbol is written to IDCSYMBOL, which the assertions below read back.
        kospi.setOutputSymbolFieldName("IDCSYMBOL");

        DataEvent february = future("KOP", "202402");             // 1 Feb 2024 is a Thursday
        assertTrue(kospi.process(february));
        // After the month letter and two year digits comes the day of the second Thursday. It is
        // 08 when the month starts on a Thursday, and 12 below when the month starts on a Sunday,
        // since its Thursdays then fall on the 5th and 12th.
        assertEquals("F:K2I\\G2408", february.getDataField("IDCSYMBOL"));
        DataEvent june = future("KOP", "202506");                 // 1 Jun 2025 is a Sunday
        assertTrue(kospi.process(june));
        assertEquals("F:K2I\\M2512", june.getDataField("IDCSYMBOL"));

        DataEvent other = future("ES", "202402");
        // A symbol that isn't a KOSPI future still returns true, so the event flows on. No output
        // field is set, and the reason is left in the LAST_EXCEPTION header.
        assertTrue(kospi.process(other));
        assertNull(other.getDataField("IDCSYMBOL"));
        assertTrue(other.getHeaderField(HeaderFields.LAST_EXCEPTION).toString().contains("isn't a KOSPI future"));
    }

    @Test
    public void genericFuturesAcceptOnlyOneOrTwoYearDigitsAndRealMonths() throws Exception {
        FUT_GENERIC_SymbologyEnrich generic = new FUT_GENERIC_SymbologyEnrich();
        generic.setInputSymbolFieldName("SYMBOL");
        generic.setInputMonthYearDateFieldName("MATURITYMONTHYEAR");
        generic.setOutputSymbolFieldName("IDCSYMBOL");

        // Surrounding spaces are trimmed from the symbol. The default year length of one keeps
        // only the last year digit after the month letter, giving ESF4.
        DataEvent oneDigit = future(" ES ", "202401");
        assertTrue(generic.process(oneDigit));
        assertEquals("ESF4", oneDigit.getDataField("IDCSYMBOL"));
        // Month 00, and a value too short to hold a month, both make process return false.
        assertFalse(generic.process(future("ES", "202400")));
        assertFalse(generic.process(future("ES", "2024")));
        // The setter accepts lengths other than 1 or 2, but each later event then fails, with the
        // reason in LAST_EXCEPTION.
        generic.setYearLength(3);
        DataEvent threeDigits = future("ES", "202401");
        assertFalse(generic.process(threeDigits));
        assertTrue(threeDigits.getHeaderField(HeaderFields.LAST_EXCEPTION).toString().contains("only year length 1 or 2"));
    }

    @Test
    public void theChainFailsEventsWithoutAKeyAndPassesControlEventsWhenAsked() throws Exception {
        List<DataEvent> forwarded = new ArrayList<>();
        List<DataEvent> failed = new ArrayList<>();
        SymbologyEnrichChain chain = new SymbologyEnrichChain();
        chain.setKeyField("SYMBOLOGY");
        // The value of the SYMBOLOGY key field selects the enricher from this map.
        chain.setFilterMap(Collections.<String, DataEventFilter>singletonMap("EXAMPLE", new ExampleSymbologyEnrich()));
        chain.setListener(event -> forwarded.add(event));
        chain.setFailurelogger(event -> failed.add(event));

        DataEvent example = future("VOD", null);
        example.setDataField("SYMBOLOGY", "EXAMPLE");
        example.setDataField("SYMBOL_IN", "VOD");
        assertTrue(chain.process(example));
        assertEquals("VOD.L", example.getDataField("SYMBOL_OUT"));
        // A successful pass also sets the ENCODING header to ENCODING_NORMAL.
        assertEquals(DataEventConstants.ENCODING_NORMAL, example.getHeaderField(HeaderFields.ENCODING));

        DataEvent noKey = future("VOD", "202403");
        // Without the key field the event isn't forwarded: process returns false, and the failure
        // logger receives it marked PROCESSING_FAILED.
        assertFalse(chain.process(noKey));
        assertEquals(DataEventConstants.PROCESSING_FAILED, failed.get(0).getHeaderField(HeaderFields.PROCESSING_STATE));

        DataEvent control = new DataEvent();
        control.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.CONTROL_EVENT);
        // Control events are forwarded by default. With propagation off, the same event returns
        // false, so the listener holds only the example event and the first control event, two in
        // all.
        assertTrue(chain.process(control));
        chain.setPropagateControlEvents(false);
        assertFalse(chain.process(control));
        assertEquals(2, forwarded.size());
    }

    private static DataEvent future(String symbol, String monthYear) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        event.setHeaderField(HeaderFields.ORIGINATOR_ID, "rules");
        event.setDataField("SYMBOL", symbol);
        if (monthYear != null) {
            event.setDataField("MATURITYMONTHYEAR", monthYear);
        }
        return event;
    }
}
