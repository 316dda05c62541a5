/*
 * Puts two orders and one execution for a single partition day into the database named by the
 * jdbc.url system property, runs sources-sql-replay.xml over that day, and checks that the events
 * come out ordered by time with the end-of-day control event last.
 */
package com.elratix.integration.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.junit.Test;

public class SqlReplayJobTest {

    @Test
    public void ordersAndExecutionsAreReplayedByTimeThenEndOfDay() throws Exception {
        String url = System.getProperty("jdbc.url");
        try (Connection connection = DriverManager.getConnection(url); Statement sql = connection.createStatement()) {
            // Deleting the day's rows first makes every run start from the same three rows in a
            // shared database.
            sql.executeUpdate("DELETE FROM orders WHERE ORDERDATEPARTITIONKEY = '2031-05-06'");
            sql.executeUpdate("DELETE FROM executions WHERE EXECUTIONDATEPARTITIONKEY = '2031-05-06'");
            sql.executeUpdate("INSERT INTO orders (CLORDID, SYMBOL, QUANTITY, ORDERDATETIME, ORDERDATEPARTITIONKEY) VALUES "
                    + "('R-O1', 'VOD.L', 100, '2031-05-06 09:00:00', '2031-05-06'), ('R-O2', 'BP.L', 200, '2031-05-06 09:00:10', '2031-05-06')");
            // The execution's time lies between the two orders, 5 seconds after R-O1 and 5 before
            // R-O2, so a time-ordered replay gives R-O1, R-E1, R-O2.
            sql.executeUpdate("INSERT INTO executions (EXECID, CLORDID, TRADEPRICE, TRADEDATETIME, EXECUTIONDATEPARTITIONKEY) VALUES "
                    + "('R-E1', 'R-O1', 1.23, '2031-05-06 09:00:05', '2031-05-06')");
        }

        try (JobRun run = new JobRun().start("sources-sql-replay.xml", "replay.start", "2031-05-06 00:00:00", "replay.end", "2031-05-06 23:59:59")) {
            // The test expects END_OF_DAY as the last of four events, so waiting for it is waiting
            // for the whole replay.
            run.awaitText("END_OF_DAY", 1);
            List<String> events = run.messages;
            assertEquals(run.all(), 4, events.size());
            // Column names change on the way: CLORDID comes out as CLIENTORDERID and EXECID as
            // EXECUTIONID, while the datetime keeps its text form.
            assertTrue(events.get(0), events.get(0).contains("CLIENTORDERID = R-O1") && events.get(0).contains("ORDERDATETIME = 2031-05-06 09:00:00"));
            assertTrue(events.get(1), events.get(1).contains("EXECUTIONID = R-E1") && events.get(1).contains("TRADEPRICE = 1.23"));
            assertTrue(events.get(2), events.get(2).contains("CLIENTORDERID = R-O2"));
            assertTrue(events.get(3), events.get(3).contains("EVENTCATEGORY = CONTROL_EVENT") && events.get(3).contains("EVENTTYPE = END_OF_DAY"));
        } finally {
            // Cleared in finally so a failed assertion does not leave the replay window set for
            // later tests.
            System.clearProperty("replay.start");
            System.clearProperty("replay.end");
        }
    }
}
