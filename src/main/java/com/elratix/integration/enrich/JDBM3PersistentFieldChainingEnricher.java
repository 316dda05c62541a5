/*
 * Tags each incoming event with client-action values taken from a per-key record kept in a JDBM3
 * file database, then forwards the event to the listener. init opens the database file and calls
 * startOfDay. startOfDay empties day maps older than the retention window, registers today's date
 * stamp in the VERSIONS map and makes today's map the working map. process throws if it runs
 * before that. For each event, process looks up or creates the record for the chain root field's
 * value, copies action values onto the event according to its event type, writes the record back
 * and asks commitFile for a batched commit. process, startOfDay and commitFile synchronize on the
 * instance, so a day switch never interleaves with an event.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBM3PersistentFieldChainingEnricher implements DataEventProcessor, DataEventPushSource {

    private String chainRootField;

    public void setChainRootField(String chainRootField) {
        this.chainRootField = chainRootField;
    }

    public void setCommitRetryInterval(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    public void setTmpCommitBatchSizeMS(int tmpCommitBatchSizeMS) {
        this.tmpCommitBatchSizeMS = tmpCommitBatchSizeMS;
    }

    public void setChainCurrentField(String chainCurrentField) {
        this.chainCurrentField = chainCurrentField;
    }

    public void setChainPreviousField(String chainPreviousField) {
        this.chainPreviousField = chainPreviousField;
    }

    /**
     * Receives every event that reaches the end of process, whether or not it was enriched, so it
     * must be set before the first event.
     */
    private DataEventProcessor listener;

    private String chainPreviousField;
    private String chainCurrentField;
    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }
    
    Logger logger = LogManager.getLogger(JDBM3PersistentFieldChainingEnricher.class);

    private DB db;
    /**
     * Retention window in days used by isObsolete; 0 makes every registered day map obsolete,
     * today's included.
     */
    private int keepCommitHistoryDays = 7;

    /**
     * Today's map from chain root value to record; it is null until startOfDay has run, which
     * process checks before doing anything.
     */
    private ConcurrentMap<String, SyntheticClientOrderIDRecord> persistentMap;
    private long commitRetryInterval = 100L;
    private String commitFile;

    private int commitBatchSize = 100;

    /**
     * Counts commitFile calls since the last commit; the commit fires on the call that finds it
     * equal to commitBatchSize.
     */
    private int tmpCommitBatchSizeMS = 0;

    /**
     * When true, commitFile commits on every call and leaves the counter untouched.
     */
    private volatile boolean timerOut = false;
    

    /**
     * Sets the same field as setCommitRetryInterval: the sleep in milliseconds between failed
     * commit attempts.
     */
    public void setCommitRetryIntervalMS(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    public void setCommitBatchSize(int commitBatchSize) {
        this.commitBatchSize = commitBatchSize;
    }

    

    public void setKeepCommitHistoryDays(int keepCommitHistoryDays) {
        this.keepCommitHistoryDays = keepCommitHistoryDays;
    }


    public void setCommitFile(String commitFileRoot) {
        this.commitFile = commitFileRoot;
    }

    @Override
    public synchronized boolean process(DataEvent data) throws Exception {
        if (persistentMap == null) {
            throw new IllegalArgumentException("Cannot proceed - init was not called");
        }

        // The event type is read under the name of the EVENTTYPE constant; without it the event
        // skips enrichment, storage and commit but is still forwarded.
        String eventType = (String)data.getDataField(DataFields.EVENTTYPE.name());
        if (eventType == null) {
            logger.warn("Cannot enrich account chaining as no event type was present in " + DataFields.EVENTTYPE);
        } else {
            SyntheticClientOrderIDRecord record = getRecord(data);
            if (record == null) {
                logger.warn("Cannot enrich account chaining as chain root field " + chainRootField + " has no value ");
            } else {
                // EXEC and ORDER only fill the current field, with the previous client action,
                // while AMEND and CANCEL fill the previous field with the previous action and the
                // current field with the next one; other types leave the event as it is but still
                // store the record.
                if ("EXEC".equals(eventType) || "ORDER".equals(eventType)) {
                    data.setDataField(chainCurrentField, record.getPreviousClientAction());
                } else if ("AMEND".equals(eventType) || "CANCEL".equals(eventType)) {
                    data.setDataField(chainPreviousField, record.getPreviousClientAction());
                    data.setDataField(chainCurrentField, record.getNextClientAction());
                } else {
                    logger.debug("Cannot enrich account chaining as event type " + eventType + " is not handled ");
                }

            }
            // Runs even when record is null, which only happens when the key is null, so
            // commitToPersistentMap returns early and nothing null is stored.
            commitToPersistentMap(data, record);
            // Counts toward the batch, so the database file is committed only on the call that
            // reaches commitBatchSize.
            commitFile();
        }

        return listener.process(data);
    }

    /**
     * Writes the record back under the chain root value so the map holds it after enrichment; a
     * missing key leaves the map unchanged.
     */
    private void commitToPersistentMap(DataEvent data, SyntheticClientOrderIDRecord value) {
        String key = (String) data.getDataField(chainRootField);
        if (key == null) {
            return;
        }
        persistentMap.put(key, value);
    }

    // Returns the record for the chain root value, creating and storing a new one if absent
    public SyntheticClientOrderIDRecord getRecord(DataEvent data) {

        // The field value is cast to String, so a non-string value fails here with
        // ClassCastException.
        String key = (String) data.getDataField(chainRootField);
        if (key == null) {
            return null;
        }
        SyntheticClientOrderIDRecord value = persistentMap.get(key);
        if (value == null) {
            value = new SyntheticClientOrderIDRecord(key);
            persistentMap.put(key, value);
        }

        return value;
    }

    /**
     * Must run once before process; closeOnExit has the database closed when the JVM shuts down.
     */
    public void init() throws Exception {
        logger.info("Initializing account chaining - if execution stops here then please check another instance is not sharing the same transaction log at " + this.commitFile);
        this.db = DBMaker.openFile(commitFile).closeOnExit().make();
        startOfDay();
    }

    /**
     * Can be called again to roll over to a new day: it rereads the date, so later events go to
     * the new day's map.
     */
    public synchronized void startOfDay() {
        long startMethod = System.currentTimeMillis();

        // The date stamp of the current wall-clock time names both today's map and its entry in
        // VERSIONS.
        String recordName = Util.getDatestamp(new Date());

        logger.info("Stats " + db.calculateStatistics());
        Map<String, String> versionsMap = db.getHashMap("VERSIONS");
        if (versionsMap != null) {

            // Obsolete day maps are emptied, not removed, and their names stay in VERSIONS, so
            // they are checked again at every start of day.
            for (String version : versionsMap.keySet()) {
                if (isObsolete(version)) {
                    logger.info("Clearing old data for account chaining version " + version);
                    db.getHashMap(version).clear();
                } else {
                    logger.info("account chaining version " + version + " is still current");
                }
            }
            // register today's version so it is pruned once obsolete
            versionsMap.put(recordName, recordName);
        } else {
            logger.info("Creating account chaining map - you should only see this after the initial install");
            versionsMap = db.createHashMap("VERSIONS");
            versionsMap.put(recordName, recordName);
        }

        // Reopens today's map if an earlier run already created it, so the day's records survive a
        // restart.
        this.persistentMap = db.getHashMap(recordName);
        if (persistentMap == null) {
            logger.info("Creating new transaction log for " + recordName + " in " + this.commitFile);
            this.persistentMap = db.createHashMap(recordName);
        } else {
            logger.info("Loaded existing transaction log for " + recordName + " in " + this.commitFile + " with " + persistentMap.size() + " entries");

            if (logger.isDebugEnabled()) {
                for (Map.Entry mapEntry : persistentMap.entrySet()) {
                    logger.debug("key: " + mapEntry.getKey() + " value " + mapEntry.getValue());
                }
            }
        }
        // Goes through the same batching as events, so it commits only if the counter has reached
        // commitBatchSize.
        commitFile();

        try {
            logger.info("Defragmenting account chaining file...");
            // A defrag failure is logged and not thrown, so start of day still completes.
            this.db.defrag(true);
            logger.info("Done.");
        } catch (Exception e) {
            logger.error("IO Error while trying to defragment the account chaining transaction log, please investigate possible internal error.",  e);
        }

        long duration = System.currentTimeMillis() - startMethod;
        logger.info("Start of day procedure account chaining took "+ duration + "ms");
    }

    private synchronized boolean commitFile() {

        long startMethod = System.currentTimeMillis();
        boolean foundError = true;
        while (foundError == true) {
            foundError = true;
            try {
                // Example with commitBatchSize 100 and the counter at 0: calls 1 to 100 raise the
                // counter to 100 without committing, and call 101 finds it equal, commits and
                // resets it to 0, giving one commit per 101 calls.
                if ((this.timerOut == true) || (this.commitBatchSize == tmpCommitBatchSizeMS)) {
                    this.db.commit();
                    foundError = false;
                    if (this.timerOut == false) {
                        this.tmpCommitBatchSizeMS = 0;
                    }
                    long duration = System.currentTimeMillis() - startMethod;
                    logger.debug("account chaining map commit took " + duration + "ms");

                } else {
                    // A counter already above the batch size, for example after
                    // setTmpCommitBatchSizeMS or a smaller setCommitBatchSize, would never equal
                    // it again, so it restarts from 0.
                    if (this.tmpCommitBatchSizeMS > this.commitBatchSize) {
                        this.tmpCommitBatchSizeMS = 0;
                    }
                    this.tmpCommitBatchSizeMS++;
                }
                foundError = false;
                return true;

            } catch (Exception e) {
                foundError = true;
                logger.error("CRITICAL!!! - Could not commit incoming account chaining data because of exception, will retry until success...",e);
                try {
                    // There is no retry limit: a failing commit keeps the calling thread, and with
                    // it every synchronized method of the instance, waiting commitRetryInterval ms
                    // between attempts until one succeeds.
                    Thread.sleep(commitRetryInterval);
                } catch (InterruptedException e1) {
                    // An interrupt only cuts the wait short, and the loop goes on retrying.
                    logger.error("Commit thread interrupted - will retry now...",e1);
                }
            }
        }

        return false;
    }


    /**
     * With keepCommitHistoryDays 7, a stamp parses to midnight of its day and is compared with now
     * minus 7 days. A stamp 7 days old has its midnight before that moment and is obsolete, while
     * one 6 days old is after it and kept, so today and the six days before survive.
     */
    private boolean isObsolete(String dateStamp) {
        if (keepCommitHistoryDays == 0) {
            return true;
        }
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            Date oldDate = format.parse(dateStamp);
            Calendar oldDateCal = Calendar.getInstance();
            oldDateCal.setTimeInMillis(oldDate.getTime());

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -keepCommitHistoryDays);
            return cal.after(oldDateCal);
        } catch (ParseException e) {
            logger.error("Could not parse timestamp in obsolete check, please investigate. For now, data will NOT be removed from cache, which may cause performance degradation.");
        }
        // Reached only after a parse failure; such a version counts as current and its map stays
        // untouched.
        return false;

    }

}
