/*
 * Tests three core rules: which events DataEventTransactionManager lets start a transaction,
 * before and after a restart and a start of day; which data field Util.getTransactionId picks for
 * each event type; and the key order of OrderedMap. The manager test shares one commit file across
 * three managers, so what one manager commits or clears is what the next one's init reads back.
 */
package com.elratix.integration.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.persistence.DataEventTransactionManager;
import com.elratix.integration.util.Util;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets only the originator id and the raw data, the two values the first test varies to show
     * that both of them identify a committed event.
     */
    private static DataEvent line(String file, String raw) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.ORIGINATOR_ID, file);
        event.setHeaderField(HeaderFields.ORIGINATOR_RAW_DATA, raw);
        return event;
    }

    @Test
    public void transactionManagerSkipsCommittedEventsAlsoAfterARestartUntilStartOfDay() throws Exception {
        String commitFile = new File(folder.getRoot(), "committed.ids").getPath();
        DataEventTransactionManager manager = new DataEventTransactionManager();
        manager.setCommitFile(commitFile);
        manager.init();
        assertTrue(manager.startTransaction(line("trades.csv", "ACME,1.5")));
        manager.commitTransaction(line("trades.csv", "ACME,1.5"));
        // The same file and raw line as the committed event is refused, while a different line or
        // a different file is still accepted.
        assertFalse(manager.startTransaction(line("trades.csv", "ACME,1.5")));
        assertTrue(manager.startTransaction(line("trades.csv", "BETA,2.0")));
        assertTrue(manager.startTransaction(line("other.csv", "ACME,1.5")));

        // A fresh manager on the same commit file refuses the committed line, so init reads back
        // the commits that the first manager wrote to the file.
        DataEventTransactionManager restarted = new DataEventTransactionManager();
        restarted.setCommitFile(commitFile);
        restarted.init();
        assertFalse(restarted.startTransaction(line("trades.csv", "ACME,1.5")));

        // startOfDay clears the commits both in memory and in the file, since the manager created
        // afterwards from the same file accepts the line again.
        restarted.startOfDay();
        assertTrue(restarted.startTransaction(line("trades.csv", "ACME,1.5")));
        DataEventTransactionManager afterStartOfDay = new DataEventTransactionManager();
        afterStartOfDay.setCommitFile(commitFile);
        afterStartOfDay.init();
        assertTrue(afterStartOfDay.startTransaction(line("trades.csv", "ACME,1.5")));
    }

    @Test
    public void transactionIdFollowsTheEventType() {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.ORIGINATOR_ID, "feed.csv");
        event.setDataField("CLIENTORDERID", "C1");
        event.setDataField("EXECUTIONID", "E1");
        event.setDataField("TRADEID", "T1");
        // Without EVENTTYPE, the originator id is the transaction id.
        assertEquals("feed.csv", Util.getTransactionId(event));
        for (String type : new String[] {"ORDER", "AMEND", "CANCEL"}) {
            event.setDataField("EVENTTYPE", type);
            assertEquals("C1", Util.getTransactionId(event));
        }
        event.setDataField("EVENTTYPE", "EXEC");
        assertEquals("E1", Util.getTransactionId(event));
        event.setDataField("EVENTTYPE", "TRADE");
        assertEquals("T1", Util.getTransactionId(event));
        // A TRADE event without a TRADEID falls back to the originator id.
        event.setDataField("TRADEID", null);
        assertEquals("feed.csv", Util.getTransactionId(event));
    }

    @Test
    public void orderedMapKeepsInsertionOrder() {
        OrderedMap map = new OrderedMap();
        map.put("Z", 1);
        map.put("A", 2);
        map.put("M", 3);
        map.put("Z", 4);
        // Putting Z a second time keeps its first position but replaces its value, as the
        // alphabetical string shows with Z=4.
        assertArrayEquals(new Object[] {"Z", "A", "M"}, map.get_SCHEMA());
        assertEquals("{A=2, M=3, Z=4}", map.toAlphabeticalString());
    }
}
