/*
 * Runs the transform-unique-ids job over a five-line JSON file after seeding one earlier order in
 * the database named by the jdbc.url system property. The order, amend and both execs are awaited
 * on the "out" sink, and the repeated order on the "fail" sink. The assertions show the job
 * replacing client ids with generated UUIDs, keeping the given ids as display ids, and linking
 * amends and execs to the generated order id. An exec for the seeded display id picks up the
 * stored CLORDID.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 5: examples/transform-unique-ids.xml on a hand-made file, with an earlier order in MariaDB. */
public class UniqueIdsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ordersAmendsAndExecsGetUniqueIdsAndRepeatedOrdersFail() throws Exception {
        String url = System.getProperty("jdbc.url");
        // A fresh id each run, so the CLORDID expected at 233 can only come from this seeded row.
        String storedId = UUID.randomUUID().toString();
        try (Connection db = DriverManager.getConnection(url)) {
            // Clears rows with these display ids so repeated runs start from the same database
            // state; the first ORDER for UID-A1 must not look like a repeat.
            db.createStatement().executeUpdate("DELETE FROM orders WHERE DISPLAYORDERID IN ('UID-Z1', 'UID-A1', 'UID-A2')");
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO orders (CLORDID, DISPLAYORDERID, ORDERTIMESTAMP, ORDERDATEPARTITIONKEY)"
                    + " VALUES (?, 'UID-Z1', '2024-03-04 10:00:00', '2024-03-04')")) {
                insert.setString(1, storedId);
                insert.executeUpdate();
            }
        }
        try (JobRun run = new JobRun().start("transform-unique-ids.xml", "in.dir", folder.getRoot())) {
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventType\":\"ORDER\",\"clOrdId\":\"UID-A1\",\"qty\":\"100\"}\n"
                    + "{\"eventType\":\"AMEND\",\"clOrdId\":\"UID-A2\",\"origClOrdId\":\"UID-A1\",\"qty\":\"150\"}\n"
                    + "{\"eventType\":\"EXEC\",\"clOrdId\":\"UID-A1\",\"execId\":\"E1\"}\n"
                    + "{\"eventType\":\"ORDER\",\"clOrdId\":\"UID-A1\",\"qty\":\"200\"}\n"
                    + "{\"eventType\":\"EXEC\",\"clOrdId\":\"UID-Z1\",\"execId\":\"E2\"}\n");
            // Four of the five lines come out: the first ORDER, the AMEND, the EXEC for UID-A1 and
            // the EXEC for UID-Z1; the second ORDER for UID-A1 goes to "fail".
            List<Dumped> out = run.await("out", 4);
            Dumped order = out.get(0);
            String orderId = order.get("CLORDID");
            // CLORDID must be a UUID in canonical form: parsing it and printing it back gives the
            // same string.
            assertEquals(orderId, UUID.fromString(orderId).toString());
            assertEquals("UID-A1", order.get("DISPLAYORDERID"));
            assertEquals(orderId, order.get("ROOTORDID"));

            Dumped amend = out.get(1);
            // The amend points at the order's generated id, not at UID-A1 as in the input.
            assertEquals(orderId, amend.get("ORIGCLORDID"));
            assertEquals("UID-A2", amend.get("DISPLAYORDERID"));
            assertNotEquals(orderId, amend.get("CLORDID"));

            Dumped exec = out.get(2);
            assertEquals("E1", exec.get("DISPLAYEXECID"));
            assertEquals("UID-A1", exec.get("EXEC_DISPLAY_ORDERID"));
            assertEquals(orderId, exec.get("CLORDID"));
            // EXECID is replaced as well, and the given E1 survives only as DISPLAYEXECID.
            assertNotEquals("E1", exec.get("EXECID"));

            // an order of an earlier run, found in the database
            assertEquals(storedId, out.get(3).get("CLORDID"));

            // The repeated ORDER (QTY 200) is refused as a duplicate of UID-A1.
            Dumped repeated = run.await("fail", 1).get(0);
            assertEquals("200", repeated.get("QTY"));
            assertEquals("Duplicate message.", repeated.header.get("LAST_EXCEPTION"));
        }
    }
}
