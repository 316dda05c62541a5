/*
 * Keeps per-file-name counters in static state shared by all callers: events read, sent and
 * failed, plus read counts per business date. Reads are counted as sources stamp each event, and
 * sends and failures by calls naming the same file. Whenever sent plus failed equals read, the
 * totals go to FileBasedDataLoadSummaryUpdater and are logged. An event's business date comes from
 * its first filled date field when a transaction date field name is configured, otherwise from
 * today's date.
 */
package com.elratix.integration.file;

import com.google.common.base.Strings;
import com.elratix.integration.dao.FileBasedDataLoadSummaryUpdater;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.util.DataLoadBusinessDateFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTransactionMonitor implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger(FileTransactionMonitor.class);
    /**
     * SimpleDateFormat keeps state while formatting; use through calculateBusinessDate is
     * serialized by that method's lock.
     */
    private static final SimpleDateFormat sdfForBusinessDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Keyed by file name and never emptied here, so a later file with the same name adds to the
     * earlier counts and keeps the first start time.
     */
    private static Map<String, FileCounter> fileMonitors = new ConcurrentHashMap<>();
    private static SimpleDateFormat sdfForTransactionDateFormat;

    private static FileCounter getOrCreateFileCounter(String fileName, String businessDate) {
        FileCounter monitor = fileMonitors.computeIfAbsent(fileName, f -> new FileCounter());
        monitor.businessDateToCounter.computeIfAbsent(businessDate, s -> new AtomicInteger(0));
        return monitor;
    }

    private static void checkAndPrintInfo(String fileName, FileCounter monitor) {
        // Checked after every send or failure, so the summary is written each time the counts
        // meet. With read 3, sent 2 and failed 1 it fires, and it can fire more than once per file
        // when sends keep pace with reads.
        if (monitor.transactionsRead.get() == monitor.transactionsSent.get()+ monitor.transactionsFailed.get()) {
            FileBasedDataLoadSummaryUpdater.updateDataLoadSummary(fileName, monitor.processStartTime, monitor.transactionsFailed
                    ,monitor.transactionsRead, monitor.businessDateToCounter);
            LOGGER.info("Processed " + fileName);
            LOGGER.info(monitor);
        }
    }



    public static void transactionRead(DataEvent payload, String fileName) {
        if (Strings.isNullOrEmpty(fileName)) {
            throw new IllegalArgumentException("Cannot pass null or empty file name");
        }

        String businessDate = calculateBusinessDate(payload);

        FileCounter monitor = getOrCreateFileCounter(fileName, businessDate);
        monitor.transactionsRead.incrementAndGet();
        monitor.businessDateToCounter.get(businessDate).incrementAndGet();
    }

    /**
     * Synchronized because the cached format is built lazily and shared. Once built it is kept, so
     * later changes to the configured pattern are not seen.
     */
    private static synchronized String calculateBusinessDate(DataEvent payload) {
        String xTransactionField = null;
        String businessDate;
        if (Strings.isNullOrEmpty(FileBasedDataLoadSummaryUpdater.transactionDateFieldName)) {
            businessDate = sdfForBusinessDate.format(new Date());
        } else {

            if (sdfForTransactionDateFormat == null) {
                if (!Strings.isNullOrEmpty(FileBasedDataLoadSummaryUpdater.transactionDateFormat)) {
                    sdfForTransactionDateFormat = new SimpleDateFormat(FileBasedDataLoadSummaryUpdater.transactionDateFormat);
                } else {
                    sdfForTransactionDateFormat = sdfForBusinessDate;
                }
            }

            xTransactionField = setXTransactTimeAsPerDateFieldsInPayload(payload);
            businessDate = DataLoadBusinessDateFormatter.getBusinessDate(payload, xTransactionField, FileBasedDataLoadSummaryUpdater.transactionDateFormat, sdfForTransactionDateFormat);


        }
        return businessDate;
    }

    private static String setXTransactTimeAsPerDateFieldsInPayload(DataEvent payload) {
        // Returns the first configured date field that holds a non-empty value, or null when none
        // does; each value is cast to String.
        List<String> dateFields = FileBasedDataLoadSummaryUpdater.getAllPossibleDateFieldNames();
        for (String fieldName : dateFields) {
            if (!Strings.isNullOrEmpty((String) payload.getDataField(fieldName))) {
                return fieldName;
            }
        }
        return null;
    }

    public static void transactionSent(String fileName) {
        // File names never counted as read are ignored, so no counter is created here.
        if (fileMonitors.containsKey(fileName)) {
            FileCounter monitor = fileMonitors.get(fileName);
            monitor.transactionsSent.incrementAndGet();
            checkAndPrintInfo(fileName, monitor);
        }
    }

    public static void transactionFailed(String fileName) {
        if (fileMonitors.containsKey(fileName)) {
            FileCounter monitor = fileMonitors.get(fileName);
            monitor.transactionsFailed.incrementAndGet();
            checkAndPrintInfo(fileName, monitor);

        }
    }


    private static class FileCounter {
        private AtomicInteger transactionsRead = new AtomicInteger(0);
        private AtomicInteger transactionsSent = new AtomicInteger(0);
        private AtomicInteger transactionsFailed = new AtomicInteger(0);
        /**
         * Set when the first event under this file name is read.
         */
        private final long processStartTime;
        private final Map<String, AtomicInteger> businessDateToCounter;


        private FileCounter() {
            processStartTime = System.currentTimeMillis();
            businessDateToCounter = new ConcurrentHashMap<>();
        }

        @Override
        public String toString() {
            return "FileCounter{" +
                    "transactionsRead=" + transactionsRead +
                    ", transactionsSent=" + transactionsSent +
                    ", transactionsFailed=" + transactionsFailed +
                    ", processStartTime=" + processStartTime +
                    ", businessDateToCounter=" + businessDateToCounter +
                    '}';
        }
    }

}
