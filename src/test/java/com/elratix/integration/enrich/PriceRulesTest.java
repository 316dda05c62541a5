/*
 * Drives PreviousLastTradePriceEnrich directly, without a job, collecting forwarded events and
 * failure messages through its listener and failure logger. Each trade gets the price of the
 * previous EXEC on its symbol, or its own price for the first one, and ORDER events read the
 * cached price without changing it. A hard limit makes a full cache refuse new symbols; control
 * events pass untouched and events without a category fail.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PriceRulesTest {

    /**
     * Shared by every enricher built in one test, so indexes run on across them; JUnit makes a new
     * instance per test, so each test starts empty.
     */
    private final List<DataEvent> forwarded = new ArrayList<>();
    private final List<Object> failures = new ArrayList<>();

    private PreviousLastTradePriceEnrich enricher(int cacheSize, boolean hardLimit) {
        PreviousLastTradePriceEnrich enricher = new PreviousLastTradePriceEnrich();
        enricher.setCacheSize(cacheSize);
        enricher.setHardLimit(hardLimit);
        enricher.setListener(event -> forwarded.add(event));
        // Keeps only the LAST_EXCEPTION header of each failed event.
        enricher.setFailureLogger(event -> failures.add(event.getHeaderField(HeaderFields.LAST_EXCEPTION)));
        return enricher;
    }

    @Test
    public void aFullCacheRefusesNewSymbolsOnlyUnderTheHardLimit() throws Exception {
        // Cache of one under the hard limit: VOD fills it.
        PreviousLastTradePriceEnrich hard = enricher(1, true);
        assertTrue(hard.process(trade("EXEC", "VOD", "100")));
        // BARC is refused and not forwarded, so forwarded holds three events when this block ends.
        assertFalse(hard.process(trade("EXEC", "BARC", "250")));
        assertTrue(failures.get(0).toString().contains("cache size exceeded"));
        assertTrue(hard.process(trade("EXEC", "VOD", "101")));      // a known symbol still updates
        // Second VOD EXEC gets the previous EXEC price, 100, not its own 101.
        assertEquals("100", forwarded.get(1).getDataField("LASTTRADEDPRICE"));
        assertTrue(hard.process(trade("ORDER", "VOD", "99")));
        assertEquals("101", forwarded.get(2).getDataField("LASTTRADEDPRICE"));

        failures.clear();
        PreviousLastTradePriceEnrich soft = enricher(1, false);
        assertTrue(soft.process(trade("EXEC", "VOD", "100")));
        assertTrue(soft.process(trade("EXEC", "BARC", "250")));
        // Index 4 is the soft enricher's BARC, after three hard forwards and the soft VOD: the
        // full cache still takes it, and as a first trade it gets its own price.
        assertEquals("250", forwarded.get(4).getDataField("LASTTRADEDPRICE"));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void controlEventsPassAndUncategorisedEventsFail() throws Exception {
        PreviousLastTradePriceEnrich enricher = enricher(10, false);
        DataEvent control = new DataEvent();
        control.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.CONTROL_EVENT);
        control.setDataField("EVENTTYPE", "END_OF_DAY");
        assertTrue(enricher.process(control));
        // The control event goes out as the same object.
        assertSame(control, forwarded.get(0));
        assertFalse(control.getData().containsKey("LASTTRADEDPRICE"));

        DataEvent uncategorised = trade("EXEC", "VOD", "100");
        uncategorised.getHeader().remove(HeaderFields.EVENTCATEGORY);
        // Without a category, process returns false and forwards nothing.
        assertFalse(enricher.process(uncategorised));
        assertEquals(1, forwarded.size());
        assertTrue(failures.get(0).toString().startsWith("Unknown message type"));
    }

    /**
     * Builds a DATA_EVENT with the price as text, which is how LASTTRADEDPRICE comes back.
     */
    private static DataEvent trade(String eventType, String symbol, String price) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        event.setDataField("EVENTTYPE", eventType);
        event.setDataField("SYMBOL", symbol);
        event.setDataField("PRICE", price);
        return event;
    }
}
