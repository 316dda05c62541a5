/*
 * Checks the order and price lookups against seeded rows in the orders and executions tables. One
 * test runs the lookup example on a JSON file holding an execution and an amend, and reads the
 * dumped events. The other calls ClientAdapterDAOImplementation directly with ids and symbols that
 * have no match.
 */
package com.elratix.integration.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class OrderAndPriceLookupJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unseenOrderIdsAndLastPricesComeFromTheDatabase() throws Exception {
        // Both tests seed the same rows: L-C1 is an original order and L-C2 amends it, and both
        // are shown as L-D1. Trades on LOOK.L are 1.23 at 09:00:05 and 1.25 at 10:00.
        insertOrdersAndExecutions();
        File json = folder.getRoot();
        // The execution refers to its order by the display id L-D1, and the amend gives L-D1 as
        // both its original and root order.
        Files.write(new File(json, "lookups.json").toPath(), ("["
                + "{\"EVENTTYPE\":\"EXEC\",\"EXECID\":\"X1\",\"CLORDID\":\"L-D1\",\"SYMBOL\":\"LOOK.L\",\"PRICE\":\"1.30\",\"TRANSACTTIME\":\"2031-05-06 09:30:00\"},"
                + "{\"EVENTTYPE\":\"AMEND\",\"CLORDID\":\"L-D9\",\"ORIGCLORDID\":\"L-D1\",\"ROOTORDID\":\"L-D1\",\"SYMBOL\":\"LOOK.L\",\"PRICE\":\"1.31\","
                + "\"TRANSACTTIME\":\"2031-05-06 09:31:00\"}]").getBytes());

        // The JSON file is written before the job starts, so the first directory read finds it.
        try (JobRun run = new JobRun().start("sources-order-price-lookup.xml", "json.dir", json)) {
            // The example's dump bean logs with the "dump: " prefix, and the two awaited messages
            // are the execution and the amend.
            run.awaitText("dump: ", 2);
            List<String> events = run.messages;
            // For the execution, L-D1 resolves to L-C2, the later of the two orders (09:05), and
            // 1.23 is the only trade before 09:30, printed with eight decimals. For the amend,
            // L-D1 resolves to L-C2 as the original and to L-C1, whose ORIGCLORDID is NULL, as the
            // root. Its price of 1.30 is the execution's PRICE text, unpadded.
            assertEquals(run.all(), 2, events.size());
            // the execution's order is the latest order shown as L-D1; its previous price the last trade before 09:30
            assertTrue(events.get(0), events.get(0).contains("CLORDID = L-C2") && events.get(0).contains("EXEC_DISPLAY_ORDERID = L-D1")
                    && events.get(0).contains("LASTTRADEDPRICE = 1.23000000"));
            // the amendment's root is the order shown as L-D1 that amends nothing; its price comes from the cache
            assertTrue(events.get(1), events.get(1).contains("ORIGCLORDID = L-C2") && events.get(1).contains("ROOTORDID = L-C1")
                    && events.get(1).contains("DISPLAYORDERID = L-D9") && events.get(1).contains("LASTTRADEDPRICE = 1.30"));
        }
    }

    @Test
    public void lookupsWithoutAMatchKeepTheDisplayIdOrGiveNoPrice() throws Exception {
        insertOrdersAndExecutions();
        // The DAO is built on a plain data source for the same jdbc.url, with no job running.
        ClientAdapterDAO dao = new ClientAdapterDAOImplementation(new DriverManagerDataSource(System.getProperty("jdbc.url")));
        // An id that no order shows is returned unchanged, both as the order id and as the root
        // id.
        assertEquals("L-D404", dao.getOrderIdFromDisplayId("L-D404"));
        assertEquals("L-D404", dao.getRootOrderIdFromDisplayId("L-D404"));
        ZoneId utc = ZoneId.of("UTC");
        // At 09:00:04, one second before the only LOOK.L trade, there is no price. At 09:00:05 the
        // trade counts, so a trade exactly at the given time is included.
        assertNull(dao.getLastPriceBySymbol("LOOK.L", ZonedDateTime.of(2031, 5, 6, 9, 0, 4, 0, utc)));
        assertEquals("1.23000000", dao.getLastPriceBySymbol("LOOK.L", ZonedDateTime.of(2031, 5, 6, 9, 0, 5, 0, utc)));
        // A symbol with no trades gives null rather than a price.
        assertNull(dao.getLastPriceBySymbol("NONE.L", ZonedDateTime.of(2031, 5, 6, 11, 0, 0, 0, utc)));
    }

    private static void insertOrdersAndExecutions() throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("jdbc.url"));
                Statement sql = connection.createStatement()) {
            // Only rows with the L- prefix are deleted, so the seeding can be repeated without
            // duplicates and without touching other tests' rows.
            sql.executeUpdate("DELETE FROM orders WHERE CLORDID LIKE 'L-%'");
            sql.executeUpdate("DELETE FROM executions WHERE EXECID LIKE 'L-%'");
            sql.executeUpdate("INSERT INTO orders (CLORDID, ORIGCLORDID, DISPLAYORDERID, ORDERTIMESTAMP, ORDERDATEPARTITIONKEY) VALUES "
                    + "('L-C1', NULL, 'L-D1', '2031-05-06 09:00:00', '2031-05-06'), ('L-C2', 'L-C1', 'L-D1', '2031-05-06 09:05:00', '2031-05-06')");
            sql.executeUpdate("INSERT INTO executions (EXECID, SYMBOL, TRADEPRICE, TRADETIMESTAMP, EXECUTIONDATEPARTITIONKEY) VALUES "
                    + "('L-E1', 'LOOK.L', 1.23, '2031-05-06 09:00:05', '2031-05-06'), ('L-E2', 'LOOK.L', 1.25, '2031-05-06 10:00:00', '2031-05-06')");
        }
    }
}
