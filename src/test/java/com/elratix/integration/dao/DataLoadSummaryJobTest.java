/*
 * Runs the data-load-summary example with a temporary input directory and a broker URL, drops a
 * three-row CSV file into that directory, and checks the rows that the file and ActiveMQ monitors
 * write to the dataloadsummary table.
 */
package com.elratix.integration.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Takes about a minute: the ActiveMQ updater writes once a minute at the most. */
public class DataLoadSummaryJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Formats each row as version, business date, business-date count/total and failed count,
     * adding " NA" when FileReceivedDate is NA; for example, version 3 of 2031-05-08 with one of
     * three transactions gives "3 2031-05-08 1/3 failed 0".
     */
    private static List<String> rows(Statement sql, String where) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery("SELECT versionID, BusinessDate, BusinessDateTxnCount, TotalTransactions, FailedTransactions,"
                + " FileReceivedDate FROM dataloadsummary WHERE " + where + " ORDER BY versionID, BusinessDate")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3) + "/" + rs.getInt(4) + " failed " + rs.getInt(5)
                        + (rs.getString(6).equals("NA") ? " NA" : ""));
            }
        }
        return rows;
    }

    @Test
    public void fileAndActiveMQMonitorsWriteSummaryRows() throws Exception {
        File in = folder.getRoot();
        // Both properties are set before the context in the try header is built, so its
        // configuration can read them.
        System.setProperty("in.dir", in.getAbsolutePath());
        System.setProperty("amq.url", "tcp://localhost:40464");
        try (Connection connection = DriverManager.getConnection(System.getProperty("jdbc.url"));
                Statement sql = connection.createStatement();
                ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/sources-data-load-summary.xml")) {
            // Rows from earlier runs are deleted first, so the version numbers and counts start
            // afresh.
            sql.executeUpdate("DELETE FROM dataloadsummary WHERE FileName = 'summary-trades.csv' OR FileName LIKE 'ACTIVE_MQ_%'");
            // The file holds two trades on 2031-05-07 and one on 2031-05-08. As the three rows are
            // read one at a time, the versions trace this: version 1 shows 1/1 on 05-07, version 2
            // shows 2/2 on 05-07, and version 3 shows 2/3 on 05-07 and 1/3 on 05-08.
            Files.write(new File(in, "summary-trades.csv").toPath(),
                    "ORDERID,TRADEDATE,QTY\nT1,2031-05-07,100\nT2,2031-05-07,200\nT3,2031-05-08,300\n".getBytes());

            // Ninety seconds leaves room for the once-a-minute ActiveMQ updater to write at least
            // once.
            long deadline = System.currentTimeMillis() + 90000;
            // other jobs of the same JVM may have counted ActiveMQ events of other dates (and failures) already
            String myActiveMQRows = "FileName LIKE 'ACTIVE_MQ_%' AND BusinessDate LIKE '2031-05-0_'";
            // The loop polls every half second until both ActiveMQ dates, 05-07 and 05-08, have a
            // row.
            while (rows(sql, myActiveMQRows).size() < 2) {
                assertTrue("no ActiveMQ summary rows in time", System.currentTimeMillis() < deadline);
                Thread.sleep(500);
            }
            // one new version per completed read (the chain acknowledges each event at once)
            assertEquals("[1 2031-05-07 1/1 failed 0, 2 2031-05-07 2/2 failed 0, 3 2031-05-07 2/3 failed 0, 3 2031-05-08 1/3 failed 0]",
                    rows(sql, "FileName = 'summary-trades.csv'").toString());
            // The ActiveMQ rows are version 1 with per-date counts of 2/2 and 1/1 and no file
            // received date, hence NA. The failed counts are stripped before the comparison.
            assertEquals("[1 2031-05-07 2/2 NA, 1 2031-05-08 1/1 NA]", rows(sql, myActiveMQRows).toString().replaceAll(" failed \\d+", ""));
        }
    }
}
