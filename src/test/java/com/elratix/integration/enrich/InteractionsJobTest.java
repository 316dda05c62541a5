/*
 * Seeds the interactions table, feeds three trader and ISIN events through the
 * enrich2-interactions example job, and checks the counts and averages written to
 * interactions.json. Only rows for the same trader and ISIN, before the event time and inside the
 * window, are counted. An event with no such rows passes on without either field.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/enrich2-interactions.xml: interaction counts and average scores from the `interactions` table. */
public class InteractionsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tradersGetTheirRecentInteractionsOnTheIsin() throws Exception {
        try (ExampleJobRun run = new ExampleJobRun(folder.getRoot())) {
            // Clears rows left by earlier runs; stray T1 rows would change both the count and the
            // average.
            ExampleJobRun.update("DELETE FROM interactions");
            insertInteraction("T1", "GB0001", "2024-03-10T10:00:00Z", 4);
            insertInteraction("T1", "GB0001", "2024-03-14T16:00:00Z", 6);
            insertInteraction("T1", "GB0001", "2024-03-15T12:00:00Z", 9);   // after the event
            insertInteraction("T1", "GB0001", "2024-01-02T10:00:00Z", 1);   // before the 30-day window
            insertInteraction("T1", "GB0002", "2024-03-14T10:00:00Z", 3);
            // All three events carry 1710493200000, which is 2024-03-15T09:00:00Z, so the 12:00
            // row on the 15th is later than every event.
            run.input("interactions.csv", "TRADERID,ISIN,TIMESTAMPINFILEEPOCH",
                    "T1,GB0001,1710493200000",
                    "T1,GB0002,1710493200000",
                    "T2,GB0001,1710493200000");
            run.runToCompletion("enrich2-interactions.xml");

            // Each written event holds a data map, and only that map is kept; the index checks
            // below rely on output order matching the input rows.
            List<Map<String, Object>> events = run.events("interactions.json").stream().map(event -> event.get("data")).collect(Collectors.toList());
            assertEquals(3, events.size());
            // T1 on GB0001 counts the 10 and 14 March rows: 2 interactions, average (4 + 6) / 2 =
            // 5.0.
            assertEquals(2, events.get(0).get("NUM_INTERACTIONS"));
            assertEquals(5.0, events.get(0).get("AVERAGE_INTERACTION_SCORE"));
            assertEquals(1, events.get(1).get("NUM_INTERACTIONS"));
            assertEquals(3.0, events.get(1).get("AVERAGE_INTERACTION_SCORE"));
            // T2 has no rows at all, so its event carries neither field.
            assertEquals("T2", events.get(2).get("TRADERID"));
            assertFalse(events.get(2).containsKey("NUM_INTERACTIONS"));
            assertFalse(events.get(2).containsKey("AVERAGE_INTERACTION_SCORE"));
        }
    }

    /**
     * Parses an ISO-8601 instant into a SQL Timestamp; the bind order is trader, ISIN, time,
     * score.
     */
    private static void insertInteraction(String trader, String isin, String time, double score) throws Exception {
        ExampleJobRun.update("INSERT INTO interactions VALUES (?, ?, ?, ?)", trader, isin, Timestamp.from(Instant.parse(time)), score);
    }
}
