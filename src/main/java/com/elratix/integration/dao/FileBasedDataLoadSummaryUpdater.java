/*
 * Records how a processed file was loaded by inserting rows into the dataloadsummary table, one
 * per business date counted in that file. All state is static: the constructor and setters store
 * the DataSource, watched directory and date-field settings for every instance, so the directory
 * and DataSource must be set before updateDataLoadSummary runs. That method reads the file's
 * creation time, asks the table for the highest versionID already stored for the file name and
 * batch-inserts rows carrying that value plus one. Because it is static synchronized, concurrent
 * calls run one at a time, which the shared static connection, statement and result fields depend
 * on.
 */
package com.elratix.integration.dao;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle file based Data Load summary
 */
public class FileBasedDataLoadSummaryUpdater implements Serializable {                               

    /**
     * Joined with '/' and the file name to locate the file whose creation time becomes
     * FileReceivedDate.
     */
    private static String watchedDirectory;
    
    private static DataSource dataSource;
    
    private static Connection con;
    
    private static PreparedStatement stmt;
    
    private static ResultSet res;
    
    /**
     * One formatter serves every timestamp column; SimpleDateFormat is not thread-safe, and it is
     * only used inside the synchronized method.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    
    private static String SQL_INSERT_QUERY_STMT = "Insert into dataloadsummary (FileName,ProcessStartTime,ProcessEndTime,TotalTransactions,FailedTransactions,versionID,FileReceivedDate,BusinessDate,BusinessDateTxnCount) values (?,?,?,?,?,?,?,?,?);";
    
    /**
     * IFNULL turns the MAX of a never-seen file name into 0, so the query always yields one row
     * and a first load gets versionID 1.
     */
    private static String SQL_SELECT_QUERY_STMT = "Select IFNULL(max(versionID),0) as versionID from dataloadsummary where fileName = ?;";
    
    
    private static final Logger LOGGER = LogManager.getLogger(FileBasedDataLoadSummaryUpdater.class);

    /**
     * Kept between calls, but overwritten from the SELECT on every call before it is used.
     */
    private static int countAsVersionID;
    
    /**
     * Set through an instance setter yet held statically, so one value is shared by all instances.
     */
    public static String transactionDateFieldName;

    public static String transactionDateFormat;

    public static List<String> allPossibleDateFieldNames;

    private static final String CREATION_TIME = "creationTime";

    private static final String VERSION_ID = "versionID";

    private static File dir;

    private static FileTime creationTime;

    private static Date fileReceivedDate;

    private static String processStartDateTime;

    public static List<String> getAllPossibleDateFieldNames() {
        return allPossibleDateFieldNames;
    }

    public static void setAllPossibleDateFieldNames(List<String> transactionDateFieldNameSet) {
        allPossibleDateFieldNames = transactionDateFieldNameSet;
    }
    

    /**
     * Writes the static field, so the most recently configured instance decides the directory for
     * every call.
     */
    public void setWatchedDirectory( final String in_watchedDirectory )
    {
        watchedDirectory = in_watchedDirectory;
    }


    /**
     * Set the transaction date field to use for updating the Data Load Summary.
     *  
     * @param transactionDateFieldName name of the transaction date field
     */
    public void setTransactionDateFieldName(String transactionDateFieldName) {
        FileBasedDataLoadSummaryUpdater.transactionDateFieldName = transactionDateFieldName;
    }

    public void setTransactionDateFormat(String transactionDateFormat) {
        FileBasedDataLoadSummaryUpdater.transactionDateFormat = transactionDateFormat;
    }

    /**
     * Replaces the class-wide DataSource; with null, updates only log a warning instead of
     * writing.
     */
    public FileBasedDataLoadSummaryUpdater(final DataSource dataSource) {
        FileBasedDataLoadSummaryUpdater.dataSource = dataSource;
    }

    
    /**
     * Update the Data Load Summary based on the input
     * 
     * @param fileName
     * @param processStartTime
     * @param transactionsFailed
     * @param transactionsRead 
     * @param businessDateToCounter 
     */
    public static synchronized void updateDataLoadSummary(final String fileName,
                                             final long processStartTime,
                                             final AtomicInteger transactionsFailed, 
                                             final AtomicInteger transactionsRead, 
                                             final Map<String, AtomicInteger> businessDateToCounter) {
        try {
            dir = new File(watchedDirectory + '/' + fileName);
            // Reads the filesystem creationTime attribute; an IOException here, such as a missing
            // file, is logged and nothing is inserted.
            creationTime = (FileTime)Files.getAttribute(dir.toPath(), CREATION_TIME);
            fileReceivedDate = new Date( creationTime.toMillis() );
            // processStartTime is epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss in the JVM
            // default time zone.
            processStartDateTime = dateFormat.format( processStartTime );
            if ( dataSource != null )
            {
                con = dataSource.getConnection();
                stmt = con.prepareStatement(SQL_SELECT_QUERY_STMT);
                stmt.setString(1, fileName);
                res = stmt.executeQuery();
                if ( res.next() ) {
                    // A file already loaded twice (stored max 2) gets versionID 3 for this run.
                    countAsVersionID = res.getInt(VERSION_ID);
                }
                res.close();
                // The SELECT statement is closed before stmt is reassigned to the INSERT, since
                // the field holds one statement at a time.
                stmt.close();
                stmt = con.prepareStatement(SQL_INSERT_QUERY_STMT);

                // one summary row per business date
                for (Map.Entry<String, AtomicInteger> bizDateCount : businessDateToCounter.entrySet())
                {
                    stmt.setString(1, fileName);
                    stmt.setString(2, processStartDateTime);
                    // The end time is read per row while the batch is built, so rows of one batch
                    // may carry slightly different end times.
                    stmt.setString(3, dateFormat.format( System.currentTimeMillis()) );
                    // Read count, failed count, version and received date repeat on every
                    // business-date row; only columns 8 and 9 vary per row.
                    stmt.setInt( 4, transactionsRead.get() );
                    stmt.setInt( 5, transactionsFailed.get() );
                    stmt.setInt( 6, countAsVersionID + 1 );
                    stmt.setString(7, dateFormat.format(fileReceivedDate));
                    stmt.setString(8, bizDateCount.getKey());
                    stmt.setInt(9, bizDateCount.getValue().get());
                    stmt.addBatch();
                }
                // An empty business-date map adds no rows, so nothing is inserted for this
                // version.
                stmt.executeBatch();
                LOGGER.debug( "Data Load summary inserted" );
            }
            else
            {
                 LOGGER.warn( "Data Load summary not updated in persistence as data source is not present" );      
            }
        }
        catch ( IOException e )
        {
            LOGGER.warn( "Data load summary not updated for the file: {}", e.getMessage() );
        }
        catch ( SQLException e )
        {
            LOGGER.warn( "Data load summary not updated: {}", e.getMessage() );
        }
        finally
        {
            // Runs on success and after either logged exception, so the connection is released in
            // every case it was opened.
            if( con != null )
            {
                try { con.close(); }
                catch ( SQLException e ) { LOGGER.warn( "Exception occurred while closing Datasource Connection!", e ); }
            }
        }
        
    }

}
