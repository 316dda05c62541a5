/*
 * Adds a last-traded price to events whose SECURITYTYPE is "FX" and passes every other event
 * through unchanged. processEvent turns the event timestamp into a window on that UTC day, using
 * the startTime and endTime offsets. It then reads the price from a Guava LoadingCache keyed by
 * window and instrument, whose loader queries the tick data service for trades in that window. The
 * first processEvent call runs initV2 to build the client and the cache, and process hands each
 * enriched event to the listener. The static instrumentIdField and ignoreTrxOnFailedEnrichment are
 * shared by all instances and decide whether a failed enrichment goes to failurelogger or
 * continues without the price.
 */
package com.elratix.integration.enrich.mdcommon;

import client.api.query.combined.CompositeQueries;
import client.api.service.TickDataServiceClient;
import client.data.listings.Listing;
import client.data.response.ResponseStatus;
import client.data.response.TimeSeriesTicks;
import client.data.tick.ImmutableInstant;
import client.data.tick.PointTickObservation;
import client.data.tick.TickDataType;
import client.smart.TickDataServiceClientFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elratix.generated.DurationUnit;
import com.elratix.generated.ListingDesc;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.DataEnum;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LastTradedFXPriceEnrichProcessor implements DataEventProcessor, Serializable {

    /**
     * Read once per instance from global config; an unset property means milliseconds, and a name
     * that is not a PRECISION constant makes valueOf throw while the instance is constructed.
     */
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ?
            DataEnum.PRECISION.MILLISECOND : DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));
    private static final String fXValue = "FX";
    private static final String securityTypeField = "SECURITYTYPE";
    private static final String symbolField = "SYMBOL";
    private static final String lastTradePriceField = "LASTTRADEDPRICE";
    /**
     * Static, so setInstrumentIdField changes the field name for every instance at once.
     */
    private static String instrumentIdField = "instrumentID";
    /**
     * Defaults to true, so events that cannot be enriched still continue, just without
     * LASTTRADEDPRICE, unless this is switched off for all instances.
     */
    private static boolean ignoreTrxOnFailedEnrichment = true;
    /**
     * Formats in UTC, like the window. It is one instance shared by all processors.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    static {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private DataEventProcessor failurelogger;
    /**
     * Offsets in milliseconds added to the event's UTC midnight; endTime also picks the market
     * business day sent with the query.
     */
    private int startTime;
    private int endTime;
    /**
     * When true, the loader uses the first of several returned ticks instead of treating them as a
     * failure.
     */
    private boolean ignoreMultipleResults;
    private DataEventProcessor listener;
    private String mdsHost;
    private int mdsListingPort;
    private int mdsTickPort;
    private String timestampFieldName;

    public String getTimestampFieldName() {
        return timestampFieldName;
    }

    public void setTimestampFieldName(String timeStampFieldName) {
        this.timestampFieldName = timeStampFieldName;
    }

    private static final Logger logger = LogManager.getLogger(LastTradedFXPriceEnrichProcessor.class);

    /**
     * Stays true until initV2 finishes, so the first processEvent call builds the client and
     * cache.
     */
    private boolean initFlag = true;


    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setIgnoreMultipleResults(boolean ignoreMultipleResults) {
        this.ignoreMultipleResults = ignoreMultipleResults;
    }

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setMdsHost(String mdsHost) {
        this.mdsHost = mdsHost;
    }

    public void setMdsListingPort(int mdsListingPort) {
        this.mdsListingPort = mdsListingPort;
    }

    public void setMdsTickPort(int mdsTickPort) {
        this.mdsTickPort = mdsTickPort;
    }


    public void init() {
        //the client and cache are set up lazily by initV2 on the first event
    }

    private TickDataServiceClient client;
    /**
     * Null until initV2 runs; every lookup goes through it, so processEvent must call initV2
     * first.
     */
    private LoadingCache<FixingPriceKey, Double> fixingPriceCache = null;


    public void initV2() {
        client = TickDataServiceClientFactory.getThriftService(
                mdsHost,
                mdsListingPort,
                mdsHost,
                mdsTickPort,
                1);
        // Entries expire 23 hours after being written; processEvent drops failed results and
        // results for windows that have not yet ended, so those are fetched again.
        fixingPriceCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(23, TimeUnit.HOURS)
                .build(new CacheLoader<FixingPriceKey, Double>() {
                    @Override
                    public Double load(FixingPriceKey key) {
                        return getFXLastTradedPrice(
                                key.getInstrumentId(),
                                key.getStartTime(),
                                key.getEndTime());
                    }
                });

        // Cleared only after the client and cache exist, so an exception above leaves the flag set
        // and the next event tries again.
        initFlag = false;
    }

    // returns -1 when MDS delivers no trade tick, or several unless ignoreMultipleResults is set
    private Double getFXLastTradedPrice(String instrumentIdStr, long startDate, long endDate) {
        logger.debug("last traded price for FX transaction was not cached, fetching new value");

        CompositeQueries.ExplicitTimeSeriesQuery timeSeriesQuery = client.getExplicitTimeSeriesQuery();
        ListingDesc desc = new ListingDesc();
        // A non-numeric instrument id throws NumberFormatException here; because this runs inside
        // the cache loader, LoadingCache.get rethrows it wrapped, and processEvent does not catch
        // it.
        desc.setCtsListingID(Long.parseLong(instrumentIdStr));
        // The business day is the UTC date of the window end formatted as an eight-digit yyyyMMdd
        // int.
        desc.setMarketBusinessDay(Integer.parseInt(formatter.format(new Date(endDate))));
        timeSeriesQuery.setListing(Listing.ofThriftListingDesc(desc));
        timeSeriesQuery.setStart(ImmutableInstant.fromEpochMillis(startDate));
        timeSeriesQuery.setEnd(ImmutableInstant.fromEpochMillis(endDate));
        timeSeriesQuery.setDurationUnit(DurationUnit.PERIOD);
        timeSeriesQuery.setDuration(1L);
        timeSeriesQuery.setDataTypes(new TickDataType[]{TickDataType.TRADES});
        logger.debug("executing tick data lookup with: start date: " + startDate
                + " end date: " + endDate + " instrumentId: " + instrumentIdStr);
        TimeSeriesTicks result = timeSeriesQuery.execute();

        // -1 is the failure value that processEvent checks for, and it is returned unless the
        // single-tick branch below assigns a price.
        double response = -1;
        // The null check comes first because the other conditions dereference result and would
        // otherwise throw.
        if (Objects.isNull(result) || !result.getResponseStatus().equals(ResponseStatus.OK)
                || Objects.isNull(result.getTicks()) || result.getTicks().isEmpty()) {
            logger.error("no ticks returned by MDS for: start date: " + startDate + " end date: " + endDate
                    + " instrumentId: " + instrumentIdStr);
        } else {
            // Unless ignoreMultipleResults is set, more than one tick is also treated as a failure,
            // so the -1 set above is returned.
            if (result.getTicks().size() > 1 && !ignoreMultipleResults) {
                logger.error("Multiple ticks returned by MDS for: start date: " + startDate + " end date: " + endDate
                        + " instrumentId: " + instrumentIdStr);
            } else {
                // The value used is the volume-weighted average price of the first trade
                // aggregate in the window.
                response = ((PointTickObservation) result.getTicks().iterator().next()).getTradeAggregateData()
                        .getVolumeWeightedAveragePrice();
            }
        }
        return response;
    }


    @Override
    public boolean process(DataEvent payload) throws Exception {
        // Returns false without calling the listener when the event was routed to failurelogger;
        // listener must be set before any event gets through.
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            return listener.process(res.get());
        } else {
            return false;
        }
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        if (initFlag) {
            this.initV2();
        }

        // Compares the field's value, so an event with no SECURITYTYPE throws NullPointerException
        // here.
        if (payload.getDataField(securityTypeField).equals(fXValue)) {
            logger.info("processing FX dataEvent");
        } else {
            return Optional.of(payload);
        }

        // The value is cast to String, and a blank or whitespace-only id counts as missing.
        String instrumentId = (String) payload.getDataField(instrumentIdField);
        if (Objects.isNull(instrumentId) || instrumentId.trim().isEmpty()) {
            logger.warn(instrumentIdField + " field is missing in payload");
            if (!getIgnoreTrxOnFailedEnrichment()) {
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, instrumentIdField + " field is missing in payload");
                failurelogger.process(payload);
                return Optional.empty();
            }
            return Optional.of(payload);
        }

        long epochTimeStamp;

        // A non-numeric timestamp is handled like the other enrichment failures. A
        // missing timestamp throws from toString and is not caught.
        try {
            epochTimeStamp = Long.parseLong(payload.getDataField(timestampFieldName).toString());
        } catch (NumberFormatException e) {
            logger.error("Unable to parse timestamp field as long: " + payload.getDataField(timestampFieldName), e);
            if (!getIgnoreTrxOnFailedEnrichment()) {
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Unable to parse timestamp field as long");
                failurelogger.process(payload);
                return Optional.empty();
            }
            return Optional.of(payload);
        }

        DataEnum.PRECISION customPrecision = precision;
        Object securityType = payload.getData().get("SECURITYTYPE");
        if (securityType != null && securityType.toString().equals("FI")) {
            customPrecision = DataEnum.PRECISION.MILLISECOND;
        }

        // Microsecond timestamps are reduced to milliseconds, e.g. 5,000,123 becomes 5,000; the FI
        // branch above always keeps milliseconds.
        switch (customPrecision) {
            case MICROSECOND:
                epochTimeStamp /= 1000;
                break;
            case MILLISECOND:
            default:
                break;
        }

        // Truncates to midnight UTC: a timestamp of 90,000,000 ms (01:00 on day 1) gives a base of
        // 86,400,000.
        DateTime baseDate = new DateTime(epochTimeStamp, DateTimeZone.UTC).withTimeAtStartOfDay();

        // startTime and endTime are millisecond offsets from midnight UTC
        DateTime startDate = baseDate.withDurationAdded(startTime, 1);
        // Continuing the example with startTime 57,600,000 and endTime 61,200,000, the window runs
        // from 144,000,000 to 147,600,000.
        DateTime endDate = baseDate.withDurationAdded(endTime, 1);

        // The key uses the window rather than the raw timestamp, so all events for one instrument
        // on one UTC day share a single lookup.
        FixingPriceKey fixingPriceKey = new FixingPriceKey(startDate.toDate().getTime(), endDate.toDate().getTime(),
                instrumentId);

        // On a miss this runs the loader synchronously, and an exception from the loader surfaces
        // wrapped by Guava.
        Double lastTradedFXPrice = fixingPriceCache.get(fixingPriceKey);
        logger.info("fetched last traded price of: " + lastTradedFXPrice + " with attributes:" + fixingPriceKey);
        // Invalidating only affects later lookups; this event still uses the value just read, and
        // the comparison with -1 unboxes the Double.
        if (lastTradedFXPrice == -1 || Double.isNaN(lastTradedFXPrice) || endDate.isAfterNow()) {
            fixingPriceCache.invalidate(fixingPriceKey);
        }

        // With the ignore flag on, -1 and NaN both fall through, and the event is returned without
        // LASTTRADEDPRICE.
        if (lastTradedFXPrice == -1) {
            if (!getIgnoreTrxOnFailedEnrichment()) {
                logger.warn("fx fixing price query resulted in '-1'");
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MDS didn't return valid last traded price value");
                failurelogger.process(payload);
                return Optional.empty();
            }
        } else if (Double.isNaN(lastTradedFXPrice)) {
            if (!getIgnoreTrxOnFailedEnrichment()) {
                logger.warn("fx fixing price query resulted in NaN");
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MDS didn't return valid last traded price value");
                failurelogger.process(payload);
                return Optional.empty();
            }
        } else {
            // Stored as a String through Double.toString, e.g. 1.2345 becomes "1.2345".
            payload.setDataField(lastTradePriceField, lastTradedFXPrice.toString());
        }

        return Optional.of(payload);
    }


    /**
     * A cache key that is equal only when start, end and instrument all match; instrumentId must
     * be non-null for equals and hashCode, which processEvent guarantees by rejecting blank ids
     * first.
     */
    private class FixingPriceKey {

        private long startTime;
        private long endTime;
        private String instrumentId;

        FixingPriceKey(long startTime, long endTime, String instrumentId) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.instrumentId = instrumentId;
        }

        long getStartTime() {
            return startTime;
        }

        long getEndTime() {
            return endTime;
        }

        public String getInstrumentId() {
            return instrumentId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FixingPriceKey that = (FixingPriceKey) o;
            return startTime == that.startTime &&
                    endTime == that.endTime &&
                    instrumentId.equals(that.instrumentId);
        }

        @Override
        public int hashCode() {
            // Each long is folded into an int the same way Long.hashCode does and then combined
            // with factor 31, matching the fields used in equals.
            int result = (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (endTime ^ (endTime >>> 32));
            result = 31 * result + instrumentId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "FixingPriceKey{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", instrumentId='" + instrumentId + '\'' +
                    '}';
        }
    }

    /**
     * Static accessors, so a value set here applies to every processor in the JVM.
     */
    public static String getInstrumentIdField() {
        return instrumentIdField;
    }

    public static void setInstrumentIdField(String instrumentIdField) {
        LastTradedFXPriceEnrichProcessor.instrumentIdField = instrumentIdField;
    }

    public static void setIgnoreTrxOnFailedEnrichment(boolean ignoreTrxOnFailedEnrichment) {
        LastTradedFXPriceEnrichProcessor.ignoreTrxOnFailedEnrichment = ignoreTrxOnFailedEnrichment;
    }

    public static boolean getIgnoreTrxOnFailedEnrichment() {
        return ignoreTrxOnFailedEnrichment;
    }
}
