/*
 * Holds market open times, time zones and data delays loaded from MySQL, and stamps each event
 * with the time from which it may be processed. init runs one query over the market and umarket
 * tables and fills marketTimingByMICUMIC; it needs the database settings first and must finish
 * before events arrive. process finds the event's market and computes its business day and open
 * time, taking a later-opening conjoined market within maxSkew instead when there is one. It then
 * takes the later of that open plus delays and the event time plus delay. The result goes into
 * DELAYUNTIL and the event to the listener; the now field is overwritten on every call.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * {@link MarketTimingEnrichProcessor}
 *
 * A component which manages delays to data which should NOT be processed until the market is open and its market data delay has passed.
 * <p>
 * Market open times, timezones and market data delays are loaded per MIC / UMIC from the database. For each event the processor sets
 * the MARKETBUSINESSDAY field and a DELAYUNTIL field, which is the later of the (delayed) market open and the event time plus the
 * market data delay.
 * <p>
 * If the UMIC belongs to one of the conjoined UMIC sets, another UMIC of that set opening within the max skew may be chosen as the open instead.
 */
@Deprecated
public class MarketTimingEnrichProcessor implements DataEventProcessor, DataEventPushSource {

    private static final Logger logger = LogManager.getLogger(MarketTimingEnrichProcessor.class);

    /* Downstream listener */
    private DataEventProcessor listener;

    /* Downstream listener for failures */
    private DataEventProcessor failurelogger;

    /* A set of conjoined sets for instruments */
    private List<List<String>> setOfConjoinedUmicSets = Collections.emptyList();

    /* In milliseconds, how much skew tolerance does a data source allow between two quotes about the same instrument. Set this to zero to disable skew processing */
    private long maxSkew = 0;

    /* The field to use in the payload that recorded the consolidator's timestamp of the market data event */
    private String eventTimestampField;

    /* Parses the event timestamp, built from the configured pattern */
    private DateTimeFormatter eventTimestampFormatter;

    /**
     * Only the first set that contains the event's UMIC is searched, because the loop in process
     * stops after it.
     */
    public void setSetOfConjoinedUmicSets(List<List<String>> setOfConjoinedUmicSets) {
        this.setOfConjoinedUmicSets = setOfConjoinedUmicSets;
    }

    /**
     * An alternative open counts only when it lies strictly between 0 and this many milliseconds
     * from now, so 0 lets no alternative through.
     */
    public void setMaxSkew(long maxSkew) {
        this.maxSkew = maxSkew;
    }

    public void setEventTimestampField(String eventTimestampField) {
        this.eventTimestampField = eventTimestampField;
    }

    /**
     * Added on top of the market's own delay, both to the open-based delay and to the
     * event-time-based delay.
     */
    long additionalFixedMDDelayMS = 0L;

    public void setAdditionalFixedMDDelayMS(long additionalFixedMDDelayMS) {
        this.additionalFixedMDDelayMS = additionalFixedMDDelayMS;
    }

    /**
     * process parses every event timestamp with the formatter built here; there is no default
     * pattern, so this must be set before events arrive.
     */
    public void setEventTimestampFormat(String eventTimestampFormat) {
        this.eventTimestampFormatter = DateTimeFormat.forPattern(eventTimestampFormat);
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    /**
     * Open and close are held as milliseconds after local midnight; for example a 08:00 open is
     * 28,800,000.
     */
    public class MarketTimingRecord {
        public final String micumic;
        final DateTimeZone timezone;
        final long openLongTime;
        final long closeLongTime;
        final int delayMS;

        public MarketTimingRecord(String micumic, DateTimeZone timezone, long openLongTime, long closeLongTime, int delayMS) {
            this.micumic = micumic;
            this.timezone = timezone;
            this.openLongTime = openLongTime;
            this.closeLongTime = closeLongTime;
            this.delayMS = delayMS;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append("MarketTimingRecord");
            sb.append("{micumic='").append(micumic).append('\'');
            sb.append(", timezone=").append(timezone);
            sb.append(", openLongTime=").append(openLongTime);
            sb.append(", closeLongTime=").append(closeLongTime);
            sb.append(", delayMS=").append(delayMS);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Keyed by MIC for market rows and by UMIC for umarket rows; a later row with the same key
     * replaces the earlier one.
     */
    public Map<String, MarketTimingRecord> marketTimingByMICUMIC = new HashMap<>();

    private String userName;

    private String password;

    private String serverName;

    private String portNumber;

    private String dbName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public Connection getConnection() throws SQLException {
        Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", this.userName);
        connectionProps.put("password", this.password);

        // The URL names no database, so the query qualifies each table with dbName instead.
        conn = DriverManager.getConnection("jdbc:mysql://" + this.serverName + ":" + this.portNumber + "/", connectionProps);
        return conn;
    }

    public void init() throws SQLException {

        Connection con = null;
        Statement stmt = null;

        try {
            con = getConnection();

            // UMIC rows have no timezone of their own and take the one of their parent MIC through
            // the subquery; UNION drops rows that are identical in all five columns.
            String query = "select MIC, OpenTime, CloseTime, Timezone, Delay from " + dbName + ".market a union " +
                    "select umic,  OpenTime, CloseTime, (select timezone from " + dbName + ".market where mic = b.mic), Delay from " + dbName + ".umarket b";

            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                String micUmic = rs.getString(1);
                Time open = rs.getTime(2);
                Time close = rs.getTime(3);

                String timezone = rs.getString(4);
                // A UMIC whose parent MIC is absent or has no timezone falls back to UTC here.
                if (timezone == null) {
                    logger.error("Assuming UTC timezone for umic " + micUmic + " - please provide an explicit timezone for the umic, or for the parent mic");
                    timezone = "UTC";
                }
                // Joda throws IllegalArgumentException for an unknown zone id; only SQLException
                // is caught, so this ends init as well.
                DateTimeZone tz = DateTimeZone.forID(timezone);

                // The millis of the time-of-day value, which are later added to
                // a business day's midnight.
                long openLongTime = open.toLocalTime().toNanoOfDay() / 1000000L;
                long closeLongTime = close.toLocalTime().toNanoOfDay() / 1000000L;

                // A NULL delay is read as 0 by JDBC, meaning no market data delay.
                int delayMS = rs.getInt(5);

                MarketTimingRecord mr = new MarketTimingRecord(micUmic, tz, openLongTime, closeLongTime, delayMS);
                marketTimingByMICUMIC.put(micUmic, mr);
                logger.debug("Created record for market " + micUmic + " : " + mr);
            }

        } catch (SQLException e) {
            // SQL failures are logged and passed on to the caller, so init does not succeed.
            logger.error("Caught exception processing DB load ", e);
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.debug("Ignoring exception " + e + " during db statement close ");
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    logger.debug("Ignoring exception " + e + " during db connection close ");
                }
            }
            // Runs on failure too, so the count then shows how many rows were loaded before the
            // error.
            logger.info("Loaded " + marketTimingByMICUMIC.size() + " instruments ");
        }
    }

    static final DateTimeFormatter businessDayFormatter = DateTimeFormat.forPattern("yyyyMMdd");

    DateTime now;

    @Override
    public boolean process(DataEvent payload) throws Exception {

        // Events without UMIC fall back to EXCHANGEID; both must hold Strings, or the cast throws.
        String umic = (String) payload.getDataField("UMIC");
        if (umic == null) {
            umic = (String) payload.getDataField("EXCHANGEID");
        }

        String eventTimestamp = (String) payload.getDataField(eventTimestampField);
        if (eventTimestamp == null) {
            logger.warn("No event timestamp, cannot determine correct delay");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "No event timestamp, cannot determine correct delay");
            // failurelogger must be set for this path; the event is not sent to the listener.
            failurelogger.process(payload);
            return false;
        }

        // An unknown market only logs a warning and returns false; neither listener is called.
        MarketTimingRecord mtr = marketTimingByMICUMIC.get(umic);
        if (mtr != null) {

            /* Parse the event timestamp */
            DateTime eventTime = eventTimestampFormatter.parseDateTime(eventTimestamp).toDateTime();

            if (logger.isDebugEnabled()) {
                logger.debug("Event time is parsed as " + eventTime );
            }

            now = new DateTime(DateTimeZone.UTC);
            if (logger.isDebugEnabled()) {
                logger.debug("Current UTC clock time is " + now);
            }

            /* businessDay picks the start of the event's business day */
            DateMidnight bd = new DateMidnight(eventTime, mtr.timezone);
            if (logger.isDebugEnabled()) {
                logger.debug("Business day in that event's timezone started at " + bd);
            }
            payload.setDataField("MARKETBUSINESSDAY", bd.toString(businessDayFormatter));

            long worstSoFar = 0L;
            MarketTimingRecord worstUmic = null;
            /* Find the latest open within the skew among the other umics conjoined with this one */
            for (List<String> umicSet : setOfConjoinedUmicSets) {
                if (umicSet.contains(umic)) {
                    for (String otherUmic : umicSet) {
                        if (!otherUmic.equals(umic)) {
                            MarketTimingRecord umicMtr = marketTimingByMICUMIC.get(otherUmic);

                            // Each other market's open is taken on the event's date in that
                            // market's zone and measured against now, not against the event time.
                            DateTime umicMidnight = new DateTime(new DateMidnight(eventTime, umicMtr.timezone));
                            DateTime umicOpen = umicMidnight.plus(umicMtr.openLongTime);
                            long interval = umicOpen.getMillis() - now.getMillis();
                            // Keeps the latest qualifying open; with maxSkew 5000 and other opens
                            // 1000 and 3000 ms ahead, worstSoFar ends at 3000.
                            if (0 < interval && interval < maxSkew && interval > worstSoFar) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Market " + otherUmic + " opens within the skew at time UTC " + umicOpen);
                                }
                                worstSoFar = interval;
                                worstUmic = umicMtr;
                            }
                        }
                    }
                    break;
                }
            }

            // Converting the local midnight to an instant and adding the open millis gives the
            // open time on that business day.
            DateTime bdOpen = new DateTime(bd);
            bdOpen = bdOpen.plus(mtr.openLongTime);
            if (logger.isDebugEnabled()) {
                logger.debug("Opening time on that business day was at UTC " + bdOpen);
            }

            // Negative when the market has already opened.
            long millisUntilBDOpen = bdOpen.getMillis() - now.getMillis();
            // The alternative wins only if one was found and it opens later than this market; for
            // example own open at -1000 and alternative at 3000 chooses 3000.
            boolean choseAltUmic = worstSoFar != 0L && worstSoFar > millisUntilBDOpen;
            millisUntilBDOpen = choseAltUmic ? worstSoFar : millisUntilBDOpen;
            if (logger.isDebugEnabled()) {
                logger.debug("The chosen open is " + (choseAltUmic ? worstUmic.micumic : umic) +
                " and will happen in ms " + millisUntilBDOpen +
                " and given the MD delay of " + (choseAltUmic ? worstUmic.delayMS : mtr.delayMS) +
                (additionalFixedMDDelayMS == 0L ? " with no additional MD delay " : (" with an additional MD delay of " + additionalFixedMDDelayMS + "ms")) +
                " , open data will be available in " + (millisUntilBDOpen + (choseAltUmic ? worstUmic.delayMS : mtr.delayMS)+ additionalFixedMDDelayMS) + "ms");
            }
            // The delay of whichever market was chosen is added, plus the fixed extra delay.
            millisUntilBDOpen += (choseAltUmic ? worstUmic.delayMS : mtr.delayMS) + additionalFixedMDDelayMS;

            if (millisUntilBDOpen <= 0L) {
                if (logger.isDebugEnabled()) {
                    logger.debug("so this umic has already opened and has data available");
                }
            }

            // Market data availability always uses this market's own delay, even when an
            // alternative open was chosen.
            DateTime mdAvailable = eventTime.plus(mtr.delayMS + additionalFixedMDDelayMS);
            long millisUntilMDAvailable = mdAvailable.getMillis() - now.getMillis();
            if (millisUntilMDAvailable < 0 && logger.isDebugEnabled()) {
                logger.debug("This umic market data only delay (i.e. disregarding open times) of " + mtr.delayMS + "ms " +
                        (additionalFixedMDDelayMS == 0L ? " with no additional MD delay " : (" with an additional MD delay of " + additionalFixedMDDelayMS + "ms")) +
                        " expired " + -millisUntilMDAvailable + "ms ago at " + mdAvailable);
            }

            /* Wait for whichever of the open delay and the market data delay ends later */
            long delay = Math.max(millisUntilBDOpen, millisUntilMDAvailable);

            long delayUntil = now.getMillis() + delay;
            // Stored as epoch milliseconds in UTC, not in the market's zone.
            payload.setDataField("DELAYUNTIL", delayUntil);

            if (logger.isDebugEnabled()) {
                DateTimeZone timezone = mtr.timezone;
                logger.debug("To be processed at " + new DateTime(delayUntil, timezone));
            }

            if (logger.isDebugEnabled()) {
                String symbol = (String) payload.getDataField("SYMBOL");
                logger.debug("Set delay until " + delayUntil + " on umic " + umic + " symbol " + symbol);
            }

            // The listener's result becomes the result of process, so a listener must be set.
            return listener.process(payload);
        } else {
            logger.warn("Unsupported market or market segment '" + umic + "'");
        }

        return false;
    }
}
