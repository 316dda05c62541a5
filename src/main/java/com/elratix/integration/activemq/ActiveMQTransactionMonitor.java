/*
 * Keeps process-wide counts of sent and failed transactions, both in total and per business date,
 * in one static ActiveMQCounter. transactionSent and transactionFailed each work out the business
 * date of the event, then increment the matching total and that date's entry.
 * ActiveMQDataLoadSummaryUpdater reads the same counter object and calls resetCounter when the day
 * changes. The business date is today's date unless the updater has a transaction date field name
 * set, in which case DataLoadBusinessDateFormatter derives it from the event.
 */
package com.elratix.integration.activemq;

import com.google.common.base.Strings;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.util.DataLoadBusinessDateFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActiveMQTransactionMonitor implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger(ActiveMQTransactionMonitor.class);
    private static final SimpleDateFormat sdfForBusinessDate = new SimpleDateFormat("yyyy-MM-dd");

    private static ActiveMQCounter counter = new ActiveMQCounter();
    /**
     * Created lazily on first use and then kept, so a later change to transactionDateFormat does
     * not replace it.
     */
    private static SimpleDateFormat sdfForTransactionDateFormat = null;

    /**
     * Holds the ActiveMQ counter data, shared as a single instance.
     * Updated when a transaction is sent or fails.
     */
    protected static class ActiveMQCounter {
        /**
         * Each date's count includes sent and failed transactions together.
         */
        protected final Map<String, AtomicInteger> businessDateToCounter;
        protected AtomicInteger transactionsSent;
        protected AtomicInteger transactionsFailed;

        private ActiveMQCounter() {
            this.transactionsSent = new AtomicInteger(0);
            this.transactionsFailed = new AtomicInteger(0);
            this.businessDateToCounter = new ConcurrentHashMap<>();
        }

        @Override
        public String toString() {
            return "ActiveMQCounter{" +
                    "transactionsSent=" + transactionsSent +
                    ", transactionsFailed=" + transactionsFailed +
                    ", businessDateToCounter=" + businessDateToCounter +
                    '}';
        }
    }

    /**
     * This method will be called after each transaction is sent to ActiveMQ
     * successfully
     */
    public static void transactionSent(DataEvent payload) {
        final String businessDate = calculateBusinessDate(payload);
        // The entry is created first and kept, so the increment below always has it.
        final AtomicInteger dateCount = counter.businessDateToCounter.computeIfAbsent(businessDate, s -> new AtomicInteger(0));
        counter.transactionsSent.incrementAndGet();
        dateCount.incrementAndGet();
    }

    /**
     * Synchronized so that the shared, non-thread-safe SimpleDateFormat instances and the lazy
     * creation of the transaction formatter are used by one thread at a time.
     */
    private static synchronized String calculateBusinessDate(DataEvent payload) {
        String businessDate;
        if (Strings.isNullOrEmpty(ActiveMQDataLoadSummaryUpdater.transactionDateFieldName)) {
            businessDate = sdfForBusinessDate.format(new Date());
        } else {
            if (sdfForTransactionDateFormat == null) {
                if (!Strings.isNullOrEmpty(ActiveMQDataLoadSummaryUpdater.transactionDateFormat)) {
                    sdfForTransactionDateFormat = new SimpleDateFormat(ActiveMQDataLoadSummaryUpdater.transactionDateFormat);
                } else {
                    // With no format configured, the yyyy-MM-dd formatter is reused.
                    sdfForTransactionDateFormat = sdfForBusinessDate;
                }
            }
            businessDate = DataLoadBusinessDateFormatter.getBusinessDate(payload, ActiveMQDataLoadSummaryUpdater.transactionDateFieldName, ActiveMQDataLoadSummaryUpdater.transactionDateFormat, sdfForTransactionDateFormat);
        }
        return businessDate;
    }

    /**
     * This method will be called after each transaction fails to be sent to
     * ActiveMQ.
     */
    public static void transactionFailed(DataEvent payload) {
        final String businessDate = calculateBusinessDate(payload);
        final AtomicInteger dateCount = counter.businessDateToCounter.computeIfAbsent(businessDate, s -> new AtomicInteger(0));
        counter.transactionsFailed.incrementAndGet();
        // Example: 3 sent and 1 failed on the same date leave that entry at 4, transactionsSent at
        // 3 and transactionsFailed at 1.
        dateCount.incrementAndGet();
    }

    /**
     * Returns the shared ActiveMQ counter instance.
     */
    public static ActiveMQCounter getActiveMQCounter() {
        return counter;
    }

    public static void resetCounter() {
        // Clears the existing objects in place, so anyone holding the counter reference sees the
        // zeroed values.
        counter.transactionsFailed.set(0);
        counter.transactionsSent.set(0);
        counter.businessDateToCounter.clear();
        LOGGER.info("Resetting ActiveMQ counter on Date change");
    }
}
