/*
 * Runs the transport-db job over CSV files and checks the rows it writes to orders, executions and
 * uniquecounterpartylist through plain JDBC. setUp takes the database name from jdbc.url and
 * deletes rows with the test ids. The db.bean property selects the "batched" bean instead of the
 * default one, and tearDown clears it. Each run waits until the "persisted" sink has the expected
 * count, ending with the end-of-day event. Failures are then checked on the "failures" sink, and
 * rows through `rows`.
 */
package com.elratix.integration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/transport-db.xml: a CSV of orders, an amend, an execution and a cancel into `orders` and `executions`. */
public class TransportDbJobTest {

    /**
     * Column order of every CSV here; data rows leave EVENTCATEGORY empty.
     */
    private static final String HEADER = "EVENTCATEGORY,EVENTTYPE,CLIENTORDERID,ORIGINALCLIENTORDERID,EXECUTIONID,CLIENT,SYMBOL,SIDE,"
            + "QUANTITY,PRICE,ORDERTYPE,ORDERCAPACITY,CURRENCY,EXCHANGEID,SECURITYTYPE,SECURITYID,ORDERDATETIME,TRADEDATETIME\n";
    /**
     * Only this row sets a category, CONTROL_EVENT; each run waits until it has been forwarded
     * before reading the tables.
     */
    private static final String END_OF_DAY = "CONTROL_EVENT,END_OF_DAY,,,,,,,,,,,,,,,,\n";
    /**
     * O1 is an order, O2 amends O1 to quantity 200, X1 executes 50 at 1.5 on O2, and O3 cancels
     * O2.
     */
    private static final String SAMPLE = HEADER
            + ",ORDER,O1,,,ACME,VOD,1,100,1.5,2,A,GBP,XLON,CS,GB00BH4HKS39,2020-01-02 10:11:12.123,\n"
            + ",AMEND,O2,O1,,ACME,,,200,,,,,,,,2020-01-02 10:12:00.000,\n"
            + ",EXEC,O2,,X1,ACME,VOD,1,50,1.5,,,GBP,XLON,,,,2020-01-02 10:13:00.000\n"
            + ",CANCEL,O3,O2,,ACME,,,,,,,,,,,2020-01-02 10:14:00.000,\n"
            + END_OF_DAY;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String url = System.getProperty("jdbc.url");

    @Before
    public void setUp() throws SQLException {
        Matcher database = Pattern.compile("jdbc:mysql://[^/]+/([^?]+)").matcher(url);
        assertTrue(url, database.find());
        System.setProperty("db.name", database.group(1));
        System.setProperty("in.dir", folder.getRoot().getAbsolutePath());
        // Removes rows of earlier runs, so the expected rows come only from this run.
        update("DELETE FROM orders WHERE CLORDID IN ('O1','O2','O3','R1','R2')");
        update("DELETE FROM executions WHERE EXECID = 'X1'");
        update("DELETE FROM uniquecounterpartylist WHERE CounterParty IN ('ACME','ZETA')");
    }

    @After
    public void tearDown() {
        // Cleared so the next test uses the default bean again.
        System.clearProperty("db.bean");
    }

    @Test
    public void fasterBeanLoadsOrdersExecutionsAndNewCounterparties() throws Exception {
        runSampleAndCheckRows();
    }

    @Test
    public void olderBatchedBeanWritesTheSameRows() throws Exception {
        System.setProperty("db.bean", "batched");
        runSampleAndCheckRows();
    }

    @Test
    public void fasterBeanRejectsDuplicateIdsInABatchAndAmendsWithoutParent() throws Exception {
        String csv = HEADER
                + ",ORDER,R1,,,ZETA,BP,2,10,4.5,2,A,GBP,XLON,CS,GB0007980591,2020-01-03 09:00:00.000,\n"
                + ",ORDER,R1,,,ZETA,BP,2,10,4.5,2,A,GBP,XLON,CS,GB0007980591,2020-01-03 09:00:01.000,\n"
                + ",AMEND,R2,NOPE,,ZETA,,,20,,,,,,,,2020-01-03 09:01:00.000,\n"
                + END_OF_DAY;
        try (JobRun run = run(csv)) {
            // Only the first R1 and the end of day are forwarded; the second R1 in the same batch
            // and the amend of the unknown NOPE both fail.
            JobRun.await(() -> run.logged("persisted").size() == 2, "order and end of day forwarded");
            List<String> failures = run.logged("failures");
            assertEquals(2, failures.size());
            assertTrue(failures.get(0), failures.get(0).contains("LAST_EXCEPTION = Received a duplicate CLIENTORDERID within a batch"));
            assertTrue(failures.get(1), failures.get(1).contains("LAST_EXCEPTION = Couldn't find original order"));
        }
        // Only the first R1 is stored, as a new order (MSGTYPE D) that is its own root; `rows`
        // prints the empty ORIGCLORDID as null.
        assertEquals(List.of("R1 D null R1 2 10.00000000 2 XLON 2020-01-03"),
                rows("SELECT CLORDID, MSGTYPE, ORIGCLORDID, ROOTORDID, SIDE, QUANTITY, ORDTYPE, MIC, ORDERDATEPARTITIONKEY FROM orders WHERE CLORDID IN ('R1','R2')"));
        // The counterparty is recorded even though two of its events failed.
        assertEquals(List.of("ZETA"), rows("SELECT CounterParty FROM uniquecounterpartylist WHERE CounterParty = 'ZETA'"));
    }

    @Test
    public void olderBatchedBeanKeepsPersistingAfterARejectedEvent() throws Exception {
        System.setProperty("db.bean", "batched");
        // R1's unparsable date rejects only R1; the batched bean still persists R2.
        String csv = HEADER
                + ",ORDER,R1,,,ZETA,BP,2,10,4.5,2,A,GBP,XLON,CS,GB0007980591,not-a-date,\n"
                + ",ORDER,R2,,,ZETA,BP,2,10,4.5,2,A,GBP,XLON,CS,GB0007980591,2020-01-03 09:00:00.000,\n"
                + END_OF_DAY;
        try (JobRun run = run(csv)) {
            JobRun.await(() -> run.logged("persisted").size() == 2, "R2 and end of day forwarded");
            List<String> failures = run.logged("failures");
            assertEquals(1, failures.size());
            assertTrue(failures.get(0), failures.get(0).contains("R1"));
        }
        assertEquals(List.of("R2 D"), rows("SELECT CLORDID, MSGTYPE FROM orders WHERE CLORDID IN ('R1','R2')"));
    }

    private void runSampleAndCheckRows() throws Exception {
        try (JobRun run = run(SAMPLE)) {
            // Five forwarded: the four sample events, then the end of day last.
            JobRun.await(() -> run.logged("persisted").size() == 5, "4 events and the end of day forwarded");
            assertEquals("END_OF_DAY", run.events("persisted").get(4).get("EVENTTYPE"));
            assertTrue(run.logged("failures").isEmpty());
        }
        // The amend (G) and cancel (F) carry O1 as root and take side, quantity, order type, MIC
        // and security id from earlier rows; only O1 keeps its milliseconds, printed to six
        // digits.
        assertEquals(List.of(
                "O1 D null O1 1 100.00000000 2 XLON GB00BH4HKS39 2020-01-02 10:11:12.123000 2020-01-02",
                "O2 G O1 O1 1 200.00000000 2 XLON GB00BH4HKS39 2020-01-02 10:12:00 2020-01-02",
                "O3 F O2 O1 1 200.00000000 2 XLON GB00BH4HKS39 2020-01-02 10:14:00 2020-01-02"),
                rows("SELECT CLORDID, MSGTYPE, ORIGCLORDID, ROOTORDID, SIDE, QUANTITY, ORDTYPE, MIC, SECURITYID, ORDERDATETIME,"
                        + " ORDERDATEPARTITIONKEY FROM orders WHERE CLORDID IN ('O1','O2','O3') ORDER BY CLORDID"));
        // The execution is stored as MSGTYPE 8 against O2, with its own date partition key.
        assertEquals(List.of("X1 8 O2 50.00000000 1.50000000 XLON 2020-01-02 10:13:00 2020-01-02"),
                rows("SELECT EXECID, MSGTYPE, CLORDID, LASTQTY, LASTPX, MIC, TRADEDATETIME, EXECUTIONDATEPARTITIONKEY FROM executions WHERE EXECID = 'X1'"));
        assertEquals(List.of("ACME"), rows("SELECT CounterParty FROM uniquecounterpartylist WHERE CounterParty = 'ACME'"));
    }

    private JobRun run(String csv) throws Exception {
        // The job starts first and then finds the file written into in.dir, the folder set in
        // setUp.
        JobRun run = new JobRun().start("transport-db.xml");
        Files.write(new File(folder.getRoot(), "orders.csv").toPath(), csv.getBytes());
        return run;
    }

    private void update(String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** Each row as its columns joined by spaces. */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                // The column count comes from the result's metadata, and String.valueOf prints SQL
                // NULL as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(String.valueOf(rs.getString(i)));
                }
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }
}
