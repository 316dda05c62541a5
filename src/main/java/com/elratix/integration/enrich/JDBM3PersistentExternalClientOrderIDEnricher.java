/*
 * Adds persistent, day-stamped client order identifiers to order events, then passes each event on
 * to a listener. process runs under the object's lock. For a data event it checks the event type,
 * a root key and, when chaining is on, a version. It then looks up or creates the key's record in
 * a JDBM hash map for the current business date, and that record fills the current and previous
 * chain fields. Rejected events go to the failure logger and stop there, and START_OF_DAY control
 * events reset the business date. init must run after the setters and before process, because it
 * opens the store and runs the first start of day.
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

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Both receives events and pushes them on: the listener gets every event that is not rejected.
 * Both the listener and, when chaining is on, the failure logger must be set before events arrive.
 */
public class JDBM3PersistentExternalClientOrderIDEnricher implements DataEventProcessor, DataEventPushSource {

    public void setDoChaining(boolean doChaining) {
        this.doChaining = doChaining;
    }

    public void setUseWallClockForClientBusinessDate(boolean useWallClockForClientBusinessDate) {
        this.useWallClockForClientBusinessDate = useWallClockForClientBusinessDate;
    }

    public void setAllowUnrootedEvents(boolean allowUnrootedEvents) {
        this.allowUnrootedEvents = allowUnrootedEvents;
    }

    public void setChainRootField(String chainRootField) {
        this.chainRootField = chainRootField;
    }

    public void setCommitRetryInterval(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    /**
     * Sets the running call counter used by commitFile directly. A value above commitBatchSize is
     * reset to 0 on the next counted call.
     */
    public void setTmpCommitBatchSizeMS(int tmpCommitBatchSizeMS) {
        this.tmpCommitBatchSizeMS = tmpCommitBatchSizeMS;
    }

    public void setChainCurrentField(String chainCurrentField) {
        this.chainCurrentField = chainCurrentField;
    }

    public void setChainPreviousField(String chainPreviousField) {
        this.chainPreviousField = chainPreviousField;
    }

    public void setChainVersionField(String chainVersionField) {
        this.chainVersionField = chainVersionField;
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setTimezone(String tzString) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped zone
        // silently shifts the wall-clock business date.
        this.timezone = TimeZone.getTimeZone(tzString);
    }

    public void setOverrideClientBusinessDate(boolean overrideClientBusinessDate) {
        this.overrideClientBusinessDate = overrideClientBusinessDate;
    }

    Logger logger = LogManager.getLogger(JDBM3PersistentExternalClientOrderIDEnricher.class);
    private DB db;
    /**
     * Milliseconds to sleep between failed commit attempts. Both setCommitRetryInterval and
     * setCommitRetryIntervalMS write it.
     */
    private long commitRetryInterval = 100;
    private String commitFile;
    /**
     * Number of counted commitFile calls before a real commit. With 100, the counter climbs 1..100
     * and the 101st call commits.
     */
    private int commitBatchSize = 100;
    /**
     * Counts commitFile calls since the last real commit, despite its name.
     */
    private int tmpCommitBatchSizeMS = 0;
    /**
     * When true, every commitFile call commits and the counter is left untouched.
     */
    private volatile boolean timerOut = false;
    /**
     * Prefix stamped onto chain fields and name of the per-day record map. It stays null until
     * startOfDay, a START_OF_DAY event or setClientBusinessDate supplies it.
     */
    private String clientBusinessDate;
    private TimeZone timezone = TimeZone.getTimeZone("UTC");
    private DataEventProcessor listener;
    private boolean useWallClockForClientBusinessDate = true;
    private boolean doChaining = false;
    private String chainPreviousField;
    private String chainCurrentField;
    private String chainVersionField;
    private boolean allowUnrootedEvents;
    private String chainRootField;
    private DataEventProcessor failurelogger;
    private boolean overrideClientBusinessDate;
    private String overrideCommitFile = null;

    /**
     * To override the client business date.
     */
    public void setClientBusinessDate(String clientBusinessDate) {
        // Marks the date as overridden, so START_OF_DAY events and startOfDay keep this value;
        // init then switches wall-clock mode off.
        this.clientBusinessDate = clientBusinessDate;
        overrideClientBusinessDate = true;
    }

    /**
     * When a commit error occurs, wait this long before trying again
     */
    public void setCommitRetryIntervalMS(long commitRetryInterval) {
        this.commitRetryInterval = commitRetryInterval;
    }

    public void setCommitBatchSize(int commitBatchSize) {
        this.commitBatchSize = commitBatchSize;
    }

    public void setCommitFile(String commitFileRoot) {
        // Any use of this property ends the JVM with status 1 right after logging, so
        // configuration must use setOverrideCommitFile instead.
        logger.error(" The property setCommitFile has been depricated. "+ getDefaultCommitFile() + " will be used as the commit file by default if you wish to change this please use the setOverrideCommitFile");
        System.exit(1);
    }

    public void setOverrideCommitFile(String overrideCommitFile) {
        this.overrideCommitFile = overrideCommitFile;
    }

    private String getDefaultCommitFile() {
        Map<String, String> env = System.getenv();
        // A missing REDEYE_HOME is only logged; the method still builds and returns a path.
        String homeDirBuilder = env.get("REDEYE_HOME");
        if (homeDirBuilder==null) {
            logger.error("REDEYE_HOME need to be set. Please run the set_env_runtime_server.txt file from the bin folder");
        }
        String defaultCommitFile = homeDirBuilder + "/transactionlogs";
        File dirCheckFile = new File(defaultCommitFile);

        // Creates the whole directory chain when absent; the result of mkdirs is not checked.
        if(!dirCheckFile.isDirectory()){
            dirCheckFile.mkdirs();
        }
        return defaultCommitFile + "/clientorderid";

    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    /**
     * Persistent and synchronised to prevent multiple inserts happening concurrently where the increment to an execution number may get dropped.
     */
    @Override
    public synchronized boolean process(DataEvent data) throws Exception {
        // The EVENTCATEGORY header must hold an EventType; it picks the data, control or
        // unsupported branch.
        EventType thisEvent = (EventType) data.getHeaderField(HeaderFields.EVENTCATEGORY);

        switch (thisEvent) {
            case DATA_EVENT:
                // Each data event compares the stored date with today's date in the configured
                // zone. When the day has rolled, startOfDay runs under the same lock before
                // enrichment, so this event already carries the new day.
                if (useWallClockForClientBusinessDate && !clientBusinessDate.equals(getClientBusinessDate())) {
                    logger.info("No downtime bounce was performed for this instance - attempting just-in-time start of day");
                    startOfDay(); // no downtime
                    logger.info("just-in-time start of day complete");
                }

                String eventType = (String) data.getDataField(DataFields.EVENTTYPE.name());
                if (eventType == null) {
                    logger.warn("Cannot enrich client order id as no event type was present in " + DataFields.EVENTTYPE);
                    // Returning here skips the day-stamp step further down, so the event goes on
                    // completely unchanged.
                    return listener.process(data);
                }
                // A missing root key is let through for executions and, when chaining is on, for
                // new orders and for events that would create an unrooted record. Other event
                // types go on into chaining with a null key.
                String key = (String) data.getDataField(chainRootField);
                // With chaining off, a null key on a non-execution event skips straight to the
                // day-stamp step.
                if (key == null) {
                    if (eventType.equals("EXEC")) {
                        logger.debug("Allowing execution without field " + chainRootField);
                        return listener.process(data);
                    } else if (doChaining && ("ORDER".equals(eventType) || allowUnrootedEvents)) {
                        logger.warn("Cannot enrich client order id as no root was present in " + chainRootField);
                        return listener.process(data);
                    }
                }

                if (doChaining) {
                    String versionString = (String) data.getDataField(chainVersionField);
                    if (versionString == null) {
                        logger.warn("Cannot enrich client order id as no version was present in " + chainVersionField);
                        return listener.process(data);
                    }
                    // -1 is the marker handleRecordRequest reads as "create at version 1". Since
                    // parsing overwrites it, only a version string of "-1" still reaches that code
                    // as -1.
                    int version = -1;
                    try {
                        version = Integer.valueOf(versionString);
                    } catch (NumberFormatException nfe) {
                        logger.warn("Cannot enrich client order id as version number is not a number: '" + versionString + "'");
                        return listener.process(data);
                    }
                    // Never creates a record. A null key yields null here, so a CANCEL or AMEND
                    // without a root lands in the missing-record branch and is rejected there,
                    // because allowUnrootedEvents is false on that path.
                    SyntheticClientOrderIDRecord record = getRecordIfExists(key, clientBusinessDate, version);
                    if (record != null) {
                        //Version update flows
                        int prevVersion = record.counter.get();
                        if ("ORDER".equals(eventType)) {
                            // Don't update the version
                            data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Duplicate new order for " + record.givenOrderID);
                            failurelogger.process(data);
                            return false; // stop the chain - we're done
                        } else if ("EXEC".equals(eventType)) {
                            // A mismatch is only logged; the identifier is still derived from the
                            // event's own version, and nothing is committed.
                            if (prevVersion != version) {
                                logger.warn("Execution version: '" + versionString + "' does not match current record version " + prevVersion + " for order " + record.givenOrderID);
                            }
                            // no change to version
                            data.setDataField(chainCurrentField, record.getCurrentClientAction(version));
                        } else if ("CANCEL".equals(eventType)) {
                            if (prevVersion != version) {
                                logger.warn("Cancel version: '" + versionString + "' does not match current record version " + prevVersion + " for order " + record.givenOrderID);
                            }
                            // cancel rejects do not increment the cOid
                            data.setDataField(chainCurrentField,  "C" + record.getCurrentClientAction(version));
                            data.setDataField(chainPreviousField, record.getCurrentClientAction(version));
                        } else if ("AMEND".equals(eventType)) {
                            // Example with stored version 2: an amend at 2 or 1 is rejected, 3
                            // passes silently, and 5 passes with a warning.
                            if (prevVersion >= version) {
                                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process amend with the same or smaller version number " + version + " vs current " + prevVersion + " for order " + record.givenOrderID);
                                failurelogger.process(data);
                                return false; // stop the chain - we're done
                            } else if (version != prevVersion + 1) {
                                logger.warn("Amend version: '" + versionString + "' does not increment current record version " + prevVersion + " for order " + record.givenOrderID);
                            }
                            // fall through and we'll increment the version
                            data.setDataField(chainPreviousField, record.getPreviousClientAction());
                            // increment the version
                            data.setDataField(chainCurrentField, record.getAndSetCurrentClientAction(version));
                            // The amend changed a stored record, so this call counts toward the
                            // commit batch.
                            commitFile();
                        } else {
                            logger.debug("Cannot enrich account chaining as event type " + eventType + " is not handled ");
                        }
                    } else {
                        //Null record LOGIC
                        if ("ORDER".equals(eventType)) {
                            //Create an initial record
                            record = getRecordOrCreate(key, clientBusinessDate, version);
                            data.setDataField(chainCurrentField, record.getCurrentClientAction(version));
                            commitFile();
                        } else if ("EXEC".equals(eventType)) {
                            if (!allowUnrootedEvents) {
                                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process execution without the original order for " + key);
                                failurelogger.process(data);
                                return false; // stop the chain - we're done
                            } else {
                                //Allow magic do nothing - but don't increment the cOID
                                record = getRecordOrCreate(key, clientBusinessDate, version);
                                // The record is created at the event's version but commitFile is
                                // not called, so it reaches disk only when a later call commits.
                                data.setDataField(chainCurrentField, record.getCurrentClientAction(version));
                            }
                        } else if ("CANCEL".equals(eventType)) {
                            if (!allowUnrootedEvents) {
                                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process cancels without the original order for " + key);
                                failurelogger.process(data);
                                return false; // stop the chain - we're done
                            } else {
                                //Allow magic cancel of non-existent order
                                record = getRecordOrCreate(key, clientBusinessDate, version);
                                data.setDataField(chainCurrentField, "C" + record.getCurrentClientAction(version));
                                data.setDataField(chainPreviousField, record.getCurrentClientAction(version));
                            }
                        } else if ("AMEND".equals(eventType)) {
                            //Create a new record for an amend
                            if (!allowUnrootedEvents) {
                                data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot process amends without the original order for " + key);
                                failurelogger.process(data);
                                return false; // stop the chain - we're done
                            } else {
                                //Allow magic amends
                                record = getRecordOrCreate(key, clientBusinessDate, version);
                                data.setDataField(chainCurrentField, record.getCurrentClientAction(version));
                                data.setDataField(chainPreviousField, record.getPreviousClientAction(version));
                                commitFile();
                            }
                        } else {
                            logger.debug("Cannot enrich account chaining as event type " + eventType + " is not handled ");
                        }
                    }
                }
                // Ensure enriched fields (client order ids) contain the day stamp
                Object chainCurrentValue = data.getDataField(chainCurrentField);
                if (chainCurrentValue != null) {
                    data.setDataField(chainCurrentField, clientBusinessDate + "." + chainCurrentValue);
                    logger.debug("updated " + chainCurrentField);
                }
                Object chainPreviousValue = data.getDataField(chainPreviousField);
                if (chainPreviousValue != null) {
                    data.setDataField(chainPreviousField, clientBusinessDate + "." + chainPreviousValue);
                    logger.debug("updated " + chainPreviousField);
                }

                break;
            case CONTROL_EVENT:
                // An unknown name makes valueOf throw IllegalArgumentException, which leaves
                // process without forwarding the event.
                ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(data.getDataField(DataFields.EVENTTYPE.name()).toString());
                switch (ce) {
                    case START_OF_DAY:
                        logger.info("got START OF DAY event.");
                        // Unless the date is overridden, the control event's BUSINESSDATE field
                        // becomes the new business date before startOfDay uses it.
                        if (!overrideClientBusinessDate) {
                            clientBusinessDate = data.getDataField("BUSINESSDATE").toString();
                        }
                        startOfDay();
                        logger.info("SOD: setting client business date for all markets to be " + clientBusinessDate);
                        // Control events are forwarded without any day stamping.
                        return listener.process(data);
                    default:
                        return listener.process(data);
                }
            default:
                throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);

        }
        // Only enriched data events reach here; the listener's result becomes the result of
        // process.
        return listener.process(data);
    }

    /**
     * Shared by both lookups. It returns null for a null key or when no map exists yet for that
     * date, and creates a record only when create is true and none is stored.
     */
    private synchronized SyntheticClientOrderIDRecord handleRecordRequest(String key, String clientBusinessDate, int version, boolean create) {
        if (key == null) {
            return null;
        }
        // The per-day map is created only by startOfDay, so lookups for a date it has not prepared
        // return null.
        ConcurrentMap<String, SyntheticClientOrderIDRecord> thisMap = db.getHashMap(clientBusinessDate);
        if (thisMap == null) {
            logger.warn("No record exists for business day " + clientBusinessDate);
            return null;
        }
        SyntheticClientOrderIDRecord value = thisMap.get(key);
        if (value == null && create) {
            // first time - create synth id

            if (version != -1) {
                //First time for a version > 1 - create from the correct version
                value = new SyntheticClientOrderIDRecord(key, version);
            } else {
                // create at version 1
                value = new SyntheticClientOrderIDRecord(key);
            }
            // The new record goes into the persistent map at once but reaches disk only on a later
            // real commit.
            thisMap.put(key, value);
        }
        return value;
    }

    private synchronized SyntheticClientOrderIDRecord getRecordIfExists(String key, String clientBusinessDate, int version) {
        // Lookup only, never inserting.
        return handleRecordRequest(key, clientBusinessDate, version, false);

    }

    private synchronized SyntheticClientOrderIDRecord getRecordOrCreate(String key, String clientBusinessDate, int version) {

        // Lookup that inserts a new record when none exists.
        return handleRecordRequest(key, clientBusinessDate, version, true);

    }

    /**
     * Must run after all setters. It picks the store path, opens the store only when chaining is
     * on, and runs the first start of day unless the date will come from START_OF_DAY events.
     */
    public void init() throws Exception {
        if(overrideCommitFile == null){
            commitFile = getDefaultCommitFile();
        } else {
            commitFile = overrideCommitFile;
        }

        if (doChaining) {
            logger.info("Initializing account chaining - if execution stops here then please check another instance is not sharing the same transaction log at " + commitFile);
            // closeOnExit asks JDBM to close the file at JVM shutdown, alongside the explicit
            // close method.
            db = DBMaker.openFile(commitFile)
                    .closeOnExit()
                    .make();
        }

        if (overrideClientBusinessDate) {
            logger.warn("client business date is set in config - this overides useWallClock setting");
            // An overridden date wins over wall-clock mode, so the date-roll check in process
            // never fires afterwards.
            useWallClockForClientBusinessDate = false;
            startOfDay();

        } else if (useWallClockForClientBusinessDate) {
            startOfDay();
        } else {
            // In this mode clientBusinessDate stays unset until the first START_OF_DAY control
            // event arrives.
            logger.info("using SOD messages for client business date, waiting for start of day message to call start of day");
        }
    }

    private String getClientBusinessDate() {
        // Builds today's stamp from the current time in the configured zone via Util.getDatestamp.
        return Util.getDatestamp(new Date(), timezone);
    }

    /**
     * Called from init, from the date-roll check and on START_OF_DAY. It settles the business date
     * first, then, when chaining is on, clears records of other days, makes sure the current day's
     * map exists, and defragments the store.
     */
    public synchronized void startOfDay() {
        long startMethod = System.currentTimeMillis();

        if (overrideClientBusinessDate) {
            logger.warn("overridden client business day " + clientBusinessDate + " from config - this will not update - please ensure you remove this once you have replayed data");
        } else if (useWallClockForClientBusinessDate) {
            clientBusinessDate = getClientBusinessDate();
            logger.info("using wallclock day " + clientBusinessDate + " in timezone " + timezone + " as client business day");
        } else {
            logger.info("using SOD day " + clientBusinessDate + "  as client business day");
        }
        if (doChaining) {
            logger.info("chaining is enabled - creating transaction log");
            logger.info("Stats " + db.calculateStatistics());

            Map<String, String> versionsMap = db.getHashMap("VERSIONS");

            if (versionsMap != null) {
                for (String version : versionsMap.keySet()) {
                    // Example: if VERSIONS holds A and B and today is B, A's records are cleared
                    // and B's kept. Entries are never removed from VERSIONS, so A's map is cleared
                    // again on every later start of day.
                    if (!clientBusinessDate.equals(version)) {
                        logger.info("Clearing old data for account chaining version " + version);
                        db.getHashMap(version).clear();
                    } else {
                        logger.info("account chaining version " + version + " is still current");
                    }
                }
                // Records today's date so later start-of-day runs know its map exists.
                versionsMap.put(clientBusinessDate, clientBusinessDate);
            } else {
                logger.info("Creating account chaining map - you should only see this during the initial install, or if the transaction log " +
                        " at " + commitFile + " was deleted");
                // VERSIONS records each business date that start of day has run for.
                versionsMap = db.createHashMap("VERSIONS");
                versionsMap.put(clientBusinessDate, clientBusinessDate);
            }

            // Reusing an existing map keeps the numbering for a day when the process restarts
            // within that day.
            ConcurrentMap<String, SyntheticClientOrderIDRecord> persistentMap = db.getHashMap(clientBusinessDate);
            if (persistentMap == null) {
                logger.info("Creating new transaction log for " + clientBusinessDate + " in " + commitFile);
                db.createHashMap(clientBusinessDate);
            } else {
                logger.info("Loaded existing transaction log for " + clientBusinessDate + " in " + commitFile + " with " + persistentMap.size() + " entries");
                if (logger.isDebugEnabled()) {
                    for (Map.Entry s : persistentMap.entrySet()) {
                        logger.debug("key: " + s.getKey() + " value " + s.getValue());
                    }
                }
            }
            // This counts like any other call, so it commits only if the batch counter has reached
            // its limit.
            commitFile();
            try {
                logger.info("Defragmenting account chaining file...");
                // Defragmentation errors are logged and swallowed, so start of day still finishes.
                db.defrag(true);
                logger.info("Done.");
            } catch (Exception e) {
                logger.error("IO Error while trying to defragment the account chaining transaction log, please investigate possible internal error.", e);
            }

        } else {
            logger.info("chaining is disabled");
        }
        long duration = System.currentTimeMillis() - startMethod;
        logger.info("Start of day procedure client order id enrich took " + duration + "ms");
    }

    /**
     * Loops until it returns true, so a failing store blocks the caller, and with it every
     * synchronized method, until a commit succeeds.
     */
    private synchronized boolean commitFile() {
        long startMethod = System.currentTimeMillis();
        while (true) {
            try {
                // Example with batch size 100: counter 99 becomes 100 without committing, and the
                // next call sees 100, commits and resets to 0. A batch size of 0 commits on every
                // call.
                if (!timerOut && commitBatchSize != tmpCommitBatchSizeMS) {
                    if (tmpCommitBatchSizeMS > commitBatchSize) {
                        tmpCommitBatchSizeMS = 0; // reset
                    }
                    tmpCommitBatchSizeMS++;
                } else {
                    db.commit();
                    if (!timerOut) {
                        tmpCommitBatchSizeMS = 0; // reset - we've hit max batch and commited
                    }
                    long duration = System.currentTimeMillis() - startMethod;
                    logger.debug("client order id enrich map commit took " + duration + "ms");
                }

                return true;
            } catch (Exception e) { //this will include IOException and any serialization exception - retry in all cases
                logger.error("CRITICAL!!! - Could not commit incoming client order id enrich data because of exception, will retry until success...", e);
                try {
                    // After an interrupt the loop retries at once; the interrupt is only logged.
                    Thread.sleep(commitRetryInterval);
                } catch (InterruptedException e1) {
                    logger.error("Commit thread interrupted - will retry now...", e1);
                }
            }
        }
    }

    protected void close() {
        // The store exists only when init ran with chaining on, so without chaining this does
        // nothing.
        if (db != null) {
            db.close();
        }
    }

}
