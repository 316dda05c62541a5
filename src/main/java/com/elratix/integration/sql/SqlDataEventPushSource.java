/*
 * Reads rows from one SQL view per requested event type within a timestamp window, one page per
 * query. Each row becomes a DataEvent, and the events from all views are pushed in timestamp order
 * to a single DataEventProcessor, followed by an end-of-day control event. start validates the
 * configuration and hands run to a thread from the thread factory. Each sub source keeps a cached
 * page, a cursor and its own offset parameter. On each step the comparator peeks at every sub
 * source's next timestamp, which may trigger a page load, and the oldest event is taken. Listener
 * errors are logged and the push carries on.
 */
package com.elratix.integration.sql;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * A {@code DataEventPushSource} which pushes events stored as rows within a SQL database. By default it contains all the
 * generated SQL required to read the two core OrderFlow database views (Execution and Order), though it also has the
 * capability of being expanded into different tables and/or data types quite easily.
 * 
 * The target database and its entries must match attributes of the {@code DataEvent} class for
 * this component to work. Column names are mapped to upper-cased {@code DataEvent} data field names.
 * 
 */
public class SqlDataEventPushSource extends NamedParameterJdbcDaoSupport implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(SqlDataEventPushSource.class);

    private static final RowMapper<DataEvent> DATA_EVENT_BUILDER = new DataEventBuilder();

    private static final Comparator<SqlDataEventSubSource> OLDEST_TIMESTAMP_COMPARATOR = new OldestTimestampComparator();

    /**
     * %1$s is the table and %2$s the timestamp column, both filled by String.format; the named
     * parameters come from OffsettingParameterSource. Ascending timestamp order lets each sub
     * source hand out its rows oldest first, page after page.
     */
    private static String LOAD_ALL_SQL_ABSTRACT_TEMPLATE = 
    "SELECT * FROM "
    + "%1$s"
    + " WHERE "
    + "%2$s"
    + " >= :startTimestamp AND "
    + "%2$s"
    + " <= :endTimestamp"
    + " ORDER BY "
    + "%2$s"
    + " ASC LIMIT :limit OFFSET :offset";

    /**
     * Mapping of event type to the table or view its events are read from, together with that table's
     * timestamp field. Each entry becomes its own {@code SqlDataEventSubSource}.
     */
    private static final Map<String, SqlTableDataEventTarget> EVENT_TYPE_TO_TARGET =
        ImmutableMap.<String, SqlTableDataEventTarget> builder()
        .put("ORDERS", new SqlTableDataEventTarget("orderinsertionview", "OrderDateTime"))
          .put("EXECUTIONS", new SqlTableDataEventTarget( "executioninsertionview", "TradeDateTime"))
        .build();

    private final ThreadFactory threadFactory;

    private final DataEventProcessor listener;

    /**
     * Rows fetched per query, and also the amount the offset grows after each load.
     */
    private final int cacheLimit;

    private final Timestamp startTimestamp;

    private final Timestamp endTimestamp;

    private final Set<String> eventTypesToPush;

    /**
     * Used for every sub source query; the constructor taking an extra condition replaces it.
     */
    private String loadAllSqlTemplate = LOAD_ALL_SQL_ABSTRACT_TEMPLATE;

    /**
     * Counts pushed data events; the end-of-day event is not included.
     */
    private int eventsPushedCount = 0;

    /**
     * Timestamp.valueOf requires the JDBC escape format and throws IllegalArgumentException for
     * other text, so bad window strings fail here, before start runs.
     */
    public SqlDataEventPushSource(DataEventProcessor listener, DataSource dataSource,
                                  int cacheLimit, String startTimestamp,
                                  String endTimestamp, Set<String> eventTypesToPush, ThreadFactory threadFactory){
        this.cacheLimit = cacheLimit;
        this.startTimestamp = Timestamp.valueOf(startTimestamp);
        this.endTimestamp = Timestamp.valueOf(endTimestamp);
        this.eventTypesToPush = eventTypesToPush;
        // NamedParameterJdbcDaoSupport builds its JDBC templates from this data source; the sub
        // source queries later use them.
        setDataSource(dataSource);
        this.threadFactory = threadFactory;
        this.listener=listener;

    }
    public SqlDataEventPushSource(DataEventProcessor listener, DataSource dataSource,
                                  int cacheLimit, String startTimestamp,
                                  String endTimestamp,String additionWhereCondidtion, Set<String> eventTypesToPush) {
        this(listener,dataSource,cacheLimit,startTimestamp,
            endTimestamp,eventTypesToPush,new ThreadFactory(){

            @Override
            public Thread newThread(final Runnable r)
            {
                return new Thread(r, "SQLPUSHDAEMON");
            }
        });
        
        // A null or whitespace-only condition leaves the default template. Otherwise the text is
        // inserted verbatim as one more AND clause before ORDER BY and applies to every event
        // type.
        if(null != additionWhereCondidtion && additionWhereCondidtion.trim().length() > 0){
            loadAllSqlTemplate =  "SELECT * FROM "
                + "%1$s"
                + " WHERE "
                + "%2$s"
                + " >= :startTimestamp AND "
                + "%2$s"
                + " <= :endTimestamp"
                + " AND " + additionWhereCondidtion 
                + " ORDER BY "
                + "%2$s"
                + " ASC LIMIT :limit OFFSET :offset"; 
           
        }
    }
    public SqlDataEventPushSource(DataEventProcessor listener, DataSource dataSource,
                                  int cacheLimit, String startTimestamp,
                                  String endTimestamp, Set<String> eventTypesToPush) {
        this(listener,dataSource,cacheLimit,startTimestamp,
            endTimestamp,eventTypesToPush,new ThreadFactory(){

            @Override
            public Thread newThread(final Runnable r)
            {
                return new Thread(r, "SQLPUSHDAEMON");
            }
        });
    }
    
    
    /**
     * Runs after construction. Checks are made here, not in the constructors; equal start and end
     * timestamps fail because before is strict.
     */
    @PostConstruct
    public void start() {
        Preconditions.checkArgument(startTimestamp.before(endTimestamp),
                "startTimestamp must be before endTimestamp.");
        Preconditions.checkNotNull(threadFactory,
                "threadFactory cannot be null.");
        Preconditions.checkNotNull(listener, "listener cannot be null.");
        Preconditions.checkNotNull(eventTypesToPush,
                "eventTypesToPush cannot be null.");
        Preconditions.checkArgument(EVENT_TYPE_TO_TARGET.keySet()
                .containsAll(eventTypesToPush),
                "Invalid data type specified, valid types: "
                        + EVENT_TYPE_TO_TARGET.keySet());
        Preconditions.checkArgument(cacheLimit > 0,
                "cacheLimit must be greater than zero.");
        // run executes on the new thread, so start returns without waiting for the push to finish.
        threadFactory.newThread(this).start();
        LOGGER.info("SqlDataEventPushSource daemon thread started");
    }

    /**
     * Main loop that pushes events to the chain until the data source is exhausted.
     * 
     * 1) Initialise sub sources. 2) Pick source with timestamp of data point on which they are lowest. 3) Fetch data
     * event from the source with lowest timestamp. 4) Push data event to chain. 5) Repeat steps 2 to 4 until all
     * sources are exhausted. 6) Push an end-of-day event.
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        final ArrayList<SqlDataEventSubSource> subSources = new ArrayList<>(
                EVENT_TYPE_TO_TARGET.size());

        for (final String eventType : eventTypesToPush) {
            LOGGER.info(String.format(
                    "Datatype %s registered. Using SQL template: %s",
                    eventType,
                    String.format(loadAllSqlTemplate, EVENT_TYPE_TO_TARGET.get(eventType).table,
                            EVENT_TYPE_TO_TARGET.get(eventType).timestampField)));
            // Each sub source gets its own parameter source, so its offset advances independently
            // of the others.
            subSources.add(new SqlDataEventSubSource(EVENT_TYPE_TO_TARGET
                    .get(eventType), new OffsettingParameterSource()));
        }

        LOGGER.info("Pushing events from database...");

        // Collections.min peeks each sub source, which may query a page, and exhausted sources
        // sort last. A null from the chosen source therefore means every source is done. Example:
        // with ORDERS next at 10:00 and EXECUTIONS next at 09:30, the execution is pushed first.
        for (DataEvent nextEvent = Collections.min(subSources,
                OLDEST_TIMESTAMP_COMPARATOR).nextDataEvent(); nextEvent != null; nextEvent = Collections
                .min(subSources,
                        OLDEST_TIMESTAMP_COMPARATOR).nextDataEvent()) {
            pushEventToChain(nextEvent);

            eventsPushedCount++;
        }

        LOGGER.info(String
                .format("Push complete. %d events pushed from datatypes: %s Sending end-of-day event",
                        eventsPushedCount, eventTypesToPush));

        // Sent even when no data events were found.
        sendEODEvent();
    }

    /**
     * The end-of-day event carries only the control category header and the END_OF_DAY event type
     * field.
     */
    private void sendEODEvent() {
        final DataEvent endOfDayEvent = new DataEvent();

        endOfDayEvent.setHeaderField(HeaderFields.EVENTCATEGORY,
                EventType.CONTROL_EVENT);
        endOfDayEvent.setDataField(DataFields.EVENTTYPE.name(),
                ControlEventType.END_OF_DAY);

        pushEventToChain(endOfDayEvent);
    }

    /**
     * Listener exceptions are swallowed so one failing event does not stop the remaining push;
     * process's return value is not checked.
     */
    private void pushEventToChain(DataEvent dataEvent) {
        try {
            listener.process(dataEvent);
        } catch (Exception e) {
            LOGGER.warn(
                    String.format(
                            "Listener chain threw error processing event: %s",
                            dataEvent), e);
        }
    }

    /** Orders sub sources by the timestamp of their next event; exhausted sources sort last. */
    private static class OldestTimestampComparator implements
            Comparator<SqlDataEventSubSource> {
        /**
         * A null timestamp marks an exhausted source and sorts after any real timestamp. Example:
         * null versus 09:30 returns 1, so the 09:30 source wins.
         */
        @Override
        public int compare(SqlDataEventSubSource s1, SqlDataEventSubSource s2) {
            Timestamp s1Timestamp = s1.peekNextTimestamp();
            Timestamp s2Timestamp = s2.peekNextTimestamp();
            if (s1Timestamp == null && s2Timestamp == null) {
                return 0;
            }
            if (s1Timestamp == null) {
                return 1;
            }
            if (s2Timestamp == null) {
                return -1;
            }
            return s1Timestamp.compareTo(s2Timestamp);
        }
    }

    /** A SQL data source comprising of the interested table and its timestamp field. */
    private static final class SqlTableDataEventTarget {
        private final String table;

        private final String timestampField;

        private final String generatedSqlTemplate;

        public SqlTableDataEventTarget(String table, String timestampField) {
            this.table = table;
            this.timestampField = timestampField;
            this.generatedSqlTemplate = String.format(
                    LOAD_ALL_SQL_ABSTRACT_TEMPLATE, table, timestampField);
        }
    }

    /** A source containing the data of a specific table from a specific time range. */
    private final class SqlDataEventSubSource {
        private final SqlTableDataEventTarget target;

        private final OffsettingParameterSource parameterSource;

        /**
         * The row mapper keys fields by upper-cased column name, so "OrderDateTime" is looked up
         * as "ORDERDATETIME". The column must map to a Timestamp or peekNextTimestamp's cast
         * fails.
         */
        private final String dataEventTimestampHeader;

        private List<DataEvent> cachedDataEvents = Collections.emptyList();

        /**
         * Index of the next event in the cached page; only nextDataEvent advances it.
         */
        private int cursor = 0;

        /**
         * Once set, no further queries run and every later peek or fetch returns null.
         */
        private boolean terminated = false;

        private SqlDataEventSubSource(SqlTableDataEventTarget target,
                OffsettingParameterSource parameterSource) {
            this.target = target;
            this.parameterSource = parameterSource;
            this.dataEventTimestampHeader = target.timestampField
                    .toUpperCase();
        }

        /**
         * Does not move the cursor, but may load the next page when the current one is used up.
         */
        private Timestamp peekNextTimestamp() {
            DataEvent event = getCurrentEventFromCache();
            return event == null ? null : (Timestamp) event
                    .getDataField(dataEventTimestampHeader);
        }

        private DataEvent nextDataEvent() {
            DataEvent event = getCurrentEventFromCache();
            cursor++; // Move cursor
            return event;
        }

        private DataEvent getCurrentEventFromCache() {
            if (terminated) {
                return null;
            }
            // Example with cacheLimit 100: after the hundredth event of a page the cursor is 100,
            // so the next query runs with offset 100.
            if (cursor >= cachedDataEvents.size()) {
                loadNextEventCacheAndResetCursor();
            }

            // After a load, an empty page means the source has just terminated.
            return cachedDataEvents.isEmpty() ? null : cachedDataEvents
                    .get(cursor);
        }

        private void loadNextEventCacheAndResetCursor() {
            Stopwatch loadTimer = Stopwatch.createStarted();
            // Formats loadAllSqlTemplate at query time, so any extra condition set by the
            // constructor applies here.
            cachedDataEvents = SqlDataEventPushSource.this
                    .getNamedParameterJdbcTemplate()
                    .query(String.format(loadAllSqlTemplate, target.table, target.timestampField), parameterSource,
                            DATA_EVENT_BUILDER);

            // Only an empty page ends the source. A short page does not, so one more query runs
            // and returns nothing.
            if (cachedDataEvents.isEmpty()) {
                LOGGER.info(String
                        .format("%s: No more events available. Terminating SubSource.",
                                target.table));
                terminated = true;
            } else {
                LOGGER.info(String.format("%s: %d events loaded in %s",
                        target.table, cachedDataEvents.size(),
                        loadTimer.toString()));
            }
            // The cursor reset and the offset step happen on every load, including the final empty
            // one. With cacheLimit 500, queries run at offsets 0, 500, 1000 and so on.
            cursor = 0;
            parameterSource.incrementOffset();
        }
    }

    /**
     * An inner class, so its fixed parameters are read from the enclosing source's final window
     * and limit when it is created in run.
     */
    private final class OffsettingParameterSource extends
            AbstractSqlParameterSource {
        private final String offsetLabel = "offset";

        private final Map<String, Object> otherParams = ImmutableMap.<String, Object>builder()
                .put("startTimestamp", startTimestamp)
                .put("endTimestamp", endTimestamp).put("limit", cacheLimit)
                .build();

        private int currentOffset = 0;

        @Override
        public boolean hasValue(String paramName) {
            // Reports the four names the template uses: offset, startTimestamp, endTimestamp and
            // limit.
            return offsetLabel.equals(paramName)
                    || otherParams.containsKey(paramName);
        }

        @Override
        public Object getValue(String paramName) throws IllegalArgumentException {
            if (offsetLabel.equals(paramName)) {
                return currentOffset;
            }
            return otherParams.get(paramName);
        }

        public void incrementOffset() {
            // Moves one page forward; the value is read when the next query binds :offset.
            this.currentOffset += cacheLimit;
        }
    }

    /**
     * Builds {@link DataEvent}s from each row of {@link ResultSet}. Every non-null column becomes a data field keyed by
     * the upper-cased column name, with the value as returned by {@link ResultSet#getObject(String)}.
     */
    private static final class DataEventBuilder implements RowMapper<DataEvent> {
        public DataEventBuilder() {
        }

        @Override
        public DataEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
            DataEvent event = new DataEvent();
            ResultSetMetaData metaData = rs.getMetaData();
            String columnName;
            Object columnValue;

            // JDBC columns are numbered from 1. Looking values up by name returns the first
            // matching column when names repeat.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columnName = metaData.getColumnName(i);
                columnValue = rs.getObject(columnName);
                // Null columns are skipped, so a null value appears as a missing data field rather
                // than a null entry.
                if (columnValue != null) {
                    event.setDataField(columnName.toUpperCase(), columnValue);
                }
            }

            return event;
        }
    }
}
