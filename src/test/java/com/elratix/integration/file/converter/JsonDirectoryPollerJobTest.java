/*
 * Starts sources-json-poller.xml with two temporary directories. One holds a plain array of
 * records; in the other, a leading header object supplies header fields for the data objects after
 * it. The test checks the four resulting events, grouped by ORIGINATOR_ID.
 */
package com.elratix.integration.file.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonDirectoryPollerJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void plainAndHeaderedJsonFilesBecomeEvents() throws Exception {
        File plain = folder.newFolder("plain");
        File headered = folder.newFolder("headered");
        Files.write(new File(plain, "orders.json").toPath(),
                "[{\"ORDERID\":\"O1\",\"QTY\":\"5\"},{\"ORDERID\":\"O2\",\"QTY\":7}]".getBytes());
        // The header object makes no event itself; its other keys become header fields of O3 and
        // O4. That is why four events are expected in all.
        Files.write(new File(headered, "events.json").toPath(),
                ("[{\"header\":\"\",\"EVENTCATEGORY\":\"DATA_EVENT\",\"SOURCE_DESCRIPTION\":\"desk-A\"},"
                        + "{\"data\":\"\",\"ORDERID\":\"O3\"},{\"data\":\"\",\"ORDERID\":\"O4\"}]").getBytes());

        try (JobRun run = new JobRun().start("sources-json-poller.xml", "json.dir", plain, "json.headered.dir", headered)) {
            // Waits for four occurrences of the category text, one per expected event, so the
            // plain records carry DATA_EVENT as well.
            run.awaitText("EVENTCATEGORY = DATA_EVENT", 4);
            List<String> events = run.messages;
            // ORIGINATOR_ID holds the source file name and separates the two groups. QTY reads 5
            // and 7 whether it was given as a string or a number.
            String plainEvents = String.join("\n", events.stream().filter(e -> e.contains("ORIGINATOR_ID = orders.json")).toArray(String[]::new));
            assertTrue(plainEvents, plainEvents.contains("ORDERID = O1") && plainEvents.contains("QTY = 5")
                    && plainEvents.contains("ORDERID = O2") && plainEvents.contains("QTY = 7"));
            String headeredEvents = String.join("\n", events.stream().filter(e -> e.contains("ORIGINATOR_ID = events.json")).toArray(String[]::new));
            assertTrue(headeredEvents, headeredEvents.contains("SOURCE_DESCRIPTION = desk-A")
                    && headeredEvents.contains("ORDERID = O3") && headeredEvents.contains("ORDERID = O4"));
            assertEquals(4, events.size());
        }
    }
}
