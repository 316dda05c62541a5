/*
 * Writes the shared transaction counters held by ActiveMQTransactionMonitor to the dataloadsummary
 * table at a fixed period, one row per business date, under a file name built from the process
 * start time. Each constructor records the start time, sets the last-written counts to zero, and
 * starts run on its own single-thread executor. run loops forever: when the failed or sent total
 * has grown past the last-written values, it writes the rows, checks for a day change, and records
 * what was written, then sleeps. All state is static, so every instance shares one file name, one
 * connection slot and one set of last-written counts. The transaction date settings stored here
 * are read by the monitor when it works out business dates.
 */
package com.elratix.integration.activemq;

import static com.elratix.integration.activemq.ActiveMQTransactionMonitor.getActiveMQCounter;
import static com.elratix.integration.activemq.ActiveMQTransactionMonitor.resetCounter;
import static java.lang.System.currentTimeMillis;

import com.google.common.util.concurrent.Uninterruptibles;
import com.elratix.integration.activemq.ActiveMQTransactionMonitor.ActiveMQCounter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the implementation of Runnable interface which polls for ActiveMQ
 * counter and updates the persistence store
 */
public class ActiveMQDataLoadSummaryUpdater implements Runnable {

    /**
     * Periodic polling time in minutes
     */
    private static Integer periodicUpdateInMinutes;

    /**
     * May be null; updates are then skipped with a warning and still count as successful.
     */
    private static DataSource dataSource;

    private static Connection con;

    private static PreparedStatement stmt;

    private static ResultSet res;

    /**
     * Set by updateActiveMQDataLoadSummary and read by run straight after that call to decide
     * whether the snapshot counts are recorded as written.
     */
    private static boolean lastUpdateSucceeded;

    /**
     * Tracks the Failed transactions count from last DB update
     */
    public static Integer getLastInsertedFailCount() {
        return lastInsertedFailCount;
    }

    /**
     * Tracks the all transactions count from last DB update
     */
    public static Integer getLastInsertedSentCount() {
        return lastInsertedSentCount;
    }

    /**
     * The with-time pattern formats ProcessStartTime, ProcessEndTime and the file name suffix; the
     * date-only pattern is used only to compare days when checking for a rollover.
     */
    private static final SimpleDateFormat DATE_FORMAT_WITH_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final SimpleDateFormat DATE_FORMAT_WITHOUT_TIME = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The nine placeholders follow the column order; versionID is always bound to 1 and
     * FileReceivedDate to "NA".
     */
    private static final String SQL_INSERT_QUERY_STMT = new StringBuilder("INSERT INTO dataloadsummary ").append("(FileName, ProcessStartTime, ProcessEndTime,")
            .append(" TotalTransactions, FailedTransactions, versionID, FileReceivedDate, BusinessDate, BusinessDateTxnCount) values ")
            .append("(?,?,?,?,?,?,?,?,?);").toString();
    /**
     * Looks up the row for the current file name and one business date; only the first returned id
     * is used.
     */
    private static final String SQL_SELECT_QUERY_STMT = new StringBuilder("Select id from dataloadsummary where fileName = ? and businessDate=? ;").toString();
    /**
     * TotalTransactions and BusinessDateTxnCount both receive the same per-date count.
     */
    private static final String SQL_UPDATE_QUERY_STMT = new StringBuilder("Update dataloadsummary set FailedTransactions=?,TotalTransactions=?,")
            .append("ProcessEndTime=?,BusinessDateTxnCount=? where Id =? and fileName = ?;")
            .toString();
    private static final Logger LOGGER = LogManager.getLogger(ActiveMQDataLoadSummaryUpdater.class);

    /**
     * Tracks the process start time of activeMQ
     */
    private static String processStartDateTime;

    /**
     * Set to "ACTIVE_MQ_" plus processStartDateTime; it changes only in the constructor or on a
     * day rollover, and it keys every row this class writes.
     */
    private static String ACTIVE_MQ_FILE_NAME;

    /**
     * Together with lastInsertedSentCount, holds the totals as of the last successful write; run
     * compares the live counters against these to skip passes where nothing changed.
     */
    private static Integer lastInsertedFailCount;

    private static Integer lastInsertedSentCount;

    private ExecutorService executorService;

    /**
     * Read statically by ActiveMQTransactionMonitor.calculateBusinessDate; while null or empty,
     * business dates are taken from the current date.
     */
    public static String transactionDateFieldName;

    public static String transactionDateFormat;

    public ActiveMQDataLoadSummaryUpdater(final DataSource dataSource, final Integer periodicUpdateInMinutes) {
        this(dataSource);

        // Overrides the default of 20 minutes set by the delegated constructor.
        ActiveMQDataLoadSummaryUpdater.periodicUpdateInMinutes = periodicUpdateInMinutes;
    }

    public ActiveMQDataLoadSummaryUpdater(final DataSource dataSource) {
        ActiveMQDataLoadSummaryUpdater.dataSource = dataSource;
        periodicUpdateInMinutes = 20;
        processStartDateTime = DATE_FORMAT_WITH_TIME.format(currentTimeMillis());
        ACTIVE_MQ_FILE_NAME = "ACTIVE_MQ_" + processStartDateTime;
        lastInsertedFailCount = 0;
        lastInsertedSentCount = 0;
        // Polling starts as soon as the object is built, and the thread never leaves its loop.
        executorService = Executors.newSingleThreadExecutor();
        executorService.execute(this);
    }

    /**
     * Writes a static field, so the value applies to every instance and to the monitor's business
     * date calculation.
     */
    public void setTransactionDateFieldName(String transactionDateFieldName) {
        ActiveMQDataLoadSummaryUpdater.transactionDateFieldName = transactionDateFieldName;
    }

    public void setTransactionDateFormat(String transactionDateFormat) {
        ActiveMQDataLoadSummaryUpdater.transactionDateFormat = transactionDateFormat;
    }

    /**
     * This method is responsible for persisting the ActiveMQCounter details to
     * the database.
     *
     * @param counter
     *            ActiveMQ Counter that was read at a moment of time.
     */
    private static void updateActiveMQDataLoadSummary(final ActiveMQCounter counter) {
        try {
            // Set true up front and cleared only by an SQLException.
            lastUpdateSucceeded = true;
            if (dataSource != null) {
                con = dataSource.getConnection();
                PreparedStatement selectStmt = con.prepareStatement(SQL_SELECT_QUERY_STMT);
                // One select runs per business date entry; iterating the concurrent map may or may
                // not include entries added during the loop.
                for (Map.Entry<String, AtomicInteger> entry : counter.businessDateToCounter.entrySet()) {
                    selectStmt.setString(1, ACTIVE_MQ_FILE_NAME);
                    selectStmt.setString(2, entry.getKey());
                    res = selectStmt.executeQuery();

                    // an existing row for this business date is updated, otherwise a new one is inserted
                    if (res.next()) {
                        stmt = con.prepareStatement(SQL_UPDATE_QUERY_STMT);
                        // The overall failure total is written, not a per-date figure, so every
                        // date row gets the same FailedTransactions.
                        stmt.setInt(1, counter.transactionsFailed.get());
                        stmt.setInt(2, entry.getValue().get());
                        stmt.setString(3, DATE_FORMAT_WITH_TIME.format(currentTimeMillis()));
                        stmt.setInt(4, entry.getValue().get());
                        // Binds the id found by the select so that only that row is updated.
                        stmt.setInt(5, res.getInt(1));
                        stmt.setString(6, ACTIVE_MQ_FILE_NAME);
                    } else {
                        stmt = con.prepareStatement(SQL_INSERT_QUERY_STMT);
                        stmt.setString(1, ACTIVE_MQ_FILE_NAME);
                        stmt.setString(2, processStartDateTime);
                        stmt.setString(3, DATE_FORMAT_WITH_TIME.format(currentTimeMillis()));
                        stmt.setInt(4, entry.getValue().get());
                        stmt.setInt(5, counter.transactionsFailed.get());
                        stmt.setInt(6, 1);
                        stmt.setString(7, "NA");
                        stmt.setString(8, entry.getKey());
                        stmt.setInt(9, entry.getValue().get());
                    }

                    stmt.executeUpdate();
                    stmt.close();
                    res.close();
                }
                selectStmt.close();
            } else {
                LOGGER.warn("Data Load summary not updated in persistence as data source is not present");
            }
        } catch (SQLException e) {
            // SQL errors are logged and not rethrown; run keeps the previous counts so they are
            // written again on the next pass.
            lastUpdateSucceeded = false;
            LOGGER.warn("Data load summary not updated: {}", e.getMessage());
        } finally {
            // Runs after success and failure alike, so the connection taken at the start of this
            // call is always released.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    LOGGER.warn("Exception occurred while closing Datasource Connection!", e);
                }
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            ActiveMQCounter counter = getActiveMQCounter();
            LOGGER.debug("Counter values - " + counter);
            // Example: last written sent 5 and failed 0, live sent 7 and failed 0; 7 > 5, so a
            // write happens. If neither total grew, or the counter is null, the pass only sleeps.
            if (null != counter && ((lastInsertedFailCount < counter.transactionsFailed.get()) || (lastInsertedSentCount < counter.transactionsSent.get()))) {
                // Snapshots are taken before the write, so increments that arrive during it are
                // not recorded as written and make the next pass differ.
                final int failedBeforeWrite = counter.transactionsFailed.get();
                final int sentBeforeWrite = counter.transactionsSent.get();
                final String fileNameBeforeWrite = ACTIVE_MQ_FILE_NAME;
                updateActiveMQDataLoadSummary(counter);
                if (lastUpdateSucceeded) {
                    checkIfDateRollOver();
                    // A changed file name means checkIfDateRollOver reset the counter, so the
                    // fresh (usually zero) values become the baseline instead of the snapshots.
                    final boolean rolledOver = !fileNameBeforeWrite.equals(ACTIVE_MQ_FILE_NAME);
                    // Example: snapshot sent 7, the counter reaches 8 during the write, no
                    // rollover; lastInsertedSentCount becomes 7, and the next pass sees 8 > 7 and
                    // writes again.
                    lastInsertedFailCount = rolledOver ? counter.transactionsFailed.get() : failedBeforeWrite;
                    lastInsertedSentCount = rolledOver ? counter.transactionsSent.get() : sentBeforeWrite;
                    LOGGER.info("Counter values after update - " + counter);
                }
            }
            // Sleeps minutes times 60 seconds, e.g. 20 gives 1200 seconds; interrupts do not cut
            // the sleep short.
            Uninterruptibles.sleepUninterruptibly(periodicUpdateInMinutes * 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs only after a successful write, so the old day's counts are stored under the old file
     * name before the counters are cleared and a new name starts.
     */
    private void checkIfDateRollOver() {
        Date processDate = null;
        try {
            processDate = DATE_FORMAT_WITH_TIME.parse(processStartDateTime);
            // Compares only the date part of the start time with today's date; any difference
            // counts as a rollover.
            if (!(DATE_FORMAT_WITHOUT_TIME.format(processDate)).equalsIgnoreCase(DATE_FORMAT_WITHOUT_TIME.format(currentTimeMillis()))) {
                processStartDateTime = DATE_FORMAT_WITH_TIME.format(currentTimeMillis());
                ACTIVE_MQ_FILE_NAME = "ACTIVE_MQ_" + processStartDateTime;
                resetCounter();
            }
        } catch (ParseException e) {
            // If parsing fails, no rollover happens and the current file name stays.
            LOGGER.warn("Error while parsing:{} {} ", processStartDateTime,e.getMessage());
        }
    }
}
