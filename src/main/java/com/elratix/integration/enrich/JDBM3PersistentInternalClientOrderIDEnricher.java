/*
 * Prefixes chaining fields on data events with a client business date and, when chaining is on,
 * first fills them from per-key records kept in a JDBM3 file database, one map per business date.
 * The business date comes from config, from the wall clock in the configured timezone, or from the
 * BUSINESSDATE field of a START_OF_DAY control event. init picks the mode, and startOfDay fixes
 * the date, empties the map of every other stored date and opens the current one. process routes
 * by event category: data events are enriched and forwarded, with events lacking their original
 * order diverted to the failure logger, and control events trigger start of day or pass straight
 * through. Synchronized methods keep a start of day from interleaving with an event.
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

public class JDBM3PersistentInternalClientOrderIDEnricher implements DataEventProcessor, DataEventPushSource {

    /**
     * Names the field whose value keys the records; that value must be a String.
     */
    private String chainRootField;

    /**
     * Must be set before init, which opens the database only when this is true.
     */
    public void setDoChaining(boolean doChaining) {
        this.doChaining = doChaining;
    }

    public void setUseWallClockForClientBusinessDate(
            boolean useWallClockForClientBusinessDate) {
        this.useWallClockForClientBusinessDate = useWallClockForClientBusinessDate;
    }

    /**
     * When false, EXEC, AMEND and CANCEL events whose record counter is 0 go to the failure logger
     * instead of the listener.
     */
    public void setAllowUnrootedEvents(boolean allowUnrootedEvents) {
        this.allowUnrootedEvents = allowUnrootedEvents;
    }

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

    private DataEventProcessor listener;

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }
    
    /**
     * An unrecognized ID yields GMT, as TimeZone.getTimeZone does for unknown IDs.
     */
    public void setTimezone(String tzString) {
        this.timezone = TimeZone.getTimeZone(tzString);
    }

    Logger logger = LogManager.getLogger(JDBM3PersistentInternalClientOrderIDEnricher.class);

    /**
     * Used only by getClientBusinessDate; stays UTC until setTimezone is called.
     */
    private TimeZone timezone = TimeZone.getTimeZone("UTC");

    /**
     * True by default; init forces it to false when the business date is overridden.
     */
    private boolean useWallClockForClientBusinessDate = true;

    private DB db;

    private long commitRetryInterval = 100L;
    private String commitFile;

    private int commitBatchSize = 100;

    /**
     * Counts commitFile calls since the last commit; the commit fires on the call that finds it
     * equal to commitBatchSize.
     */
    private int tmpCommitBatchSizeMS = 0;

    private boolean doChaining = false;

    /**
     * Defaults to false, so unrooted events are rejected unless configured otherwise.
     */
    private boolean allowUnrootedEvents;

    /**
     * When true, commitFile commits on every call and leaves the counter untouched.
     */
    private volatile boolean timerOut = false;

    /**
     * Receives rejected events with LAST_EXCEPTION set; it is needed whenever chaining is on and
     * allowUnrootedEvents is false.
     */
    private DataEventProcessor failurelogger;
    
    /**
     * When true, startOfDay keeps clientBusinessDate as configured and START_OF_DAY events do not
     * replace it.
     */
    private boolean overrideClientBusinessDate;

    private String chainPreviousField;

    private String chainCurrentField;
    /**
     * Current business date stamp, used as the day-map name and as the prefix of the chain fields.
     * It stays null until startOfDay, a START_OF_DAY event or setClientBusinessDate sets it.
     */
    private String clientBusinessDate;
    
    public void setOverrideClientBusinessDate(boolean overrideClientBusinessDate) {
        this.overrideClientBusinessDate = overrideClientBusinessDate;
    }

    /**
     * Also turns on the override, so this date takes precedence over both the wall clock and SOD
     * messages.
     */
    public void setClientBusinessDate(String clientBusinessDate) {
        this.clientBusinessDate = clientBusinessDate;
        this.overrideClientBusinessDate = true;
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

    @Override
    public synchronized boolean process(DataEvent data) throws Exception {
        // The category header is cast to EventType; a missing header makes the switch throw
        // NullPointerException.
        EventType thisEvent = (EventType) data.getHeaderField(HeaderFields.EVENTCATEGORY);
        switch (thisEvent) {
            case DATA_EVENT:
                // In wall-clock mode, the first data event after the date in the timezone changes
                // runs startOfDay before it is enriched, so it lands in the new day's map. This
                // relies on init having set clientBusinessDate.
                if (useWallClockForClientBusinessDate && !this.clientBusinessDate.equals(getClientBusinessDate())) {
                    logger.info("No downtime bounce was performed for this instance - attempting just-in-time start of day");
                    startOfDay();
                    logger.info("just-in-time start of day complete");
                }
                String eventType = (String)data.getDataField(DataFields.EVENTTYPE.name());
                if (eventType == null) {
                    logger.warn("Cannot enrich client order id as no event type was present in " + DataFields.EVENTTYPE);
                    // Events without a type are forwarded without prefixes and without touching
                    // the database.
                    return listener.process(data);
                }
                if (doChaining) {
                    // The record comes from the map named by the current business date; getRecord
                    // returns null if that map does not exist or the root field is empty.
                    SyntheticClientOrderIDRecord record = getRecord(data, this.clientBusinessDate);

                    if (record == null) {
                        logger.warn("Cannot enrich account chaining as chain root field " + chainRootField + " has no value ");
                    } else {
                        if ("EXEC".equals(eventType)) {
                            // A counter of 0 is treated as a chain with no original order: the
                            // event goes to the failure logger and false is returned without
                            // calling the listener.
                            if ((allowUnrootedEvents == false) && 
                                    (record.counter.get() == 0)){
                                    data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process execution without original order");

                                    failurelogger.process(data);
                                    return false;
                            }
                            // Executions get the previous client action, while ORDER puts the next
                            // action in the current field.
                            data.setDataField(chainCurrentField, record.getPreviousClientAction());
                        } else if ("ORDER".equals(eventType)) {
                            data.setDataField(chainCurrentField, record.getNextClientAction());
                        } else if ("AMEND".equals(eventType) || "CANCEL".equals(eventType)) {
                            if ((allowUnrootedEvents == false) && 
                                    (record.counter.get() == 0)){
                                    data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process amends or cancels without the original order");

                                    failurelogger.process(data);
                                    return false;
                            }
                            data.setDataField(chainPreviousField, record.getPreviousClientAction());
                            data.setDataField(chainCurrentField, record.getNextClientAction());
                        } else {
                            logger.debug("Cannot enrich account chaining as event type " + eventType + " is not handled ");
                        }

                    }

                    // Counted once per typed data event while chaining is on, whether or not a
                    // record was found.
                    commitFile();
                }
                // Prefixing runs even with chaining off, so values set upstream get it too; with
                // business date stamp D and a current value of 3 the field becomes D.3.
                Object chainCurrentValue = data.getDataField(chainCurrentField);
                if (chainCurrentValue != null) {
                    data.setDataField(chainCurrentField, this.clientBusinessDate + "." + chainCurrentValue);
                    logger.debug("updated "+chainCurrentField);
                }
                
                Object chainPreviousValue = data.getDataField(chainPreviousField);
                if (chainPreviousValue != null) {
                    data.setDataField(chainPreviousField, this.clientBusinessDate + "." + chainPreviousValue);
                    logger.debug("updated "+chainPreviousField);
                }
                break;
            case CONTROL_EVENT:
                // The event type must match a ControlEventTypeEnum constant name, or valueOf
                // throws IllegalArgumentException.
                ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(data.getDataField(DataFields.EVENTTYPE.name()).toString());
                switch(ce) {
                case START_OF_DAY:
                    logger.info("got START OF DAY event.");
                    // Unless the date is overridden in config, this is assigned before startOfDay,
                    // which keeps it unless wall clock mode replaces it with the current date.
                    if (!this.overrideClientBusinessDate) {
                        this.clientBusinessDate = data.getDataField("BUSINESSDATE").toString();
                    }
                    startOfDay();
                    logger.info("SOD: setting client business date for all markets to be "+this.clientBusinessDate);
                    return listener.process(data);
            // Control events other than START_OF_DAY are forwarded unchanged.
            default: return listener.process(data);
                }
            // Categories other than data and control events are rejected with an exception rather
            // than forwarded.
            default: throw new UnsupportedOperationException("Cannot handle an event of type "+thisEvent);
            
        }
        

        // Reached only by data events that did not return early.
        return listener.process(data);
    }

    /**
     * Looks up the day map by name; unlike startOfDay it never creates the map, only a missing
     * record inside it.
     */
    public synchronized SyntheticClientOrderIDRecord getRecord(DataEvent data, String businessDate) {

        String key = (String) data.getDataField(chainRootField);
        if (key == null) {
            logger.warn("No chain root field in the input data");
            return null;
        }
        
        ConcurrentMap<String, SyntheticClientOrderIDRecord> thisMap = db.getHashMap(businessDate);
        if (thisMap == null) {
            logger.warn("No record exists for business day " + businessDate);
            return null;
        }
        
        SyntheticClientOrderIDRecord value = thisMap.get(key);
        if (value == null) {
            value = new SyntheticClientOrderIDRecord(key);
            thisMap.put(key, value);
        }

        return value;
    }

    /**
     * The database is opened before startOfDay because startOfDay reads it when chaining is on.
     */
    public void init() throws Exception {
        if (doChaining) {
            logger.info("Initializing account chaining - if execution stops here then please check another instance is not sharing the same transaction log at " + this.commitFile);
            this.db = DBMaker.openFile(commitFile).closeOnExit().make();
        }
        if (this.overrideClientBusinessDate) {
            logger.warn("client business date is set in config - this overides useWallClock setting");
            // Disabling wall-clock mode skips the date comparison in process; otherwise every data
            // event whose configured date differs from today would rerun startOfDay.
            this.useWallClockForClientBusinessDate = false;
            startOfDay();
        } else {
            if (this.useWallClockForClientBusinessDate) {
                startOfDay();
            } else {
                // In SOD mode no day map is opened, and clientBusinessDate stays unset until a
                // START_OF_DAY event arrives.
                logger.info("using SOD messages for client business date, waiting for start of day message to call start of day");
            }
        }
    }

    /**
     * Date stamp of the current time in the configured timezone, compared against
     * clientBusinessDate to detect a new day.
     */
    private String getClientBusinessDate() {
        return Util.getDatestamp(new Date(), timezone);
    }

    /**
     * Chooses the business date first, then, with chaining on, rebuilds the day maps around it.
     */
    public synchronized void startOfDay() {
        long startMethod = System.currentTimeMillis();
        if (this.overrideClientBusinessDate) {
            logger.warn("overridden client business day "+this.clientBusinessDate+" from config - this will not update - please ensure you remove this once you have replayed data");
        } else {
            if (useWallClockForClientBusinessDate) {
                clientBusinessDate  = getClientBusinessDate();
                logger.info("using wallclock day "+clientBusinessDate+ " in timezone "+timezone+" as client business day");
            } else {
                logger.info("using SOD day "+clientBusinessDate+"  as client business day");
            }
        }
        if (doChaining) {
            logger.info("chaining is enabled - creating transaction log");
            
            logger.info("Stats " + db.calculateStatistics());
            Map<String, String> versionsMap = db.getHashMap("VERSIONS");
            if (versionsMap != null) {

                for (String version : versionsMap.keySet()) {
                    // Only the current business date is kept: every other registered version is
                    // emptied whatever its age, including dates later than the current one.
                    if (clientBusinessDate.equals(version) == false) {
                        logger.info("Clearing old data for account chaining version " + version);
                        db.getHashMap(version).clear();
                    } else {
                        logger.info("account chaining version " + version + " is still current");
                    }
                }
                // register the current business day so it is cleared once superseded
                versionsMap.put(clientBusinessDate, clientBusinessDate);
            } else {
                logger.info("Creating account chaining map - you should only see this during the initial install, or if the transaction log " + " at " + this.commitFile + " was deleted");
                    versionsMap = db.createHashMap("VERSIONS");
                    versionsMap.put(clientBusinessDate, clientBusinessDate);
            }

            // An existing map is reopened after a restart on the same business date, so its
            // records carry over.
            ConcurrentMap<String, SyntheticClientOrderIDRecord> persistentMap = db.getHashMap(clientBusinessDate);
            if (persistentMap == null) {
                logger.info("Creating new transaction log for " + clientBusinessDate + " in " + this.commitFile);
                // The new map is not kept in a field; getRecord fetches it by name on each event.
                db.createHashMap(clientBusinessDate);
            } else {
                logger.info("Loaded existing transaction log for " + clientBusinessDate + " in " + this.commitFile + " with " + persistentMap.size() + " entries");

                if (logger.isDebugEnabled()) {
                    for (Map.Entry mapEntry : persistentMap.entrySet()) {
                        logger.debug("key: " + mapEntry.getKey() + " value " + mapEntry.getValue());
                    }
                }
            }
            // Goes through the same batching as events, so it commits only if the counter has
            // reached commitBatchSize.
            commitFile();

            try {
                logger.info("Defragmenting account chaining file...");
                // A defrag failure is logged and not thrown, so start of day still completes.
                this.db.defrag(true);
                logger.info("Done.");
            } catch (Exception e) {
                logger.error("IO Error while trying to defragment the account chaining transaction log, please investigate possible internal error.",  e);
            }
        } else {
            logger.info("chaining is disabled");
        }

        long duration = System.currentTimeMillis() - startMethod;
        logger.info("Start of day procedure client order id enrich took "+ duration + "ms");

    }

    private synchronized boolean commitFile() {

        long startMethod = System.currentTimeMillis();
        boolean foundError = true;
        while (foundError == true) {
            foundError = true;
            try {
                // With commitBatchSize 10 and the counter at 0, calls 1 to 10 only raise the
                // counter, and call 11 commits and resets it, so one commit happens per 11 calls.
                if ((this.timerOut == true) || (this.commitBatchSize == tmpCommitBatchSizeMS)) {
                    this.db.commit();
                    foundError = false;
                    if (this.timerOut == false) {
                        this.tmpCommitBatchSizeMS = 0;
                    }
                    long duration = System.currentTimeMillis() - startMethod;
                    logger.debug("client order id enrich map commit took " + duration + "ms");

                } else {
                    // A counter already above the batch size would never equal it again, so it
                    // restarts from 0.
                    if (this.tmpCommitBatchSizeMS > this.commitBatchSize) {
                        this.tmpCommitBatchSizeMS = 0;
                    }
                    this.tmpCommitBatchSizeMS++;
                }
                foundError = false;
                return true;

            } catch (Exception e) {
                foundError = true;
                logger.error("CRITICAL!!! - Could not commit incoming client order id enrich data because of exception, will retry until success...",e);
                try {
                    // There is no retry limit: a failing commit keeps the calling thread, and
                    // every synchronized method, waiting commitRetryInterval ms between attempts
                    // until one succeeds.
                    Thread.sleep(commitRetryInterval);
                } catch (InterruptedException e1) {
                    logger.error("Commit thread interrupted - will retry now...",e1);
                }
            }
        }

        return false;
    }

    /**
     * Closes the database if init opened it; with chaining off db stays null and nothing happens.
     */
    protected void close() {
        if (db != null) {
            db.close();
        }

    }

}
