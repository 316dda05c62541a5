package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.nice.cts.mdservices.centralmdservice.MarketTimingRecordDateRoll;
import com.elratix.generated.DateRollService;
import com.elratix.generated.Instant;
import com.elratix.generated.TimelineEvent;
import com.elratix.generated.TimelineEventType;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.mdcommon.logging.EnrichProcessorAbstract;
import com.elratix.integration.util.Comparators;
import com.elratix.integration.util.DataEnum;
import com.elratix.util.InstantHelper;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/*
 * Adds a DELAYUNTIL field to the event payload, which is a unix epoch in millis
 * until which the event should be delayed.
 * This is calculated from the market's opening time on the event's business day, as given by the
 * DateRollService, and the market data delay for the UMIC from the marketTimingByMICUMIC map.
 * It also accounts for conjoined UMICs whose venues open some time after this UMIC's venue (within the max skew),
 * since no eligible data would be expected until that later time.
 * The event's business day is stored in the MARKETBUSINESSDAY field.
 */
public class MarketTimingEnrichUsingDateRollService extends EnrichProcessorAbstract implements DataEventProcessor, DataEventPushSource, Serializable {
    private static final Logger logger = LogManager.getLogger(MarketTimingEnrichUsingDateRollService.class);
    private DataEventProcessor listener;
    private DataEventProcessor failurelogger;
    private DateRollService.Iface dateRollThriftClient;

    /**
     * Read once per instance. With the property absent, string timestamps are taken as
     * milliseconds.
     */
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ? DataEnum.PRECISION.MILLISECOND :  DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));
    private MarketDataService mdService;


    public void setMarketDataService(MarketDataService mdService) {
        this.mdService = mdService;
    }

    /**
     * Empty by default, which skips the conjoined check entirely.
     */
    private List<List<String>> setOfConjoinedUmicSets = Collections.emptyList();
    private long maxSkew = 0;
    private String eventTimestampField;

    /**
     * Static, so the format set through any instance applies to all instances.
     */
    private static DateTimeFormatter eventTimestampFormatter;

    public void setMaxSkew(long skew) {
        this.maxSkew = skew;
    }

    public void setSetOfConjoinedUmicSets(List<List<String>> setOfConjoinedUmicSets) {
        this.setOfConjoinedUmicSets = setOfConjoinedUmicSets;
    }

    public void setEventTimestampField(String eventTimestampField) {
        this.eventTimestampField = eventTimestampField;
    }

    // Optional fixed delay added on top of the market data delay, with zero being the default.
    long additionalFixedMDDelayMS = 0;

    public void setAdditionalFixedMDDelayMS(long additionalFixedMDDelayMS) {
        this.additionalFixedMDDelayMS = additionalFixedMDDelayMS;
    }

    public void setEventTimestampFormat(String eventTimestampFormat) {
        eventTimestampFormatter = DateTimeFormat.forPattern(eventTimestampFormat);
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }
    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }


    // All marketBusinessDay calls related to DateRollService dealt with here

    public void setDateRollThriftClient(DateRollService.Iface dateRollThriftClient) {
        if (dateRollThriftClient == null) {
            logger.error("dateRollThriftClient is null");
        }
        this.dateRollThriftClient = dateRollThriftClient;
    }

    public DateRollService.Iface getDateRollThriftClient() {
        return this.dateRollThriftClient;
    }

    public Map<String, MarketTimingRecordDateRoll> marketTimingByMICUMIC = new HashMap<>();
    DateTime now;

    /**
     * Must run before events arrive. With the map still empty, every event is reported as an
     * unsupported market.
     */
    public void init() throws SQLException {
        this.mdService.enrichMarketTimingsDateRollMap(this.marketTimingByMICUMIC);
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        // Events rejected in processEvent have already been passed to the failure logger, so they
        // are not forwarded and false is returned.
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            return listener.process(res.get());
        } else {
            return false;
        }

    }

    public Long callDateRollThriftClientGetMarketBusinessDate(String marketId, String segmentId, Long eventTimestamp) throws TException {
        // The service takes whole seconds, so the millisecond timestamp is truncated. For example,
        // 1700000000123 becomes 1700000000.
        return dateRollThriftClient.getMarketBusinessDate(6, null, marketId, segmentId, null, new Instant().setSeconds(eventTimestamp / 1000));
    }
    public List<TimelineEvent> callDateRollThriftClientGetMarketTimeLineInfo(String mic, String umic, Long eventTimestamp, TimelineEventType eventType) throws TException {
        return dateRollThriftClient.getMarketTimeLineInfo(6, null, mic, umic, null, new Instant().setSeconds(eventTimestamp / 1000), 0, eventType);
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        String umic = (String) payload.getDataField("UMIC");
        // In some instances that's not populated, so 'exchange' field gets used instead as UMIC
        if (umic == null) {
        umic = (String) payload.getDataField("EXCHANGEID");
        }

        //Pick out timestamp field from configuration
        Object dateObject = payload.getDataField(eventTimestampField);
        Long eventTimestamp;
        if (dateObject instanceof ZonedDateTime) {
            // A ZonedDateTime is already an absolute instant, so no precision adjustment applies.
            eventTimestamp = ((ZonedDateTime) dateObject).toInstant().toEpochMilli();
        } else if (dateObject == null) {
            eventTimestamp = null;
        } else {
            // Any non-null value that is neither a ZonedDateTime nor a numeric String throws here
            // rather than being routed to the failure logger.
            eventTimestamp = Long.parseLong((String) dateObject);
            DataEnum.PRECISION customPrecision = precision;
            Object securityType = payload.getData().get("SECURITYTYPE");
            if (securityType != null && securityType.toString().equals("FI")) {
                customPrecision = DataEnum.PRECISION.MILLISECOND;
            }
            switch (customPrecision) {
                case MICROSECOND:
                    // Microsecond values are cut to milliseconds, e.g. 1500000 becomes 1500. FI
                    // securities are always treated as milliseconds, whatever the global
                    // precision.
                    eventTimestamp = eventTimestamp / 1000;
                    break;
                default:
                    break;
            }
        }

        if (eventTimestamp == null) {
            logger.warn ("No event timestamp, cannot determine correct delay");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "No event timestamp, cannot determine correct delay");
            failurelogger.process(payload);
            return Optional.empty();
        }
        // The key may be the EXCHANGEID fallback. An unknown key routes the event to the failure
        // logger at the end.
        MarketTimingRecordDateRoll mtr = marketTimingByMICUMIC.get(umic);

        if (mtr != null) {
            // segmentId is the raw UMIC field, so it is null whenever the lookup key above came
            // from the EXCHANGEID fallback.
            String segmentId = (String) payload.getDataField("UMIC");
            String marketId = (String) payload.getDataField("EXCHANGEID");

            // Retrieve the market business day for the time the event happened
            now = new DateTime(DateTimeZone.UTC); // Current UTC datetime
            // Only the millis of eventTime are used, so the default zone here does not affect the
            // result.
            DateTime eventTime = new DateTime(eventTimestamp);

            Long businessDay = callDateRollThriftClientGetMarketBusinessDate(marketId, segmentId, eventTimestamp);
                if (logger.isDebugEnabled()) {
                    logger.debug("business day extracted from service  " + businessDay);
                }
                // Case where no business day is defined for this market and segment
                if (businessDay == 0) {
                    logger.warn(" combination marketId " + marketId + " and segmentId " + segmentId + "  does not have business days defined ");
                    payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
                        " combination marketId " + marketId + " and segmentId " + segmentId + "  does not have business days defined ");
                    failurelogger.process(payload);
                    MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_BUSDATE_FAILURE_COUNT);
                    return Optional.empty();
                }
                MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_BUSDATE_SUCCESS_COUNT);
                payload.setDataField("MARKETBUSINESSDAY", businessDay.toString());


            // Now check if there are related markets (conjoined UMICs), in which case
            // an event may be correctly delayed until an opening time after the current market's opening
            long worstSoFar = Long.MIN_VALUE; // Latest opening interval among the conjoined UMICs within the skew
            MarketTimingRecordDateRoll worstUmic = null;
            String worstUmicString = null;
            for (List<String> umicSet : setOfConjoinedUmicSets) {
                if (!umicSet.contains(segmentId))
                    continue;
                else {
                    // This set contains the segment, so check the other UMICs in it
                    for (String otherUmic : umicSet) {

                        // If current umic already of interest then skip
                        if (otherUmic.equals(segmentId))
                            continue;

                        // Every UMIC listed alongside segmentId in a conjoined set must have an
                        // entry in marketTimingByMICUMIC. Otherwise umicMtr is null and the next
                        // line throws.
                        MarketTimingRecordDateRoll umicMtr = marketTimingByMICUMIC.get(otherUmic);
                        List<TimelineEvent> umicTradeStartEvents = callDateRollThriftClientGetMarketTimeLineInfo(umicMtr.mic, otherUmic, eventTimestamp ,TimelineEventType.TRADE_START);
                        if (umicTradeStartEvents.isEmpty()) {
                            logger.debug(" umic "+otherUmic+" did not trade on this day");
                            MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_MKTTIME_FAILURE_COUNT);
                            continue;
                        }
                        MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_MKTTIME_SUCCESS_COUNT);
                        // The earliest TRADE_START of the day is taken as that market's opening.
                        com.elratix.generated.Instant openingInstant = Collections.min(umicTradeStartEvents, Comparators.TimeLineEventComparator).getEventInstant();

                        long interval = InstantHelper.getMillis(openingInstant) - this.now.getMillis();
                        //  Take the worst delay for this event so far if it's positive, below the max skew and worst so far
                        if (0 < interval && interval < maxSkew && interval > worstSoFar) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Market " + otherUmic + " opens within the skew at time UTC " + new DateTime(InstantHelper.getMillis(openingInstant)));
                            }
                            worstSoFar = interval;
                            worstUmic = umicMtr;
                        }
                    }
                    // Only the first set containing segmentId is examined; any later sets
                    // containing it are ignored.
                    break;
                }
            }
            // The same call shape as the conjoined lookup, with EXCHANGEID as the market and UMIC
            // as the segment.
            List<TimelineEvent> tradeStartEvents = callDateRollThriftClientGetMarketTimeLineInfo(marketId, segmentId, eventTimestamp ,TimelineEventType.TRADE_START);

            if (tradeStartEvents.isEmpty()) {
                logger.warn("this trade seems to have happened on a day where the market does not have trade start events ");
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
                    "this trade seems to have happened on a day where the market does not have trade start events ");
                failurelogger.process(payload);
                MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_MKTTIME_FAILURE_COUNT);
                return Optional.empty();
            }
            MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_MKTTIME_SUCCESS_COUNT);
            com.elratix.generated.Instant openingInstant = Collections.min(tradeStartEvents, Comparators.TimeLineEventComparator).getEventInstant();

            DateTime bdOpen = new DateTime(InstantHelper.getMillis(openingInstant));
            if (logger.isDebugEnabled()) {
                logger.debug("Opening time on that business day was at UTC " + bdOpen);
            }
            // This local now shadows the field set above, so the conjoined intervals and this
            // market's interval are measured from slightly different instants. From here on, every
            // relative figure and delayUntil use this one.
            DateTime now = new DateTime();
            long millisUntilBDOpen = bdOpen.getMillis() - now.getMillis();
            if (logger.isDebugEnabled()) {
                logger.debug("That opening time will happen in ms " + millisUntilBDOpen + " and given the MD delay of " + mtr.delayMS +
                    (additionalFixedMDDelayMS == 0 ? " with no additional MD delay "
                        : " with an additional MD delay of " + (additionalFixedMDDelayMS) + "ms")
                        + " , open data will be available in " + (millisUntilBDOpen + mtr.delayMS + additionalFixedMDDelayMS) + "ms"
                );
            }
            // Use the conjoined market's opening if it happens later than this umic's opening
            boolean choseAltUmic = (worstSoFar != 0 && worstSoFar > millisUntilBDOpen);
            millisUntilBDOpen = choseAltUmic ? worstSoFar : millisUntilBDOpen;
            if (logger.isDebugEnabled()) {
                logger.debug("The chosen open is " + (choseAltUmic ?  worstUmic.micumic : umic) + " and will happen in ms " + millisUntilBDOpen + " and given the MD delay of " + (choseAltUmic ?  worstUmic.delayMS : mtr.delayMS) +
                    (additionalFixedMDDelayMS == 0 ? " with no additional MD delay "
                        : " with an additional MD delay of " + (additionalFixedMDDelayMS) + "ms")
                    + " , open data will be available in " + (millisUntilBDOpen + (choseAltUmic ?  worstUmic.delayMS : mtr.delayMS) + additionalFixedMDDelayMS) + "ms"
                );
            }
            // Worked example: an opening 3600000 ms ago gives -3600000. With delayMS 900000 and no
            // additional delay, the result is -2700000, so open data is already available.
            millisUntilBDOpen = millisUntilBDOpen + (choseAltUmic ? worstUmic.delayMS : mtr.delayMS) + additionalFixedMDDelayMS;

            if (millisUntilBDOpen <= 0) {
                // this time of that business day has passed, so the market is opening  for that day right now or it has already opened
                if (logger.isDebugEnabled()) {
                    logger.debug("so this umic has already opened and has data available");
                }
            }

            // Now also check the "absolute" delay rule against a static interval check
            DateTime mdAvailable = eventTime.plus(mtr.delayMS + additionalFixedMDDelayMS);
            long millisUntilMDAvailable = mdAvailable.getMillis() - now.getMillis();
            if (millisUntilMDAvailable < 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This umic market data only delay (i.e. disregarding open times) of " + mtr.delayMS + "ms " +
                        (additionalFixedMDDelayMS == 0 ? " with no additional MD delay "
                        : " with an additional MD delay of " + (additionalFixedMDDelayMS) + "ms")
                        + " expired " + (-millisUntilMDAvailable) + "ms ago at " + mdAvailable
                    );
                }
            }

            // Finally decide whether the event is released at the later of those to times
            long delay = Math.max(millisUntilBDOpen, millisUntilMDAvailable);

            // Reuse now from above, and add relative delay (may go backwards in case of previous open if also past MD delay)
            long delayUntil = now.getMillis() + delay;

            payload.setDataField("DELAYUNTIL", delayUntil);
            if (logger.isDebugEnabled()) {
                // The market's own timezone is used only to make the debug output readable.
                DateTimeZone timezone = mtr.timezone;
                logger.debug("To be processed at " + new DateTime(delayUntil, timezone));
            }


            if (logger.isDebugEnabled()) {
                String symbol = (String) payload.getDataField("SYMBOL");
                logger.debug("Set delay until " + delayUntil + " on umic " + umic + " symbol " + symbol);
            }
            return Optional.of(payload);
        } else {
            logger.warn("Unsupported market or market segment '" + umic + "'");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Unsupported market or market segment '" + umic + "'");
            failurelogger.process(payload);
            return Optional.empty();
        }
    }
}
