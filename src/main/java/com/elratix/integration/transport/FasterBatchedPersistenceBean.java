/*
 * Buffers incoming order-type and execution events and bulk-loads each batch with MySQL LOAD DATA
 * LOCAL INFILE statements that read from in-memory row streams. It then hands every queued event
 * on to the listener in arrival order once its batch result is known. On the caller's thread, the
 * first processEvent call opens the connection, reads the target tables' columns with desc, starts
 * a forwarding thread and builds a one-row-at-a-time fallback bean. addToBatch files each accepted
 * event in a per-kind map and queues it as PENDING on orderedOutputEvents. persistBatches turns
 * queued events COMPLETE or FAILED, and run() forwards COMPLETE heads and flushes batches left
 * idle too long. A static Guava cache of a few fields per client order id lets amends and cancels
 * fill blanks from their parent order.
 */
package com.elratix.integration.transport;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mysql.cj.jdbc.StatementImpl;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.DataEnum;
import com.elratix.integration.util.JmxEventReceivers;
import com.elratix.redeye.notifier.FrontEndListener;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/* Collects orders and executions into batches and bulk loads them into the DB
   using LOAD DATA LOCAL INFILE. Events are forwarded to the listener in arrival order
   once their batch has been persisted.
 */


public class FasterBatchedPersistenceBean implements Runnable, DataEventProcessor, Serializable, JmxEventReceivers {
    /**
     * Both patterns give the string date columns: six fractional-second digits for microsecond
     * precision and three for millisecond. initV2 picks one by precision unless a pattern was set
     * through the setter.
     */
    private static final String MICROSECOND_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    private static final String MILLISECOND_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Read from global config when the instance is built. A missing property means MILLISECOND,
     * and a name that is not an enum constant makes valueOf throw IllegalArgumentException during
     * construction.
     */
    private final DataEnum.PRECISION precision=GlobalConfig.getProperty("global.redeye.precision")==null?DataEnum.PRECISION.MILLISECOND:DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));

    private static final Logger logger = LogManager.getLogger(FasterBatchedPersistenceBean.class);
/**
 * These three values are spliced into the LOAD DATA clause: fields split on a tab, optional double
 * quotes are stripped, and rows split on a newline. Because ESCAPED BY is empty, MySQL does no
 * backslash escaping, so a tab or newline inside a value splits that value.
 */
private static final String FIELD_ENCLOSER="\"";
private static final String FIELD_TERMINATOR="\t";
private static final String LINE_TERMINATOR="\n";
    /**
     * Static, so every instance in the JVM shares it; each initV2 call overwrites it with the
     * Flink environment's parallelism.
     */
    private static AtomicInteger controlCounter;
    /**
     * Static count of instances that have run initV2, used only in a debug log.
     */
    private static AtomicInteger pbCounter = new AtomicInteger(0);

    // some variables that need to be init'd
    private boolean initFlag = true;
    /**
     * process() sets this to true on every call, so a false set through setSbFlag holds only until
     * the first event arrives.
     */
    private boolean sbFlag = false; // controls whether persisted events are forwarded to the listener
    /**
     * Per-kind row sources that the load statements read as their local file. They get the column
     * lists read by desc and are emptied after every flush.
     */
    private DataEventInputStream execDataEventStream;
    private DataEventInputStream orderDataEventStream;

    private DataEventProcessor failurelogger;
    private DataEventProcessor listener;
    /**
     * Zone id that LOCALTRANSACTTIME is rendered in; ZoneId.of throws for an id it does not
     * recognise.
     */
    private String localTimeZone = "UTC";
    private String stringDateDatabaseColumnsPattern;



    /**
     * Set once, by the first data event; it is the start point of the end-to-end timing logged
     * after each flush.
     */
    private long startOfFirstProcess;
    private long batchStartMillis=0;

    private int totalExecutionRowsInserted = 0;
    private int totalOrderRowsInserted = 0;
    private boolean firstEventSeen = false;

    private Thread transactionsWrittenToDBSenderThread;




    private Connection con;
    private String dbName;
    private String url;
    private String username;
    private String password;
    /**
     * Combined count of orders and executions that triggers a flush. It also sizes
     * orderedOutputEvents, so it must be set before the first event.
     */
    private int maxBatchSize=10000;
    /**
     * A flush happens on the next data event once this much time has passed since the last flush.
     * run() also flushes after three times this long with no data event.
     */
    private long maxWaitBetweenBatchesInMillis=10000;
    /**
     * Hold only the current batch, keyed by EXECUTIONID and CLIENTORDERID, so a repeated id is
     * rejected within a batch but not across batches. Iteration order here does not matter because
     * only statuses are set from these maps.
     */
    private Map<String, PersistenceAwareDataEvent> jobExecQueue = new HashMap<String, PersistenceAwareDataEvent>();
    private Map<String, PersistenceAwareDataEvent> jobOrderQueue = new HashMap<String, PersistenceAwareDataEvent>();
    /**
     * All accepted events in arrival order, plus control events. put blocks when full; with the
     * default 10000 the capacity is 20001.
     */
    private BlockingQueue<PersistenceAwareDataEvent> orderedOutputEvents;
    /**
     * lastPersistBatchTime drives the batch-age flush, while lastReceivedTrxTime drives run()'s
     * idle flush.
     */
    private long lastPersistBatchTime;
    private long lastReceivedTrxTime;
    private long totalCount = 0;
    /**
     * Default view names. A setter must change them before initV2, which runs desc against them
     * and builds the load statements.
     */
    private String executionTable="executioninsertionview";
    private StringBuilder executionsLoadBatchToDBString;
    private StatementImpl execStatement;
    private ArrayList<String> execFields;
    private String orderTable="orderinsertionview";
    private StringBuilder orderLoadBatchToDBString;
    private StatementImpl orderStatement;
    private ArrayList<String> orderFields;
    /**
     * When true, amends and cancels whose parent order can't be found in the cache or the DB still
     * go into the batch instead of the failure log.
     */
    private Boolean ignoreOriginalOrderCheck;

    // used for coalescing
    private HashMap<String, String> nonNullFields;
    /**
     * Built once by init_cache, without its placeholder; getOrderFromDB appends "?" on each
     * lookup.
     */
    private StringBuilder orderDBQuery;
    /**
     * Static and shared by all instances. initV2 builds it only while it is null, so cacheSize and
     * cacheExpiryTimeInHrs take effect only for the instance that builds it. initWithoutDB always
     * rebuilds it.
     */
    private static LoadingCache<String, Map<String, String>> orderCache;
    private int cacheSize=1000;
    private int cacheExpiryTimeInHrs=24;


    /**
     * Running sum of the milliseconds spent inside bulk-load execute calls, logged after each
     * flush.
     */
    private long  totalInsertionTime   = 0;
    private long totalSendToSBTime   = 0;
    /**
     * Used once, to turn foreign key checks off for the session of con, which the load statements
     * also use.
     */
    private StatementImpl foreignkeystatement;
    /**
     * Writes events one at a time when a bulk load fails three times in a row.
     */
    private BatchedPersistenceBean batchedPersistenceBean;
    private String shutdownCommandString = "shutdown";
    /**
     * Both are created only when a push notifier is set, so recordCounterparty must run only under
     * that same condition.
     */
    private AutoPersistedCounterpartySet counterpartySet;
    private Set<String> counterpartySetBatchToSendToUI;
    private FrontEndListener pushNotifier=null;

    /**
     * Clearing initFlag first stops processEvent from calling initV2 again, even if the rest of
     * initialisation then throws.
     */
    private void init_vars(){
        initFlag = false;
        execDataEventStream = new DataEventInputStream();
        orderDataEventStream = new DataEventInputStream();
        executionsLoadBatchToDBString = new StringBuilder();
        execFields = new ArrayList<String>();
        orderLoadBatchToDBString = new StringBuilder();
        orderFields = new ArrayList<String>();
        nonNullFields = new HashMap<>();
        orderDBQuery = new StringBuilder();

    }
    public void init(){
        // no-op; the bean initialises itself when the first event is processed
    }
    /**
     * Opens a new connection with DriverManager and also stores it in con, so every statement
     * created afterwards uses it.
     */
    private Connection buildDbConnection() throws SQLException{
        con = DriverManager.getConnection(url, username, password);
        return con;
    }

    /**
     * The comparison is exact and case-sensitive, and a null message throws NullPointerException.
     * StateSaver.run() is called directly, so the flush runs on the JMX caller's thread rather
     * than a new one.
     */
    @Override
    public void handleJmxEvent(String message) {
        if(message.equals(shutdownCommandString)){
            logger.info("Shutdown command received, Calling StateSaver...!");
            (new StateSaver()).run();
        }else{
            logger.warn("Unknown command received or " + shutdownCommandString);
        }
    }

    /**
     * The order of steps matters: the cache and its query come before any amend lookup, and the
     * desc calls fill execFields and orderFields before the streams receive them. The queue exists
     * before the forwarding thread starts, and the timer is set last. A SQLException is logged and
     * rethrown; because init_vars already cleared initFlag, later calls do not retry this method.
     */
    public void initV2()  throws InterruptedException, SQLException {

        controlCounter = new AtomicInteger(getParallelism());

        logger.debug("PersistenceBean Counter: " + pbCounter.incrementAndGet());
        try {
            init_vars();
            setNonNullFields();

            // initialise the cache if necessary and sets up the query as well
            if(orderCache == null) {
                init_cache();
            }
            // initialise the DB connection and load the queries
            con = buildDbConnection();
            // Counterparty tracking shares the main connection and is set up only when a notifier
            // was configured.
            if(pushNotifier!=null) {
                counterpartySet = new AutoPersistedCounterpartySet(con,"uniquecounterpartylist");
                counterpartySetBatchToSendToUI = new HashSet<>();
            }
            foreignkeystatement = (StatementImpl) con.createStatement();

            // A session setting, so it holds only for con as it is now; a new connection opened by
            // buildDbConnection does not carry it.
            foreignkeystatement.execute("SET FOREIGN_KEY_CHECKS = 0");


            initialiseExecutionsDbStatement();
            initialiseOrdersDbStatement();
            logger.info("Registering shutdown hook for FasterBatchPersistenceBean...!");
            // Each initialised instance adds its own hook, so at JVM exit each one flushes
            // whatever it still buffers.
            Runtime.getRuntime().addShutdownHook(new StateSaver());


        } catch (SQLException e) {
            logger.error("Caught exception processing DB load ", e);
            throw e;
        }
        // Must follow the two initialise calls, which fill these lists from the table
        // descriptions.
        execDataEventStream.setFields(execFields);
        orderDataEventStream.setFields(orderFields);
        // The capacity of 1 + 2 * maxBatchSize leaves room for one full pending batch behind a
        // finished batch that run() is still forwarding, plus one control event.
        orderedOutputEvents = new ArrayBlockingQueue<PersistenceAwareDataEvent>(1 + 2 * maxBatchSize);
        // The thread runs this object's run() loop and is named after the thread that triggered
        // initialisation.
        transactionsWrittenToDBSenderThread = new Thread(this, "db-thread-" + Thread.currentThread().getName());
        transactionsWrittenToDBSenderThread.start();

        initialiseFallbackPersistenceBean();
        // A pattern set through setStringDateDatabaseColumnsPattern wins over the precision
        // setting.
        if (stringDateDatabaseColumnsPattern == null) {
            switch (precision) {
                case MICROSECOND: stringDateDatabaseColumnsPattern = MICROSECOND_STRING_FORMAT; break;
                case MILLISECOND: stringDateDatabaseColumnsPattern = MILLISECOND_STRING_FORMAT; break;
                default: stringDateDatabaseColumnsPattern = MILLISECOND_STRING_FORMAT;
            }
        }
        // Starts the batch age from now. Without this, the first isTimeToPersist check would
        // measure from zero and flush on the very first event.
        lastPersistBatchTime = DateTime.now().getMillis();
    }
    /**
     * Builds only the buffers, the cache and the forwarding thread: no connection, statements,
     * fallback bean or date pattern. Because init_vars clears initFlag, a later processEvent call
     * does not run initV2.
     */
    void initWithoutDB() {
        init_vars();
        init_cache();
        execDataEventStream.setFields(execFields);
        orderDataEventStream.setFields(orderFields);

        orderedOutputEvents = new ArrayBlockingQueue<PersistenceAwareDataEvent>(1 + 2 * maxBatchSize);
        transactionsWrittenToDBSenderThread = new Thread(this, "db-thread-" + Thread.currentThread().getName());
        transactionsWrittenToDBSenderThread.start();
    }

    /**
     * Batch size 1 with no retries means each event is written and judged on its own. It gets a
     * separate c3p0 pool of at most three connections with the same URL and credentials. A
     * PropertyVetoException from setting the driver class is only logged.
     */
    private void initialiseFallbackPersistenceBean() throws SQLException {
        batchedPersistenceBean = new BatchedPersistenceBean();
        batchedPersistenceBean.setBatchSize(1);
        batchedPersistenceBean.setFailurelogger(failurelogger);
        batchedPersistenceBean.setListener(listener);
        batchedPersistenceBean.setDbName(dbName);
        batchedPersistenceBean.setNumberOfRetries(0);
        batchedPersistenceBean.setMillisBetweenRetries(100L);
        ComboPooledDataSource cpds = new ComboPooledDataSource();
        cpds.setMaxPoolSize(3);
        cpds.setUser(username);
        cpds.setPassword(password);
        cpds.setJdbcUrl(url);
        try {
            cpds.setDriverClass("com.mysql.cj.jdbc.Driver"); //loads the jdbc driver
        } catch (PropertyVetoException e) {
            logger.error(e);
        }
        batchedPersistenceBean.setDataSource(cpds);
        batchedPersistenceBean.init();
    }

    /**
     * Reconnects if con was closed, then reads the column names from the first column of desc,
     * upper-cased. With these it builds a LOAD DATA statement whose column list follows the table
     * order; for columns a and b the clause ends in "(A,B)". The 'file.txt' name is not opened,
     * because the statement's local infile input stream supplies the data.
     */
    private void initialiseOrdersDbStatement() throws SQLException {
        // throw an exception if it fails. Should fail on startup if we cannot read from DB.
        if(con.isClosed()) {
            con = buildDbConnection();
        }

        orderStatement = (StatementImpl) con.createStatement();
        // get field names of table so we can omit any columns not in the table
        String orderFieldsQuery = "desc " + dbName + "." + orderTable;
        ResultSet rs = orderStatement.executeQuery(orderFieldsQuery);
        orderFields.clear();
        while (rs.next() ) {
            orderFields.add(rs.getString(1).toUpperCase());
        }

        orderLoadBatchToDBString.setLength(0);
        orderLoadBatchToDBString.append("LOAD DATA LOCAL INFILE 'file.txt' INTO TABLE ").append(dbName).append(".").append(orderTable).append(" FIELDS TERMINATED BY '").append(FIELD_TERMINATOR).append("'").append(" ENCLOSED BY '").append(FIELD_ENCLOSER).append("'").append(" ESCAPED BY '' LINES TERMINATED BY '").append(LINE_TERMINATOR).append("'(");
        for(String field: orderFields){
            orderLoadBatchToDBString.append(field).append(",");
        }
        // Removes the comma left after the last column name.
        orderLoadBatchToDBString.deleteCharAt(orderLoadBatchToDBString.length()-1);
        orderLoadBatchToDBString.append(")");
        logger.debug("orderStatement is " + orderLoadBatchToDBString);
    }

    /**
     * Same steps as initialiseOrdersDbStatement, but for the execution table and its statement,
     * column list and load string.
     */
    private void initialiseExecutionsDbStatement() throws SQLException {
        if(con.isClosed()) {
            con = buildDbConnection();
        }
        execStatement = (StatementImpl) con.createStatement();
        // get field names of table so we can omit any columns not in the table
        String executionFieldsQuery = "desc " + dbName + "." + executionTable;
        ResultSet rs = execStatement.executeQuery(executionFieldsQuery);
        execFields.clear();
        while (rs.next() ) {
            execFields.add(rs.getString(1).toUpperCase());
        }


        executionsLoadBatchToDBString.setLength(0);
        executionsLoadBatchToDBString.append("LOAD DATA LOCAL INFILE 'file.txt' INTO TABLE ").append(dbName).append(".").append(executionTable).append(" FIELDS TERMINATED BY '").append(FIELD_TERMINATOR).append("'").append(" ENCLOSED BY '").append(FIELD_ENCLOSER).append("'").append(" ESCAPED BY '' LINES TERMINATED BY '").append(LINE_TERMINATOR).append("'(");
        for(String field: execFields){
            executionsLoadBatchToDBString.append(field).append(",");
        }
        executionsLoadBatchToDBString.deleteCharAt(executionsLoadBatchToDBString.length()-1);
        executionsLoadBatchToDBString.append(")");
        logger.debug("execStatement is " + executionsLoadBatchToDBString);
    }

    /**
     * Lists the ten fields that an amend or cancel may take from its parent and that an order must
     * carry to be cached. ROOTORDID is among them, so the root id passes from an order down its
     * chain of amends.
     */
    private void setNonNullFields(){
        nonNullFields.put("SIDE","SIDE");
        nonNullFields.put("QUANTITY","QUANTITY");
        nonNullFields.put("SYMBOL","SYMBOL");
        nonNullFields.put("EXCHANGEID","MIC");
        nonNullFields.put("ROOTORDID","ROOTORDID");
        nonNullFields.put("ORDERTYPE","ORDTYPE");
        nonNullFields.put("ORDERCAPACITY","TRADERCAPACITY");
        nonNullFields.put("CURRENCY","CURRENCY");
        nonNullFields.put("SECURITYTYPE","SECURITYTYPE");
        nonNullFields.put("SECURITYID","SECURITYID");

    }
    /**
     * The cache holds at most cacheSize entries, each kept cacheExpiryTimeInHrs hours after its
     * write. On a miss it loads the entry through getOrderFromDB on whichever thread called get.
     */
    private void init_cache()
    {

        orderCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                .build(
                        new CacheLoader<String, Map<String, String>>() {
                            @Override
                            public Map<String, String> load(String orderID) throws Exception {
                                logger.debug("Loading ClOrdID " + orderID + " from DB");
                                return getOrderFromDB(orderID);
                            }
                        });

        // build the query for coalesce
        orderDBQuery.append("SELECT ");
        for(String field: nonNullFields.keySet()){
            orderDBQuery.append(nonNullFields.get(field)).append(", ");
        }
        // Deletes the comma of the final ", " and keeps the space, so with two columns the query
        // becomes "SELECT SIDE, QUANTITY from orders WHERE ClOrdID = ". Column order follows
        // HashMap iteration, which is harmless because getOrderFromDB reads columns by name.
        orderDBQuery.deleteCharAt(orderDBQuery.length()-2);
        orderDBQuery.append("from orders WHERE ClOrdID = ");
    }


    /**
     * Runs on con, the same connection the bulk loads use. The break means only the first row
     * returned is read, and the map is keyed by payload field names rather than column names.
     */
    private Map<String, String> getOrderFromDB(String orderID) throws SQLException {
        HashMap<String,String> orderFieldMap = new HashMap<>();
        String query = orderDBQuery.toString() + "?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(query);
            s.setString(1, orderID);
            ResultSet rs = s.executeQuery();
            while(rs.next()){
                for(String payloadfield: nonNullFields.keySet()) {
                    orderFieldMap.put(payloadfield,rs.getString(nonNullFields.get(payloadfield)));
                }
                break;
            }
        } catch (SQLException e) {
            logger.error("Error getting order '" + orderID + "' from " + "orders" + " table.", e);
            // A failed query is rethrown, so the cache keeps nothing for it. A missing row returns
            // an empty map, which the cache keeps like any other value, so addToBatch reads that
            // id as not found until it expires, is evicted or is replaced.
            throw e;
        } finally {
            if (s != null) try {
                s.close();
            } catch (SQLException e) {
                logger.debug("Ignoring exception " + e + " during db statement close ");
            }
        }
        logger.debug("Found order from DB: " + orderFieldMap.toString());
        return orderFieldMap;

    }

    /**
     * Reads the parallelism of the current Flink execution environment; initV2 is its only caller.
     */
    private int getParallelism(){
        return StreamExecutionEnvironment.getExecutionEnvironment().getParallelism();
    }

    /**
     * Returns true for data and control events and false for an unknown category, which
     * processEvent has already sent to the failure log.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {
        sbFlag=true;
        Optional<DataEvent> res=processEvent(payload);
        if(res.isPresent()){
            EventType thisEvent = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);
            switch (thisEvent){
                case DATA_EVENT:
                    break;
                // Data events reach the listener later, from run(), once persisted. A control
                // event is queued behind them after the flush in processEvent, and run() forwards it.
                case CONTROL_EVENT: {
                    PersistenceAwareDataEvent controlEvent = new PersistenceAwareDataEvent(res.get());
                    controlEvent.setPersistenceStatus(PersistenceStatus.COMPLETE);
                    orderedOutputEvents.put(controlEvent);
                }
                    break;
                default:
                    return false;
            }

            return true;
        }
        return false;
    }


    /**
     * The first call runs initV2, so the DB setup cost falls on the first event. A control event
     * flushes synchronously before returning. This ensures every data event queued before it is
     * COMPLETE or FAILED by the time process queues the control event behind them.
     */
    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        if(initFlag){initV2();}

        EventType thisEvent = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);

        switch(thisEvent){
            case DATA_EVENT:
                lastReceivedTrxTime=DateTime.now().getMillis(); // we store this time everytime we receive any transaction, to track timeout batching
                processDataEvent(payload);
                break;

            case CONTROL_EVENT:  // we need to flush the batch here
                logger.info("Received Control Message. Flushing batch.");
                persistBatches();

                break;
            default:
                logger.error("Unknown message type. Sending to failure logger.");
                // The event is never queued on orderedOutputEvents, so the listener never sees it.
                sendToFailureLog(payload, "Unknown EVENTCATEGORY " + thisEvent.toString());
                if(logger.isDebugEnabled()) {
                    logger.debug("FasterBatchedPersistenceBean:  end DISPLAYORDERID=" + payload.getDataField("DISPLAYORDERID") + ". CLIENTORDERID=" + payload.getDataField("CLIENTORDERID") + ". timeNow=" + System.currentTimeMillis() + ". client: " + payload.getDataField("CLIENT") + "time: " + payload.getDataField("TIMESTAMP"));
                }
                return Optional.empty();
        }
        return Optional.of(payload);
    }


    /**
     * Extracts the transact date time and add transact date time as a String according to 'stringDateDatabaseColumnsPattern'
     * @param payload source object
     */
    private void updateDataEventBeforeSendItToDB(DataEvent payload) {
        // ORDERDATETIME takes precedence, so an event carrying both fields gets only
        // ORDERDATETIMESTRING. When neither is present, addLocalTransactTime receives null and
        // adds nothing.
        Object transactObject = payload.getData().get("ORDERDATETIME");
        if (transactObject == null) {
            transactObject = payload.getData().get("TRADEDATETIME");
            if (transactObject == null) {
                logger.warn("ORDERDATETIME/TRADEDATETIME field not found");
            } else {
                putStringField(transactObject, "TRADEDATETIMESTRING", payload);
            }
        } else {
            putStringField(transactObject, "ORDERDATETIMESTRING", payload);
        }
        addLocalTransactTime(transactObject,payload,localTimeZone);
    }

    /**
     * Puts a formatted string date if the object is a ZonedDateTime, copies it unchanged if it is a String, otherwise only logs a warning
     * @param object the object to transform and insert into field
     * @param outputField the output field name
     * @param payload the incoming event to add the `outputField`
     */
    private void putStringField(Object object, String outputField, DataEvent payload) {
        // A ZonedDateTime is formatted in its own zone with the configured pattern, and a String
        // is copied unchanged. Any other type, null included, adds nothing.
        if(object instanceof ZonedDateTime) {
            payload.getData().put(
                    outputField,
                    ((ZonedDateTime) object).format(DateTimeFormatter.ofPattern(stringDateDatabaseColumnsPattern)));
        } else if (object instanceof String){
            payload.getData().put(outputField, object);
        } else {
            logger.warn(String.format("Unable to copy date: %s to field: %s",object,outputField));
        }
    }

    /**
     * A ZonedDateTime is converted into localTimeZone before formatting; for example, 12:00 UTC
     * becomes 14:00 for zone "+02:00", and both fields get the same text. For a String timestamp,
     * only an existing String LOCALTRANSACTTIME is copied. normalized() turns a fixed-offset
     * region id into its plain offset.
     */
    private void addLocalTransactTime(Object object, DataEvent payload, String localTimeZone){
        if(object instanceof ZonedDateTime) {
            ZonedDateTime date =  (ZonedDateTime) object;
            payload.getData().put(
                    "LOCALTRANSACTTIME",
                    date.format(DateTimeFormatter.ofPattern(stringDateDatabaseColumnsPattern).withZone(ZoneId.of(localTimeZone).normalized())));
            payload.getData().put(
                    "LOCALTRANSACTTIMESTRING",
                    date.format(DateTimeFormatter.ofPattern(stringDateDatabaseColumnsPattern).withZone(ZoneId.of(localTimeZone).normalized())));
        } else {
            if(object instanceof String){
                if(payload.getData().containsKey("LOCALTRANSACTTIME") && payload.getDataField("LOCALTRANSACTTIME") instanceof String){
                    payload.getData().put("LOCALTRANSACTTIMESTRING",payload.getDataField("LOCALTRANSACTTIME"));
                } else{
                    logger.warn("Unable to set LOCALTRANSACTTIMESTRING because ORDERDATETIME/TRADEDATETIME not in java Date or LOCALTRANSACTTIME is not set");
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. It enriches the event, wraps it as PENDING and batches it, and
     * may flush the whole batch inline. So a call that fills the batch also pays for the database
     * load.
     */
    private void processDataEvent(DataEvent payload) throws Exception {

        updateDataEventBeforeSendItToDB(payload);
        if(logger.isDebugEnabled()) {
            logger.debug("FasterBatchedPersistenceBean:  start DISPLAYORDERID=" + payload.getDataField("DISPLAYORDERID") + ". CLIENTORDERID=" + payload.getDataField("CLIENTORDERID") + ". timeNow=" + System.currentTimeMillis() + ". client: " + payload.getDataField("CLIENT") + "time: " + payload.getDataField("TIMESTAMP"));
        }
        logger.info("FasterBatchedPersistenceBean: started.");
        logger.debug("Processing Data Event " + totalCount);
        totalCount ++;
        if ( pushNotifier != null ){
            recordCounterparty(payload);
        }

        PersistenceAwareDataEvent persistenceAwareDataEvent = new PersistenceAwareDataEvent(payload);
        addToBatch(persistenceAwareDataEvent);

        if(!firstEventSeen){
            startOfFirstProcess = System.currentTimeMillis(); // this will only be set once the first time we receive a trx.
            firstEventSeen = true; // so dont do it again.
        }

        // only persist if there's something to persist and either the batch is full or...
        if(isTimeToPersist()) {
            persistBatches();
        }
        logger.debug("FasterBatchedPersistenceBean:  end DISPLAYORDERID="+payload.getDataField("DISPLAYORDERID")+". CLIENTORDERID="+payload.getDataField("CLIENTORDERID")+". timeNow="+System.currentTimeMillis()+". client: "+payload.getDataField("CLIENT")+"time: "+payload.getDataField("TIMESTAMP"));
    }
    /**
     * Only a name that the persisted set reports as new is collected into the batch set.
     */
    private void recordCounterparty(DataEvent payload){
        String counterpartyName = (String) payload.getDataField("CLIENT");
        if(counterpartySet.add(counterpartyName)) { // this means this is a unique counterparty
            counterpartySetBatchToSendToUI.add(counterpartyName);
        }
    }

    // condition to persist batches
    private boolean isTimeToPersist(){
        // Checked only when a data event arrives. With maxBatchSize 10000, a batch of 6000 orders
        // and 4000 executions flushes, and so does a single event 10001 ms after the last flush.
        return ((jobExecQueue.size() + jobOrderQueue.size() > 0) &&
                ((jobExecQueue.size() + jobOrderQueue.size() >= maxBatchSize) || (DateTime.now().getMillis() - lastPersistBatchTime > maxWaitBetweenBatchesInMillis)));
    }

    /**
     * Measured from the last data event rather than the last flush. With the default wait, a
     * non-empty batch flushes after 30000 ms without input.
     */
    private boolean isTimeOutToPersist(){
        return ((jobExecQueue.size() + jobOrderQueue.size() > 0) &&
                (DateTime.now().getMillis() - lastReceivedTrxTime > maxWaitBetweenBatchesInMillis*3));
    }

    /**
     * Synchronized on this, like persistBatches, so a flush from run() or StateSaver never sees a
     * half-added event. EVENTTYPE ORDER, AMEND, CANCEL, RFQ or QR goes to the order batch, EXEC or
     * SWP to the execution batch, and anything else, null included, to the failure log. Rejected
     * events are never queued, so they never reach the listener.
     */
    private synchronized void addToBatch(PersistenceAwareDataEvent persistAwareEvent) throws InterruptedException {
        DataEvent payload = persistAwareEvent.getDataEvent();
        Object eventType = payload.getDataField("EVENTTYPE");
        String messageType = eventType == null ? null : eventType.toString();
        boolean order = ((messageType != null) && messageType.equals("ORDER"));
        boolean amend = ((messageType != null) && messageType.equals("AMEND"));
        boolean cancel = ((messageType != null) && messageType.equals("CANCEL"));
        boolean exec = ((messageType != null) && messageType.equals("EXEC"));
        boolean swap = ((messageType != null) && messageType.equals("SWP"));
        boolean quote = ((messageType != null) && (messageType.equals("RFQ") || messageType.equals("QR")));
        logger.debug("Adding " + messageType + " event to batch");
        if (order || amend || cancel || quote) {
                String clientorderid = (String) payload.getDataField("CLIENTORDERID");
                logger.debug("Adding " + messageType + " to JobOrderQueue with CLIENTORDERID  = " + clientorderid);
                // A HashMap allows a null key, so the first event without CLIENTORDERID is
                // accepted and any later one in the same batch counts as a duplicate.
                if (jobOrderQueue.containsKey(clientorderid)) {
                    logger.error("Received a duplicate order within this batch: " + clientorderid + " - Sending to failure logger");
                    sendToFailureLog(payload, "Received a duplicate CLIENTORDERID within a batch. CLIENTORDERID = " + clientorderid);
                    return;
                }

                PartitioningHelperUtils.injectDatePartitionKey(payload,"ORDERDATETIME", "ORDERDATEPARTITIONKEY");

                // amends and cancels take missing fields, including the rootordid, from the parent order
                if(amend || cancel){
                    // Starts empty so a failed lookup takes the parent-not-found branch below.
                    Map<String,String> orderFromCache = new HashMap<>();

                    Object origclordid = payload.getDataField("ORIGINALCLIENTORDERID");

                    if(origclordid == null){
                        logger.error("ORIGINALCLIENTORDERID of " + clientorderid + " is NULL and we need it to fill in missing fields . Sending to failure logger.");
                        sendToFailureLog(payload, "ORIGINALCLIENTORDERID is NULL and we need it to fill in missing fields ");
                        return;
                    }
                    logger.debug ("Getting original order from orderCache using ORIGINALCLIENTORDERID from current payload = " + payload.getDataField("ORIGINALCLIENTORDERID"));
                    try{
                        // On a miss, the loader queries the DB. A SQLException arrives wrapped in
                        // ExecutionException, is only logged, and leaves the map empty, so the
                        // event is treated as having no parent.
                        orderFromCache = orderCache.get((String) origclordid);
                    } catch (ExecutionException e){
                        logger.error("error getting original order from cache and DB: ", e);
                    }

                    // Only null or empty fields are filled. An amend with an empty SYMBOL takes
                    // its parent's SYMBOL, and it always inherits the parent's ROOTORDID unless it
                    // carries its own.
                    if(orderFromCache!=null && orderFromCache.size()>0){
                        for(String payloadField: nonNullFields.keySet()){
                            // loop through the nonNullFields and set on the current order if necessary
                            if(payload.getDataField(payloadField) == null || payload.getDataField(payloadField).equals("")) {
                                logger.debug("Field " + payloadField + " is NULL or empty. Will attempt to find from parent order...");
                                payload.setDataField(payloadField, orderFromCache.get(payloadField));
                            }
                        }
                    } else {
                        if(!ignoreOriginalOrderCheck) {
                            logger.error("FasterBatchedPersistenceBean: Couldn't find original order in orderCache and DB. Sending to failure logger." + "DISPLAYORDERID=" + payload.getDataField("DISPLAYORDERID")
                                    + ", ORIGINALCLIENTORDERID=" + payload.getDataField("ORIGINALCLIENTORDERID") + ", EVENTTYPE=" + messageType);
                            persistAwareEvent.setPersistenceStatus(PersistenceStatus.FAILED);
                            sendToFailureLog(payload, "Couldn't find original order in current batch or in DB to set missing fields");
                            return;
                        } else {
                            logger.warn("Couldn't find original order in orderCache and DB. Sending to StreamBase and DB as flag ignoreOriginalOrderCheck is : " + ignoreOriginalOrderCheck);
                        }
                    }
                    // Even after coalescing, all ten fields must be present. An amend whose parent
                    // was not found and that carries no SIDE fails here.
                    Map<String, String> nonNullFieldsAsMapFromPayload = getNonNullFieldsAsMapFromPayload(payload);

                    //  put the fields we are searching for in a map
                    if(nonNullFieldsAsMapFromPayload==null) {
                        persistAwareEvent.setPersistenceStatus(PersistenceStatus.FAILED);
                        sendToFailureLog(payload, "Could not coalesce fields from parent order");
                        return;
                    } else{
                        // The parent's entry is dropped and an amend is cached under its own id,
                        // so a later amend that points at this amend finds it with the same root
                        // id. A cancel only removes the entry, so a later lookup of its parent has
                        // to go to the DB.
                        orderCache.asMap().remove(origclordid); // FBP: Remove the previous entry and put the current Order into the cache
                        if(amend){ // FBP: dont' add cancels to the cache
                            orderCache.asMap().put(clientorderid, nonNullFieldsAsMapFromPayload);  // FBP : add the current order to cache
                        }

                    }
                }  else{ // still need to store something in the rootordid
                    // rootordid is the current clOrdId for an order
                    payload.setDataField("ROOTORDID",payload.getDataField("CLIENTORDERID"));
                    // add the rootordid and Map<String, String> nonNullFields to the cache
                    Map<String, String> nonNullFieldsAsMapFromPayload = getNonNullFieldsAsMapFromPayload(payload);
                    // An order missing any of the ten fields is still batched but not cached, so
                    // amends to it fall back to the DB query.
                    if(nonNullFieldsAsMapFromPayload != null) {
                        orderCache.asMap().put(clientorderid, nonNullFieldsAsMapFromPayload);
                    }
                }
                // The event enters the id map, the output queue as PENDING, and the row stream.
                // put blocks while the queue is full until run() takes events off its head.
                jobOrderQueue.put(clientorderid, persistAwareEvent);
                orderedOutputEvents.put(persistAwareEvent);
                orderDataEventStream.addDataEvent(payload);

        }else if(exec || swap){
                // Executions only get a duplicate check and a partition key; they need no
                // coalescing.
                String executionid = (String) payload.getDataField("EXECUTIONID");
                if(jobExecQueue.containsKey(executionid)){
                    logger.error("Received a duplicate execution within this batch: " + executionid + " - Sending to failure logger");
                    sendToFailureLog(payload, "Received a duplicate EXECUTIONID within a batch. EXECUTIONID = " + executionid);
                    return;
                }
            PartitioningHelperUtils.injectDatePartitionKey(payload, "TRADEDATETIME", "EXECUTIONDATEPARTITIONKEY");
            jobExecQueue.put(executionid, persistAwareEvent);
            orderedOutputEvents.put(persistAwareEvent);
            execDataEventStream.addDataEvent(payload);
        }else{
            // The event was never queued, so setting FAILED changes nothing in the output order.
            logger.error("Unknown message type '" + messageType + "'. Sending to failure logger.");
            try {
                persistAwareEvent.setPersistenceStatus(PersistenceStatus.FAILED);
                sendToFailureLog(payload, "Unknown message type '" + messageType + "'");
            } catch (Exception e) {
                logger.error("Couldn't send to failure logger: ", e);
            }
        }
    }

    /**
     * The reason is stored in the LAST_EXCEPTION header before the hand-off. Any exception from
     * the failure logger is logged and swallowed so batching continues.
     */
    private void sendToFailureLog(DataEvent payload, String exceptionmessage) {
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, exceptionmessage);
        try {
            if(failurelogger!=null) {
                 failurelogger.process(payload);
            }else {
                logger.error("No Failure logger has been set for this bean.");
            }
        } catch (Exception e) {
            logger.error("Couldn't send to failure logger: ", e);
        }
    }

    /**
     * Returns null as soon as one of the ten fields is null; otherwise every value is stored
     * through toString(). An empty string counts as present here.
     */
    private Map<String, String> getNonNullFieldsAsMapFromPayload(DataEvent payload) {
        Map<String, String> nonNullFieldsMap = new HashMap<>();
        for (String payloadField: nonNullFields.keySet()){

            if(payload.getDataField(payloadField) == null) {
                logger.error(payloadField + " is NULL, so we cannot COALESCE. Sending to failure logger.");
                return null;
            }
            try {
                nonNullFieldsMap.put(payloadField, payload.getDataField(payloadField).toString());
            }catch (NullPointerException npe){
                logger.error("Non null field is null! ",npe);
            }
        }
        return nonNullFieldsMap;
    }


    /**
     * Synchronized on this and called from the caller's thread, from run() on idle timeout, and
     * from StateSaver. Executions load before orders, each with up to three tries, and the
     * fallback bean writes the rows one by one after a third failure. Every batched event ends
     * COMPLETE or FAILED before the maps and streams are cleared, which releases the PENDING head
     * that run() waits on.
     */
    private synchronized boolean persistBatches() throws Exception {


        batchStartMillis = System.currentTimeMillis();
        logger.info("1. Creating batch of " + jobOrderQueue.size() + " orders and " + jobExecQueue.size() + " executions took: " + (System.currentTimeMillis()-batchStartMillis) + "ms");

           int tries=0;
        if(jobExecQueue.size()>0) {
            execDataEventStream.sortQueue();

            while (tries < 3) {
                try {
                    // A closed statement is rebuilt, which also reconnects when con is closed and
                    // rereads the column list.
                    if(execStatement.isClosed()){
                        initialiseExecutionsDbStatement();
                    }
                    // Makes the driver read this stream instead of the file named in the
                    // statement.
                    execStatement.setLocalInfileInputStream(execDataEventStream);
                    long s = System.currentTimeMillis();
                    execStatement.execute(executionsLoadBatchToDBString.toString());
                    long e = System.currentTimeMillis();
                    totalExecutionRowsInserted += jobExecQueue.size();
                    logger.info("2. Database insertion of " + jobExecQueue.size() + " executions took: " + (e - s) + "ms");
                    totalInsertionTime = totalInsertionTime + (e - s);

                    break;
                } catch (SQLException e) {
                    logger.error("Exception trying to execute INFILE BULK INSERT FOR EXECUTIONS", e);
                    tries++;
                }
            }
            // tries reaches 3 only after three SQLExceptions. Each event's status then follows the
            // fallback bean's boolean result, and run() drops FAILED events without forwarding
            // them.
            if (tries == 3) {
                logger.error("*******************************ERROR***************************************");
                logger.error("!!!!!!!!!!! Could not persist executions to the DB after 3 tries !!!!!!!!!!");
                logger.error("***************************************************************************");
                for (PersistenceAwareDataEvent d : jobExecQueue.values()) {

                    if (batchedPersistenceBean.process(d.getDataEvent())) {
                        // store for send to sb...
                        d.setPersistenceStatus(PersistenceStatus.COMPLETE);
                    } else {
                        d.setPersistenceStatus(PersistenceStatus.FAILED);
                    }
                }
            } else {
                for (PersistenceAwareDataEvent e : jobExecQueue.values()) {
                    e.setPersistenceStatus(PersistenceStatus.COMPLETE);
                }
            }
        }
        // Resets the counter so orders get their own three tries, whatever happened to executions.
        tries=0;
        if(jobOrderQueue.size()>0) {
            orderDataEventStream.sortQueue();
        while (tries < 3) {
            try {
                if(orderStatement.isClosed()){
                    initialiseOrdersDbStatement();
                }
                orderStatement.setLocalInfileInputStream(orderDataEventStream);
                long s = System.currentTimeMillis();
                orderStatement.execute(orderLoadBatchToDBString.toString());
                long e = System.currentTimeMillis();
                totalOrderRowsInserted += jobOrderQueue.size();
                logger.info("2. Database insertion of " + jobOrderQueue.size() + " orders took: " + (e - s) + "ms");
                totalInsertionTime = totalInsertionTime + (e - s);

                break;
            } catch (SQLException e) {
                logger.error("Exception trying to execute INFILE BULK INSERT FOR ORDERS/AMENDS/CANCELS", e);
                tries++;
            }
        }
        if (tries == 3) {
            logger.error("*******************************ERROR***************************************");
            logger.error("!!!!! Could not persist orders/amends/cancels to the DB after 3 tries !!!!!");
            logger.error("***************************************************************************");
            for (PersistenceAwareDataEvent d : jobOrderQueue.values()) {
                if (batchedPersistenceBean.process(d.getDataEvent())) {
                    // store for send to sb...
                    d.setPersistenceStatus(PersistenceStatus.COMPLETE);
                } else {
                    d.setPersistenceStatus(PersistenceStatus.FAILED);
                }
            }
        } else {
            for (PersistenceAwareDataEvent e : jobOrderQueue.values()) {
                e.setPersistenceStatus(PersistenceStatus.COMPLETE);
            }
        }
    }

        // clear the inputStreams and the job queues...

        execDataEventStream.clearDataEvents();
        // Cleared only after every status is set, so an event is never marked from a batch that
        // has already been replaced.
        orderDataEventStream.clearDataEvents();

        jobOrderQueue.clear();
        jobExecQueue.clear();
        // Restarts the batch age used by isTimeToPersist.
        lastPersistBatchTime = DateTime.now().getMillis();
        logger.info("3. Total time for Inserting " + (totalExecutionRowsInserted + totalOrderRowsInserted) + " records to DB: " + totalInsertionTime+"ms");
        logger.info("4. Total time for processing " + (totalExecutionRowsInserted + totalOrderRowsInserted) + " records end-to-end: " + (System.currentTimeMillis()-startOfFirstProcess)+"ms");
        logger.info("5. Cache Stats: " + orderCache.stats().toString());

        return true;
    }

    /**
     * Milliseconds run() sleeps while the output queue is empty.
     */
    private static final long POLL_PERIOD = 100;

    /**
     * The loop only peeks at the head and never takes a PENDING event, so events leave strictly in
     * queue order and one PENDING head holds back everything behind it. Any exception is logged
     * and the loop continues. An event whose listener call throws has already been taken and is
     * not retried.
     */
    @Override
    public void run() {
        while(true) {
            PersistenceAwareDataEvent persistenceAwareDataEvent = null;
            try {

                while(true) {
                    persistenceAwareDataEvent = orderedOutputEvents.peek();

                    if (persistenceAwareDataEvent != null) {
                        logger.debug("Persistence aware data event status = " + persistenceAwareDataEvent.getPersistenceStatus());
                        switch (persistenceAwareDataEvent.getPersistenceStatus()) {
                            case COMPLETE:
                                DataEvent dataEvent = orderedOutputEvents.take().getDataEvent();
                                // Events are removed even when forwarding is off or no listener is
                                // set, so the queue still drains.
                                if(sbFlag) {
                                    if (listener != null) {
                                        listener.process(dataEvent);
                                    }
                                }
                                break;
                            case FAILED:
                                orderedOutputEvents.take();
                                break;
                            case PENDING:
                                logger.debug("Waiting for more data to arrive before persisting. Current wait time is: " + (DateTime.now().getMillis() - lastPersistBatchTime) + "ms");
                                // A PENDING head is rechecked once a second, while the caller's
                                // thread or the idle flush below completes its batch.
                                Thread.sleep(1 * 1000);
                                break;
                        }
                    } else {
                        Thread.sleep(POLL_PERIOD);
                    }
                    // Flushes a partial batch when no data event has arrived for three times
                    // maxWaitBetweenBatchesInMillis (30000 ms with the 10000 ms default). Without
                    // this, the batch would wait for the next event or control message. It runs
                    // only once the events ahead of the pending batch have been delivered.
                    if(!orderedOutputEvents.isEmpty() && orderedOutputEvents.peek().getPersistenceStatus() == PersistenceStatus.PENDING && isTimeOutToPersist()) {
                        logger.debug("Max wait between batches has passed. Persisting current batch of " + (jobExecQueue.size() + jobOrderQueue.size()));
                        // Runs the flush on this thread; the lock on this keeps it from
                        // interleaving with addToBatch.
                        persistBatches();
                    }
                }
            } catch (InterruptedException e) {
                logger.error("couldn't poll orderedOutputEvents: ", e);
            }catch (Exception e) {
                logger.error("Listener.process exception: ", e);
            }
        }
    }

    /**
     * Registered as a shutdown hook, where the JVM starts it, and called directly through run()
     * for the JMX command. The class-level lock means only one saver runs at a time across all
     * instances, while persistBatches also takes this instance's lock.
     */
    private class StateSaver extends Thread {
        @Override
        public void run() {
            synchronized (StateSaver.class) {
                try {
                    logger.info("Persisting " + jobOrderQueue.size() + " orders and " + jobExecQueue.size() + "executions in DB post receiving JMX command/Invoking shutdown hook..!");
                    persistBatches();
                } catch (Exception e) {
                    logger.error("Error occurred while saving transactions before shutdown", e);
                }
            }
        }
    }

    /**
     * Pairs an event with its status. The field is volatile so the forwarding thread sees a status
     * set by whichever thread ran persistBatches.
     */
    private static final class PersistenceAwareDataEvent {
        private final DataEvent dataEvent;
        private volatile PersistenceStatus persistenceStatus = PersistenceStatus.PENDING;

        private PersistenceAwareDataEvent(DataEvent dataEvent){
            this.dataEvent = dataEvent;
        }
        public DataEvent getDataEvent(){
            return dataEvent;
        }

        public PersistenceStatus getPersistenceStatus() {
            return persistenceStatus;
        }

        public void setPersistenceStatus(PersistenceStatus persistenceStatus) {
            this.persistenceStatus = persistenceStatus;
        }

    }

    /**
     * Each wrapped event starts PENDING and moves once to COMPLETE or FAILED; run() takes a head
     * only after it leaves PENDING.
     */
    private enum PersistenceStatus {
        PENDING,COMPLETE,FAILED
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Connector/J needs allowLoadLocalInfile=true before it accepts LOAD DATA LOCAL. A URL without
     * a query part gets "?allowLoadLocalInfile=true", and one already containing "?useSSL=false"
     * gets "&allowLoadLocalInfile=true".
     */
    public void setUrl(String url) {
        if(url!=null &&url.contains("?")){
            this.url = url + "&allowLoadLocalInfile=true";
        } else {
            this.url = url + "?allowLoadLocalInfile=true";
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setListener(DataEventProcessor listener){
        this.listener=listener;
    }

    public void setFailurelogger(DataEventProcessor failurelogger){
        this.failurelogger=failurelogger;
    }

    /**
     * Takes effect only before initialisation, because initV2 sizes the output queue from it.
     */
    public void setMaxBatchSize(int batchSize){
        this.maxBatchSize=batchSize;
    }

    /**
     * Also scales the idle flush in run(), which waits three times this value.
     */
    public void setMaxWaitBetweenBatchesInMillis(long maxWaitBetweenBatchesInMillis){
        this.maxWaitBetweenBatchesInMillis=maxWaitBetweenBatchesInMillis;
    }

    public void setExecutionTable(String executionTable) {
        this.executionTable = executionTable;
    }

    public void setOrderTable(String orderTable) {
        this.orderTable = orderTable;
    }

    /**
     * Ignored once the static cache exists, unless initWithoutDB rebuilds it.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs) {
        this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
    }

    /**
     * Returns the cache shared by all instances; it is null until some instance builds it.
     */
    public LoadingCache<String, Map<String, String>> getOrderCache() {
        return orderCache;
    }

    public void setPushNotifier(FrontEndListener pushNotifier){
        this.pushNotifier = pushNotifier;
    }

    /**
     * A non-null pattern here overrides the one chosen from the precision setting.
     */
    public void setStringDateDatabaseColumnsPattern(String stringDateDatabaseColumnsPattern) {
        this.stringDateDatabaseColumnsPattern = stringDateDatabaseColumnsPattern;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    /**
     * process() sets the flag to true on each call, so this mainly matters before the first event.
     */
    public void setSbFlag(boolean sbFlag) {
        this.sbFlag = sbFlag;
    }

    public void setIgnoreOriginalOrderCheck(Boolean ignoreOriginalOrderCheck) {
        this.ignoreOriginalOrderCheck = ignoreOriginalOrderCheck;
    }
}
