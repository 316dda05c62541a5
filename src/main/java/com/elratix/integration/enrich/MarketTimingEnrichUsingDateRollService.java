/*
 * Computes, for each incoming trade event, the wall-clock time at which it may be released
 * downstream, and stores it in the DELAYUNTIL field. init loads per-market and per-segment timing
 * records from a MySQL database into marketTimingByMICUMIC, and must run before events arrive or
 * every lookup misses. processEvent asks the date-roll service for the business day and
 * trade-start events. It takes the later of two waits: the market open plus its data delay
 * (possibly a conjoined segment's open instead) and the event time plus the delay. It returns the
 * enriched event, which process forwards to the listener; failures go to the failure logger with
 * LAST_EXCEPTION set.
 */
package com.elratix.integration.enrich;

import com.elratix.generated.DateRollService;
import com.elratix.generated.Instant;
import com.elratix.generated.TimelineEvent;
import com.elratix.generated.TimelineEventType;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.Comparators;
import com.elratix.integration.util.DataEnum;
import com.elratix.util.InstantHelper;

import java.io.Serializable;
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
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Given an incoming trade, will calculate the date/time will actually be emitted to the venue for processing
 * in the correct timezone, based off an appropriate MD delay and the time the market opens on that day.
 */
@Deprecated
public final class MarketTimingEnrichUsingDateRollService implements DataEventPushSource, DataEventProcessor, Serializable {


    private static final Logger logger = LogManager.getLogger(MarketTimingEnrichProcessor.class);
    /**
     * Read once per instance from global config. With no setting it defaults to milliseconds; any
     * other value must name a PRECISION constant, since valueOf throws IllegalArgumentException
     * otherwise.
     */
    private final DataEnum.PRECISION precision =
            GlobalConfig.getProperty("global.redeye.precision") == null ? DataEnum.PRECISION.MILLISECOND : DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));

    private DataEventProcessor listener;
    /**
     * Receives events that cannot be timed, with the reason in LAST_EXCEPTION; it must be set
     * before processEvent meets such an event.
     */
    private DataEventProcessor failurelogger;

    private DateRollService.Iface dateRollThriftClient;
    /**
     * Groups of segment ids whose opens are weighed together. Only the first group containing the
     * event's segment is scanned, and the empty default means no alternative open is ever
     * considered.
     */
    private List<List<String>> setOfConjoinedUmicSets = Collections.emptyList();
    /**
     * Window in ms after now within which a conjoined segment's open counts. With the default 0
     * the test 0 < interval < maxSkew never holds, so no alternative open is chosen.
     */
    private long maxSkew = 0;
    private String eventTimestampField;
    private DateTimeFormatter eventTimestampFormatter;

    public void setMaxSkew(long maxSkew) {
        this.maxSkew = maxSkew;
    }

    public void setSetOfConjoinedUmicSets(List<List<String>> setOfConjoinedUmicSets) {
        this.setOfConjoinedUmicSets = setOfConjoinedUmicSets;
    }

    public void setEventTimestampField(String eventTimestampField) {
        this.eventTimestampField = eventTimestampField;
    }

    /**
     * Extra ms added on top of the market's own delay, both to the open-based wait and to the
     * event-time-based wait.
     */
    long additionalFixedMDDelayMS = 0;
    public void setAdditionalFixedMDDelayMS(long additionalFixedMDDelayMS) {
        this.additionalFixedMDDelayMS = additionalFixedMDDelayMS;
    }

    /**
     * Patterns use Joda-Time syntax; forPattern throws IllegalArgumentException on an invalid
     * pattern.
     */
    public void setEventTimestampFormat(String eventTimestampFormat) { eventTimestampFormatter = DateTimeFormat.forPattern(eventTimestampFormat); }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    /**
     * Every business-date and timeline query in processEvent goes through this client, so it must
     * be set before a timed event arrives.
     */
    public void setDateRollThriftClient(DateRollService.Iface dateRollThriftClient) {
        this.dateRollThriftClient = dateRollThriftClient;
    }

    public DateRollService.Iface getDateRollThriftClient() {
        return dateRollThriftClient;
    }

    /**
     * One row of the timing table: the timezone (read here only for the debug print of the release
     * time), open and close as millis taken from java.sql.Time, the per-market data delay in ms,
     * and the parent MIC used when querying the date-roll service for conjoined segments.
     */
    public class MarketTimingRecord {
        public final String micumic;
        final DateTimeZone timezone;
        final long openLongTime;
        final long closeLongTime;
        final int delayMS;
        public final String mic;

        public MarketTimingRecord(String micumic, DateTimeZone timezone, long openLongTime, long closeLongTime, int delayMS, String mic) {
            this.micumic = micumic;
            this.timezone = timezone;
            this.openLongTime = openLongTime;
            this.closeLongTime = closeLongTime;
            this.delayMS = delayMS;
            this.mic = mic;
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
     * Keyed by MIC for rows from the market table and by segment id for rows from umarket; filled
     * by init and read by processEvent. A later row with the same key replaces an earlier one.
     */
    public  Map<String, MarketTimingRecord> marketTimingByMICUMIC = new HashMap<>();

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

    /**
     * Opens a new connection on each call with the configured credentials. The URL names no
     * database, so queries must qualify every table with dbName.
     */
    public Connection getConnection() throws SQLException {
        Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", this.userName);
        connectionProps.put("password", this.password);

        conn = DriverManager.getConnection("jdbc:mysql://"
                + this.serverName + ":" + this.portNumber + "/", connectionProps);

        return conn;
    }


    /**
     * Reads every timing row into marketTimingByMICUMIC without clearing it first, so repeated
     * calls add to or overwrite existing entries.
     */
    public void init() throws SQLException {

        Connection con = null;
        Statement stmt = null;

        try {
            con = getConnection();

            // The union yields one row per market and one per segment. Segment rows take their
            // timezone from the parent market row, so a segment without a matching parent gets a
            // null timezone. Column 6 is the parent MIC for segment rows and the MIC itself for
            // market rows.
            String query = "select MIC, OpenTime, CloseTime, Timezone, Delay, MIC from " + this.dbName + ".market a union select umic, " +
                    " OpenTime, CloseTime, (select timezone from " + this.dbName + ".market where mic = b.mic)," +
                    " Delay,MIC from " + this.dbName + ".umarket b";
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery( query);

            while (rs.next()) {
                String micUmic = rs.getString(1);
                Time open = rs.getTime(2);
                Time close = rs.getTime(3);
                String timezone = rs.getString(4);
                if (timezone == null) {
                    logger.error("Assuming UTC timezone for umic " + micUmic +
                            " - please provide an explicit timezone for the umic, or for the parent mic");
                    timezone = "UTC";
                }
                // forID throws IllegalArgumentException for an unknown zone id, which escapes init
                // because only SQLException is caught.
                DateTimeZone tz = DateTimeZone.forID(timezone);
                // create the longs..
                long openLongTime = open.getTime();
                // getTime returns null for a SQL NULL column, so a NULL open or close time makes
                // these calls throw NullPointerException.
                long closeLongTime = close.getTime();
                int delayMS = rs.getInt(5);
                String mic = rs.getString(6);
                MarketTimingRecord mr = new MarketTimingRecord(micUmic, tz, openLongTime, closeLongTime, delayMS, mic);
                marketTimingByMICUMIC.put(micUmic, mr);
                logger.debug("Created record for market " + micUmic + " : " + mr);
            }
        } catch (SQLException e ) {
            logger.error("Caught exception processing DB load ", e);
            // Logged and rethrown so the caller sees the load fail; records read before the error
            // stay in the map.
            throw e;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ee) {
                    logger.debug("Ignoring exception " + ee + " during db statement close ");
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ee) {
                    logger.debug("Ignoring exception " + ee + " during db connection close ");
                }
            }

            // Runs in finally, so the count is logged even when the load failed.
            logger.info("Loaded " + marketTimingByMICUMIC.size() +  " instruments ");
        }

    }



    final static DateTimeFormatter businessDayFormatter = DateTimeFormat.forPattern("yyyyMMdd");
    DateTime now;

    /**
     * Forwards only a timed event to the listener and returns its result. Events that were dropped
     * or sent to the failure logger give false.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if(res.isPresent()){
            return listener.process(res.get());
        }
        return false;
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

        // The timing lookup key prefers the segment id and falls back to the exchange id. The
        // date-roll calls below pass both fields separately.
        String umic = (String) payload.getDataField("UMIC");
        if (umic == null) {
            umic = (String) payload.getDataField("EXCHANGEID");
        }

        // The field must hold a decimal number when present; parseLong throws on a non-numeric
        // value.
        Object eventTimestampValue = payload.getDataField(eventTimestampField);
        Long eventTimestamp = eventTimestampValue == null ? null : Long.parseLong((String) eventTimestampValue);
        DataEnum.PRECISION customPrecision = precision;
        Object securityType = payload.getData().get("SECURITYTYPE");
        // Fixed-income events are taken as milliseconds whatever the configured precision.
        if(securityType!=null && securityType.toString().equals("FI")){
            customPrecision = DataEnum.PRECISION.MILLISECOND;
        }
        // Microsecond timestamps are cut down to millis by integer division, e.g. 1234567 becomes
        // 1234; millisecond values pass unchanged.
        switch (customPrecision) {
            case MICROSECOND:
                eventTimestamp = eventTimestamp == null ? null : eventTimestamp / 1000;
        }
        if (eventTimestamp == null) {
            // no data field with event timestamp found. Can't get correct offset without this.
            logger.warn("No event timestamp, cannot determine correct delay");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION,"No event timestamp, cannot determine correct delay");
            // Processing then falls through to the empty result at the end.
            failurelogger.process(payload);
        } else {

            // An unknown key skips all service calls and only logs a warning; the event is not
            // sent to the failure logger.
            MarketTimingRecord mtr = marketTimingByMICUMIC.get(umic);
            if (mtr != null) {
                String segmentId= (String) payload.getDataField("UMIC");
                String marketId= (String) payload.getDataField("EXCHANGEID");
                // Kept in the field and used to measure how far away conjoined opens are. A local
                // now created further down shadows it for this market's own calculation.
                now = new DateTime(DateTimeZone.UTC);
                // The service receives whole seconds, so eventTimestamp / 1000 drops the
                // sub-second part, e.g. 12345 ms becomes 12 s.
                DateTime eventTime = new DateTime(eventTimestamp);
                //1- get the businessDay
                Long businessDay = dateRollThriftClient.getMarketBusinessDate(
                        6, null, marketId, segmentId, null, new Instant()
                                .setSeconds(eventTimestamp / 1000));
                if(logger.isDebugEnabled()){
                    logger.debug("business day extracted from service  "+businessDay);
                }
                // A zero business date from the service is treated as no calendar for this market
                // and segment pair, and the event is failed and dropped. Otherwise the date is
                // written as MARKETBUSINESSDAY.
                if(businessDay==0){
                    logger.warn(" combination marketId "+marketId+" and segmentId " +segmentId+"  does not have business days defined ");
                    payload.setHeaderField(HeaderFields.LAST_EXCEPTION," combination marketId "+marketId+" and segmentId " +segmentId+"  does not have business days defined ");
                    failurelogger.process(payload);
                    return Optional.empty();
                }
                payload.setDataField("MARKETBUSINESSDAY",businessDay.toString());
                boolean choseAltUmicMtr = false;
                // Long.MIN_VALUE marks that no conjoined open has been accepted yet; any accepted
                // interval is positive and replaces it.
                long worstSoFar=Long.MIN_VALUE;
                MarketTimingRecord worstUmicMtr=null;
                String worstUmicMnemonic = null;
                for (List<String> strings : setOfConjoinedUmicSets) {
                    if(strings.contains(segmentId)){
                        for (String umicSet : strings) {
                            if(!umicSet.equals(segmentId)){
                                //2.1- we need to check if the other umic trade start event will occur within the skewed now
                                MarketTimingRecord mtrUmic = marketTimingByMICUMIC.get(umicSet);
                                // Each other segment in the group is queried with its parent MIC
                                // from the timing map, so every segment listed in a group must
                                // have been loaded by init.
                                List<TimelineEvent> tradeUmicStartEvents = dateRollThriftClient.getMarketTimeLineInfo(
                                        6, null, mtrUmic.mic, umicSet, null, new Instant()
                                                .setSeconds(eventTimestamp / 1000), 0, TimelineEventType.TRADE_START);
                                // A segment with no trade start on that day is skipped.
                                if(tradeUmicStartEvents.isEmpty()){
                                    if(logger.isDebugEnabled()){
                                        logger.debug(" umic "+umicSet+ " did not trade on this day");
                                    }
                                    continue;
                                }
                                // The earliest TRADE_START event is taken as that segment's open.
                                Instant openingInstant = Collections.min(tradeUmicStartEvents, Comparators.TimeLineEventComparator).getEventInstant();
                                long interval= InstantHelper.getMillis(openingInstant)-now.getMillis();
                                // Example: with maxSkew 10000 and a segment opening 8000 ms from
                                // now, 8000 is accepted. An open already past (interval <= 0), or
                                // 10000 ms or more away, is ignored. Among accepted segments the
                                // one opening latest wins.
                                if(0<interval && interval<maxSkew){
                                    // the other trade will start in the interval [now, now+skew]
                                    if(interval>worstSoFar){
                                        choseAltUmicMtr = true;
                                        worstSoFar=interval;
                                        worstUmicMtr=mtrUmic;
                                        if(logger.isDebugEnabled()){
                                            logger.debug("Market "+umicSet+ " opens within the skew at time UTC " +
                                                    new DateTime(InstantHelper.getMillis(openingInstant)));
                                        }
                                        worstUmicMnemonic=umicSet;
                                    }
                                }
                            }
                        }
                        // Stops after the first group that contains the segment, so a segment
                        // listed in several groups is checked only against the first.
                        break;
                    }
                }
                // we also need to obtain the trade start time for the original umic / mic
                //2.2- we need to get the trade start time with this businessDay
                List<TimelineEvent> tradeStartEvents= dateRollThriftClient.getMarketTimeLineInfo(
                        6, null, marketId, segmentId, null, new Instant()
                                .setSeconds(eventTimestamp / 1000), 0, TimelineEventType.TRADE_START);
                if(tradeStartEvents.isEmpty()){
                    logger.warn("this trade seems to have happened on a day where the market does not have trade start events ");
                    payload.setHeaderField(HeaderFields.LAST_EXCEPTION,"this trade seems to have happened on a day where the market does not have trade start events ");
                    failurelogger.process(payload);
                    return Optional.empty();
                }
                // The earliest trade-start event is this market's open on the event's business
                // day.
                Instant openingInstant = Collections.min(tradeStartEvents, Comparators.TimeLineEventComparator).getEventInstant();
                DateTime bdOpen = new DateTime(InstantHelper.getMillis(openingInstant));
                if (logger.isDebugEnabled()) {
                    logger.debug("Opening time on that business day was at UTC " +bdOpen);
                }
                // decide if 'bdOpen + delay' is after now, in which case this next message should be processed at that point
                // otherwise send on to next stage
                DateTime now = new DateTime();
                // Negative when this market's open is already past.
                long millisUntilBDOpen = bdOpen.getMillis() - now.getMillis();
                if (logger.isDebugEnabled()) {
                    logger.debug("That opening time will happen in ms " + millisUntilBDOpen +
                            " and given the MD delay of " + mtr.delayMS + (additionalFixedMDDelayMS == 0 ?  " with no additional MD delay " : " with an additional MD delay of " + additionalFixedMDDelayMS + "ms") + " , open data will be available in "  + (millisUntilBDOpen+mtr.delayMS+additionalFixedMDDelayMS) + "ms");
                }
                // Recomputed here: the conjoined open is used only if it lies further ahead than
                // this market's own open. If none was accepted, worstSoFar is still Long.MIN_VALUE
                // and the test is false. Example: own open in 5000 ms and conjoined open in 8000
                // ms, so 8000 is used with that segment's delay.
                choseAltUmicMtr = worstSoFar != 0 && worstSoFar > millisUntilBDOpen;
                millisUntilBDOpen=choseAltUmicMtr?worstSoFar:millisUntilBDOpen;
                if (logger.isDebugEnabled()) {
                    logger.debug("The chosen open is " + (choseAltUmicMtr?worstUmicMnemonic:umic) +
                            " and will happen in ms " + millisUntilBDOpen +
                            " and given the MD delay of " + (choseAltUmicMtr?worstUmicMtr.delayMS:mtr.delayMS) +
                            (additionalFixedMDDelayMS == 0 ?  " with no additional MD delay " : " with an additional MD delay of " + additionalFixedMDDelayMS + "ms") +
                            " , open data will be available in "
                            + (millisUntilBDOpen + (choseAltUmicMtr ? worstUmicMtr.delayMS : mtr.delayMS) +
                            additionalFixedMDDelayMS) + "ms");
                }
                // Adds the delay of whichever market's open was chosen plus the fixed extra delay,
                // e.g. 8000 + 2000 + 500 = 10500 ms.
                millisUntilBDOpen=millisUntilBDOpen+(choseAltUmicMtr?worstUmicMtr.delayMS: mtr.delayMS)+additionalFixedMDDelayMS;
                if (millisUntilBDOpen <= 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("so this umic has already opened and has data available");
                    }
                }
                // check if this trade's event timestamp + own delay has past, in which case this data is good to send on
                DateTime mdAvailable = eventTime.plus(mtr.delayMS + additionalFixedMDDelayMS);
                // Uses this market's own delay regardless of which open was chosen; the value goes
                // negative once the event's data delay has elapsed.
                long millisUntilMDAvailable = mdAvailable.getMillis() - now.getMillis();
                if (millisUntilMDAvailable < 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This umic market data only delay (i.e. disregarding open times) of " + mtr.delayMS + "ms " +
                                (additionalFixedMDDelayMS == 0 ? " with no additional MD delay " : " with an additional MD delay of " + additionalFixedMDDelayMS + "ms") + " expired " +
                                (-millisUntilMDAvailable) + "ms ago at " + mdAvailable);
                    }
                }
                // if millisUntilBDOpen <0 then the umic has already opened
                // if millisUntilMDAvailable<0 then the data will be available - and represents the largest delay
                long delay = Math.max(millisUntilBDOpen, millisUntilMDAvailable);
                // Example: an open wait of 10500 and an event wait of -500 give a delay of 10500,
                // so DELAYUNTIL is now plus 10.5 s. When both waits are negative, DELAYUNTIL lies
                // before now.
                long delayUntil = now.getMillis() + delay;

                // Stored as a Long of epoch millis, not as a string like the business day.
                payload.setDataField("DELAYUNTIL", delayUntil);
                // debug the effective processing time
                if (logger.isDebugEnabled()) {
                    DateTimeZone timezone = mtr.timezone;
                    logger.debug("To be processed at " + new DateTime(delayUntil, timezone));
                }
                if (logger.isDebugEnabled()) {
                    String symbol = (String) payload.getDataField("SYMBOL");
                    logger.debug("Set delay until " + delayUntil + " on umic " + umic +
                            " symbol " + symbol);

                }
                return Optional.of(payload);
            } else {
                // The event is dropped without reaching the failure logger.
                logger.warn("Unsupported market or market segment '" + umic + "'");
            }
        }
        return Optional.empty();
    }


   
}
