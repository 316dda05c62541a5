/*
 * Enriches order events with attached data kept in a JDBM3 file store, with one map per business
 * date. ORDER events store a record under CLIENTORDERID in the current date's map. CANCEL and
 * AMEND events look up ORIGINALCLIENTORDERID in that map and have the stored record write its
 * fields into them; unless dropped, each event then goes to the listener. startOfDay runs from
 * init, on a START_OF_DAY control event, or when the wall-clock date moves. It clears the maps of
 * other dates listed in a VERSIONS map, makes sure today's map exists, commits and defragments.
 * Writes are committed in batches by a counter, and failures go to the failurelogger. init must
 * run, after setCommitFile, before process.
 */
package com.elratix.integration.enrich;

import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.Util;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives events through process and pushes them on to the single listener set through
 * setListener.
 */
public class JDBM3PersistentAttachedDataEnricher implements DataEventProcessor, DataEventPushSource {

    private DataEventProcessor listener;
    /**
     * Used only to derive the wall-clock business date; TimeZone.getTimeZone falls back to GMT for
     * an unrecognised ID.
     */
    private TimeZone timezone = TimeZone.getTimeZone("UTC"); // default
    private DataEventProcessor failurelogger;

    /**
     * Writes the same field as setCommitRetryIntervalMS.
     */
    public void setCommitRetryInterval(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    /**
     * Sets the current value of the write counter that commitFile compares against
     * commitBatchSize.
     */
    public void setTmpCommitBatchSizeMS(int tmpCommitBatchSizeMS) {
        this.tmpCommitBatchSizeMS = tmpCommitBatchSizeMS;
    }

    public
    @Override
    void
    setListener(DataEventProcessor listener)
    {
        this.listener = listener;
    }

    public void setTimezone(String tzString) {
        this.timezone = TimeZone.getTimeZone(tzString);
    }

    Logger logger = LogManager.getLogger(JDBM3PersistentAttachedDataEnricher.class);

    // persistence stuff
    private DB db;
    private long commitRetryInterval = 100L; //ms
    private String commitFile;
    private int commitBatchSize = 100;
    private int tmpCommitBatchSizeMS = 0;
    /**
     * When true, commitFile commits on every call and leaves the write counter untouched.
     */
    private volatile boolean timerOut = false;
    /**
     * When true, a CANCEL or AMEND with no stored record is failed and dropped (process returns
     * false) instead of being forwarded unenriched.
     */
    private boolean requireEnrichment = false;
    /**
     * The current business date, which is also the name of the JDBM map holding that day's
     * records.
     */
    private String clientBusinessDate;

    public void setClientBusinessDate(String clientBusinessDate) {
        this.clientBusinessDate = clientBusinessDate;
    }

    public void setCommitRetryIntervalMS(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    public void setCommitBatchSize(int commitBatchSize) {
        this.commitBatchSize = commitBatchSize;
    }

    public void setCommitFile(String commitFileRoot) {
        this.commitFile = commitFileRoot;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public
    @Override
    synchronized boolean process(DataEvent data) throws Exception {

        EventType thisEvent = (EventType) data.getHeaderField(HeaderFields.EVENTCATEGORY);
        switch (thisEvent) {
            case DATA_EVENT:
                // update the date
                if (!clientBusinessDate.equals(getClientBusinessDate())) {
                    logger.info("Date has changed - calling start of day");
                    this.startOfDay();
                    logger.info("start of day complete");
                }

                // do normal processing
                String eventType = (String) data.getDataField(DataFields.EVENTTYPE.name());
                // A missing event type is reported to the failurelogger, but the event is still
                // forwarded unenriched.
                if (eventType == null) {
                    fail(data, "Cannot enrich attached data as no event type was present in EVENTTYPE");
                    return listener.process(data);
                }
                if ("ORDER".equals(eventType)) {
                    String key = (String) data.getDataField("CLIENTORDERID");
                    // commitFile counts the write and commits to disk only on a batch boundary, so
                    // a just-stored record may not yet be durable.
                    if (this.createRecord(key, data, clientBusinessDate)) {
                        commitFile();
                    } else {
                        logger.warn("Failed ORDER as a duplicate");
                        // createRecord has already sent the duplicate to the failurelogger; the
                        // event is not forwarded.
                        return false;
                    }
                } else if ("CANCEL".equals(eventType)) {
                    // attempt lookup
                    String key = (String) data.getDataField("ORIGINALCLIENTORDERID");
                    AttachedDataRecord record = this.getRecord(key, clientBusinessDate);
                    if (record == null) {
                        if (this.requireEnrichment) {
                            fail(data, "Cannot required enrichment on attached data as key " + key + " has no value ");
                            return false;
                        }
                        logger.warn("Cannot enrich attached data as key " + key + " has no value ");
                        return listener.process(data);
                    }
                    // The stored record writes its fields into the event, which is forwarded at
                    // the end of this case.
                    record.enrichCancelFields(data);
                } else if ("AMEND".equals(eventType)) {
                    // attempt lookup
                    String key = (String) data.getDataField("ORIGINALCLIENTORDERID");
                    AttachedDataRecord record = this.getRecord(key, clientBusinessDate);
                    if (record == null) {
                        if (this.requireEnrichment) {
                            fail(data, "Cannot required enrichment on attached data as key " + key + " has no value ");
                            return false;
                        }
                        logger.warn("Cannot enrich attached data as key " + key + " has no value ");
                        return listener.process(data);
                    }
                    record.enrichAmendFields(data);
                } else {
                    // Unhandled event types, including an unenriched ORDER path not taken, reach
                    // the listener unchanged.
                    logger.debug("Cannot enrich attached data as event type " + eventType + " is not handled ");
                }
                return listener.process(data);

            case CONTROL_EVENT:

                // valueOf throws IllegalArgumentException for a string that is not an enum
                // constant, and a missing EVENTTYPE throws NullPointerException here.
                ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(data.getDataField(DataFields.EVENTTYPE.name()).toString());
                // Only START_OF_DAY triggers work; every other control event is just forwarded.
                switch (ce) {
                    case START_OF_DAY:
                        logger.info("got START OF DAY event.");
                        clientBusinessDate = data.getDataField("BUSINESSDATE").toString();
                        startOfDay();
                        logger.info("SOD: setting client business date for all markets to be " + clientBusinessDate);
                        break;
                }
                return listener.process(data);

            default:
                // Any category other than data or control events is rejected with an exception
                // rather than forwarded.
                throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
        }
    }

    /**
     * Stores a new record for key in the map named by businessDate. It throws if the key is null
     * or if startOfDay has not created that day's map. It returns false, after failing the event,
     * if the key already exists, so an existing record is never overwritten.
     */
    public synchronized boolean createRecord(String key, DataEvent data, String businessDate) {
        if (key == null) {
            throw new RuntimeException("INTERNAL ERROR Component is misconfigured - no key was provided");
        }
        // JDBM returns null here when no collection of that name exists.
        ConcurrentMap<String, AttachedDataRecord> thisMap = db.getHashMap(businessDate);
        if (thisMap == null) {
            throw new RuntimeException("INTERNAL ERROR Internal Error or date has rolled without start of day being called - no map exists for business day " + businessDate);
        }
        AttachedDataRecord value = thisMap.get(key);
        if (value == null) {
        } else {
            // problem - we have double submitted a very recent order - halt processing
            fail(data, "Cannot process duplicate order with Client Order ID " + key);
            return false;
        }

        value = new AttachedDataRecord(data.getDataField("CLIENTORDERID"), data.getDataField("ORDERTYPE"), data.getDataField("CLIENT"), data.getDataField("SECURITYTYPE"), data.getDataField("SYMBOL"), data.getDataField("SECURITYID"), data.getDataField("ORDERCAPACITY"), data.getDataField("SIDE"), data.getDataField("EXCHANGEID"), data.getDataField("CURRENCY"), data.getDataField("INSTRUMENTID"));
        // The write joins JDBM's open transaction and is only made durable by a later db.commit in
        // commitFile.
        thisMap.put(key, value);//update the hash table with the record
        return true;
    }

    /**
     * Returns null for a null key, a missing date map or an unknown key; callers treat all three
     * as "not found".
     */
    public synchronized AttachedDataRecord getRecord(String key, String businessDate) {
        if (key == null) {
            logger.warn("No lookup field provided");
            return null;
        }
        ConcurrentMap<String, AttachedDataRecord> thisMap = db.getHashMap(businessDate);
        if (thisMap == null) {
            logger.warn("No record exists for business day " + businessDate);
            return null;
        }

        return thisMap.get(key);
    }

    /**
     * Tags the event with the message as LAST_EXCEPTION and hands it to the failurelogger.
     * Exceptions from the failurelogger are logged and swallowed so the caller's processing
     * carries on.
     */
    private void fail(DataEvent data, String message) {
        // tag the exception..
        data.setHeaderField(HeaderFields.LAST_EXCEPTION, message);
        try {
            failurelogger.process(data);
        } catch (Exception e) {
            logger.error("Failurelogger threw an exception " + e + " while failing " + data.toPrettyString());
        }
    }

    public void init() throws Exception {
        // closeOnExit makes JDBM close the store at JVM shutdown; the file path must already be
        // set through setCommitFile.
        db = DBMaker.openFile(commitFile).closeOnExit().make();
        startOfDay();
        logger.info("Init complete for attached data ");
    }

    /**
     * The wall-clock date in the configured timezone, which is UTC by default.
     */
    private String getClientBusinessDate() {
        return Util.getDatestamp(new Date(), timezone);
    }

    /**
     * Must run before any createRecord for a new date, since it creates that date's map.
     */
    @SuppressWarnings("unchecked")
    public synchronized void startOfDay() {
        long startMethod = System.currentTimeMillis();

        this.clientBusinessDate = getClientBusinessDate();
        logger.info("using wallclock day " + clientBusinessDate + " in timezone " + timezone + " as client business day for attached data");
        logger.info("Stats " + db.calculateStatistics());

        // clear old version maps
        Map<String, String> versionsMap = (Map<String, String>) db.getHashMap("VERSIONS");
        // VERSIONS records every date that has been a business day. For example, with entries D1
        // and D2 and today D2, D1's map is emptied and D2's kept. Entries are never removed from
        // VERSIONS, so old maps are cleared again on each start of day.
        if (versionsMap != null) {
            for (String version : versionsMap.keySet()) {
                if (!clientBusinessDate.equals(version)) {
                    logger.info("Clearing old data for attached data version " + version);
                    db.getHashMap(version).clear();
                } else {
                    logger.info("attached data version " + version + " is still current");
                }

            }
            // Re-putting an existing date is harmless because the key and value are the same.
            versionsMap.put(clientBusinessDate, clientBusinessDate);
        } else {
            // A null VERSIONS map means the store file is new or was deleted.
            logger.info("Creating attached data map - you should only see this during the initial install, or if the transaction log  at " + commitFile + " was deleted");
            versionsMap = db.createHashMap("VERSIONS");
            versionsMap.put(clientBusinessDate, clientBusinessDate);
        }

        ConcurrentMap<String, AttachedDataRecord> persistentMap = (ConcurrentMap<String, AttachedDataRecord>) db.getHashMap(clientBusinessDate);
        if (persistentMap == null) {
            logger.info("Creating new attached data transaction log for " + clientBusinessDate + " in " + commitFile);
            // Creating the empty map here is what stops createRecord from throwing for this date.
            db.createHashMap(clientBusinessDate);
        } else {
            logger.info("Loaded existing transaction log for " + clientBusinessDate + " in " + commitFile + " with " + persistentMap.size() + " entries");

            if (logger.isDebugEnabled()) {
                for (Map.Entry<String, AttachedDataRecord> s : persistentMap.entrySet()) {
                    logger.debug("key: " + s.getKey() + " value " + s.getValue());
                }
            }
        }

        // This goes through the same batch counter, so the new maps reach disk here only on a
        // batch boundary or when timerOut is set.
        commitFile();

        try {
            logger.info("Defragmenting attached data file...");
            // Defrag errors are logged and not rethrown, so start of day still completes.
            db.defrag(true);
            logger.info("Done.");
        } catch (Exception e) {
            logger.error("IO Error while trying to defragment the attached data transaction log, please investigate possible internal error.", e);
        }

        long duration = System.currentTimeMillis() - startMethod;
        logger.info("Start of day procedure client attached data enrich took " + duration + "ms");
    }

    /**
     * Counts writes and commits once the counter equals commitBatchSize. With a size of 100 and
     * the counter at 0, calls 1 to 100 only increment it, and call 101 commits and resets it to 0.
     * A counter above the batch size, as set through the setter, is reset to 0 before being
     * incremented. A failed commit is retried forever, sleeping commitRetryInterval between tries,
     * while the lock is held, which blocks process. The method only ever returns true.
     */
    private synchronized boolean commitFile() {
        long startMethod = System.currentTimeMillis();
        while (true) {
            try {
                if (timerOut || commitBatchSize == tmpCommitBatchSizeMS) {
                    db.commit();
                    if (!timerOut) {
                        tmpCommitBatchSizeMS = 0;
                    }
                    long duration = System.currentTimeMillis() - startMethod;
                    logger.debug("client attached data enrich map commit took " + duration + "ms");
                } else {
                    if (tmpCommitBatchSizeMS > commitBatchSize) {
                        tmpCommitBatchSizeMS = 0;
                    }
                    tmpCommitBatchSizeMS++;
                }

                return true;
            } catch (Exception e) {
                logger.error("CRITICAL!!! - Could not commit incoming client attached data enrich because of exception, will retry until success...", e);
                try {
                    Thread.sleep(commitRetryInterval);
                } catch (InterruptedException e1) {
                    // The interrupt is logged and the loop retries; the thread's interrupted
                    // status is not restored.
                    logger.error("Commit thread interrupted - will retry now...", e1);
                }
            }
        }
    }
}
