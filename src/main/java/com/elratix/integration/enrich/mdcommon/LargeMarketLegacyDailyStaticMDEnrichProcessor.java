/*
 * Enriches market-data events with daily static figures (volumes, auction, open, previous-close
 * and close prices) fetched from a benchmark service and cached per instrument and business day.
 * Events arrive through process, which delegates to processEvent: control events pass straight
 * through, and data events are validated and then looked up in a cache shared by every instance. A
 * cache miss runs loadFromCentralMDS, which makes two client calls under a lock, retries on
 * TRY_LATER or exceptions, and falls back to a record filled with "invalid". Enriched events go to
 * the listener; with requireSuccess set, events that cannot be enriched go to the failure logger
 * instead. A JMX command clears the cache.
 */
package com.elratix.integration.enrich.mdcommon;

import client.smart.SmartBenchmarkServiceTClient;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.nice.cts.mdservices.centralmdservice.DailyStaticRecord;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.PostOpenData;
import com.elratix.generated.PostOpenDataResponse;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.mdcommon.logging.EnrichProcessorAbstract;
import com.elratix.integration.util.JmxEventReceivers;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Configured through setters before use; the cache itself is built on the first processed event,
 * not at construction.
 */
public class LargeMarketLegacyDailyStaticMDEnrichProcessor extends EnrichProcessorAbstract implements DataEventProcessor, DataEventPushSource, JmxEventReceivers, Serializable {
    private static final Logger logger = LogManager.getLogger(LargeMarketLegacyDailyStaticMDEnrichProcessor.class);
    /**
     * Downstream receiver of enriched events; when null, process still reports success for events
     * that survive enrichment.
     */
    private DataEventProcessor listener;
    /**
     * Receives events that cannot be enriched when requireSuccess is true, and is called without a
     * null check in that mode.
     */
    private DataEventProcessor failurelogger;
    /**
     * When false, events with missing fields or missing data are forwarded unchanged with a
     * warning; when true they are diverted to failurelogger and dropped.
     */
    private boolean requireSuccess;
    private SmartBenchmarkServiceTClient benchMarkClient;
    /**
     * Serialises calls on benchMarkClient across concurrent cache loads; created in initV2 if not
     * injected.
     */
    private Object benchMarkClientLock;

    private boolean requireBusinessDay;
    private int cacheSize=1000;
    private int cacheExpiryTimeInHrs = 24;
    /**
     * Caps the number of load attempts when the service asks to try later or throws; zero or less
     * gives a single attempt.
     */
    private int numberOfTimesToTryLater=0;
    private int sleepTimeInMillisBetweemTryLater=1000;
    private String clearCacheCommand="clearCache";
    /**
     * Passed to toString as isZero, so NaN figures render as "0" instead of "NaN".
     */
    private boolean nullValuesDefaultToZero=true;

    /**
     * Static, so one cache serves every instance; its size, expiry and loader come from whichever
     * instance runs initV2 first.
     */
    private static volatile LoadingCache<InstrumentKey, DailyStaticRecord> instrumentRecordCache;


    /**
     * Formats a figure for the record. Finite non-zero values keep three significant digits below
     * 0.1 in magnitude and three decimals otherwise (rounding mode 4, half up), then trailing
     * zeros are stripped: 0.0123456 gives "0.0123", 12.34567 gives "12.346", and 100.0 gives "100"
     * because toPlainString avoids "1E+2".
     */
    static String toString(double target, boolean isZero) {
        if(Double.isNaN(target)) {
            return isZero?"0":"NaN";
        } else if(target == 0.0D) {
            return "0.0";
        } else if(Double.isInfinite(target)) {
            return Double.toString(target);
        } else {
            BigDecimal tmp = BigDecimal.valueOf(target);
            if(Math.abs(target) < 0.1D) {
                tmp = tmp.round(new MathContext(3));
            } else {
                tmp = tmp.setScale(3, 4);
            }

            return tmp.stripTrailingZeros().toPlainString();
        }
    }

    public void setClearCacheCommand(String clearCacheCommand) {
        this.clearCacheCommand = clearCacheCommand;
    }

    public void setBenchMarkClient(SmartBenchmarkServiceTClient benchMarkClient) {
        this.benchMarkClient = benchMarkClient;
    }

    public void setRequireBusinessDay(boolean requireBusinessDay) {
        this.requireBusinessDay = requireBusinessDay;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs) {
        this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
    }

    public void setNumberOfTimesToTryLater(int numberOfTimesToTryLater) {
        this.numberOfTimesToTryLater = numberOfTimesToTryLater;
    }

    public void setSleepTimeInMillisBetweemTryLater(int sleepTimeInMillisBetweemTryLater) {
        this.sleepTimeInMillisBetweemTryLater = sleepTimeInMillisBetweemTryLater;
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public void setRequireSuccess(boolean requireSuccess) {
        this.requireSuccess = requireSuccess;
    }

    public void setNullValuesDefaultToZero(boolean nullValuesDefaultToZero) {
        this.nullValuesDefaultToZero = nullValuesDefaultToZero;
    }

    /**
     * Builds the shared cache and checks dependencies; processEvent calls it once under the class
     * lock. Entries expire the configured number of hours after being written, and older entries
     * are evicted once cacheSize is exceeded. Without a benchmark client it logs and terminates
     * the JVM.
     */
    public void initV2() throws Exception {

        instrumentRecordCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                .build(new CacheLoader<InstrumentKey, DailyStaticRecord>() {
                    @Override
                    public DailyStaticRecord load(InstrumentKey key) throws Exception {
                        // loadFromCentralMDS catches exceptions inside its loop and still returns
                        // a record, so a failed load is cached as an invalid record until expiry
                        // or a clear-cache command.
                        return loadFromCentralMDS(key);
                    }
                });

        if (benchMarkClient == null) {
            logger.error(" this bean required listing reference service to be setup. Client adapter will exit. Please correct the spring config and restart");
            System.exit(1);
        }

        if(benchMarkClientLock==null) {
            benchMarkClientLock=new Object();
        }

    }

    /**
     * Empty; setup happens lazily in initV2.
     */
    public void init() throws Exception {

    }


    /**
     * Queries post-open benchmark data by business day, market, segment and instrument; callers
     * hold benchMarkClientLock.
     */
    public PostOpenDataResponse callBenchMarkClientGetPostOpenBenchmarkData(InstrumentKey key) throws TException {

        return benchMarkClient.getPostOpenBenchmarkData(key.businesssDay, null, key.market, key.segment, key.instrumentId);
    }

    /**
     * Fetches close-price data by business day and the listing ID taken from the first call's
     * result.
     */
    public PostOpenDataResponse callBenchMarkClientGetClosePrice(InstrumentKey key, String listingIDStr) throws TException {

        return benchMarkClient.getClosePrice(key.businesssDay,listingIDStr);
    }

    /**
     * Loads one instrument's record. Each pass asks for post-open data, and exactly one item
     * yields a full record after a second call for the close price. TRY_LATER or an exception
     * sleeps and loops while attempts remain; any other status, or a list not of size one, ends
     * the loop at once. With numberOfTimesToTryLater 3, three failing passes raise
     * numberOfAttempts to 1, 2 and 3, and the third ends the loop.
     */
    private DailyStaticRecord loadFromCentralMDS(InstrumentKey key) {
        String closePrice=null;
        boolean tryLater;
        int numberOfAttempts=0;
        do {
            try {
                tryLater=false;
                PostOpenDataResponse postOpenDataResponse;
                // Calls on the shared client are made under benchMarkClientLock.
                synchronized (benchMarkClientLock) {
                    postOpenDataResponse = callBenchMarkClientGetPostOpenBenchmarkData(key);
                }
                logger.info("start enriching...: ");
                if (postOpenDataResponse.getStatus() == MDResponseStatus.OK) {
                    List<PostOpenData> postOpenDataList = postOpenDataResponse.getPostOpenDataList();
                    MonitoringUtils.incrementCounter(MonitoringCounters.BENCHMARK_SUCCESS_COUNT);
                    // Zero or several matches count as no data; the loop then exits to the invalid
                    // record below.
                    if (postOpenDataList.size() == 1) {
                        PostOpenData postOpenData = postOpenDataList.get(0);
                        String listingIDStr = String.valueOf(postOpenData.getListingId());
                        String businessDate = String.valueOf(postOpenData.getMarketBusinessDay());
                            String adv30 = toStringHandleDefaulting(postOpenData.getAdv30());
                            String previousDayTradedVolume = toStringHandleDefaulting(postOpenData.getPrevDayTradedVolume());
                            String auctionPrice = toStringHandleDefaulting(postOpenData.getAuctionPrice());
                            String auctionQuantity = toStringHandleDefaulting(postOpenData.getAuctionQty());
                            String openPrice = toStringHandleDefaulting(postOpenData.getOpenPrice());
                            String prevClosePrice = toStringHandleDefaulting(postOpenData.getPrevClosePrice());
                            PostOpenDataResponse nextPostOpenDataResponse;
                            synchronized (benchMarkClientLock) {
                                nextPostOpenDataResponse = callBenchMarkClientGetClosePrice(key, listingIDStr);
                            }
                            String dayHighPrice = toStringHandleDefaulting(postOpenData.getHigh());
                            String dayLowPrice = toStringHandleDefaulting(postOpenData.getLow());
                            // Close price stays null unless this second call succeeds with at
                            // least one item, in which case the first item's previous-close field
                            // is used.
                            if (nextPostOpenDataResponse.getStatus() == MDResponseStatus.OK && nextPostOpenDataResponse.getPostOpenDataList().size() > 0)
                            {
                                closePrice = toStringHandleDefaulting(nextPostOpenDataResponse.getPostOpenDataList().get(0).getPrevClosePrice());
                                logger.debug("close price is: " + closePrice +  "for market businesss day: " + key.businesssDay);
                            }
                            // Returning here ends both the loop and the load.
                            return new DailyStaticRecord(listingIDStr, businessDate, adv30, previousDayTradedVolume, auctionPrice, auctionQuantity, openPrice, prevClosePrice, closePrice, dayHighPrice, dayLowPrice);
                    } else {
                        logger.warn("number of post open data items returned was not equal to 1, will be marking this instrument " + key + " as invalid ");
                    }

                } else if (postOpenDataResponse.getStatus() == MDResponseStatus.TRY_LATER) {
                    MonitoringUtils.incrementCounter(MonitoringCounters.BENCHMARK_FAILURE_COUNT);
                    tryLater=true;
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                    // With no retries configured the counter stays at zero, and the loop condition
                    // 0 < 0 still stops it.
                    if(numberOfTimesToTryLater>0) {
                        numberOfAttempts++;
                    }
                }

            } catch (Exception e) {
                // An interrupted sleep in the TRY_LATER branch also lands here; it restores the
                // flag and ends the loop.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
                MonitoringUtils.incrementCounter(MonitoringCounters.BENCHMARK_FAILURE_COUNT);
                logger.warn(" There was an exception while getting data from the central MDS , we will try "+ numberOfTimesToTryLater+ " times before giving up");
                e.printStackTrace();
                //retry or exception;
                tryLater=true;
                try {
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Thread.currentThread().interrupt();
                    // Breaking here leaves the loop with the invalid fallback record.
                    break;
                }
                if(numberOfTimesToTryLater>0) {
                    numberOfAttempts++;
                }
            }
        }while(tryLater && numberOfAttempts<numberOfTimesToTryLater);

        // Reached by every path that does not return a full record; it keeps the key's instrument
        // and day and fills the figures with "invalid".
        return new DailyStaticRecord(key.instrumentId, key.businesssDay.toString(),"invalid","invalid","invalid","invalid","invalid","invalid","invalid",false,"invalid","invalid");

    }


    /**
     * Applies the configured NaN handling to each figure from the service.
     */
    private String toStringHandleDefaulting(Double target)
    {
        return toString(target, nullValuesDefaultToZero);
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            if (listener != null) {
                return listener.process(res.get());
            } else {
                return true;
            }
        }
        return false;
    }


    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

        // Double-checked locking: the volatile read skips the lock once the cache exists, and the
        // inner check stops two threads from both building it.
        if (instrumentRecordCache == null) {
            synchronized (LargeMarketLegacyDailyStaticMDEnrichProcessor.class) {
                if (instrumentRecordCache == null) {
                    initV2();
                }
            }
        }

        // The header text must match an EventType constant exactly, or valueOf throws
        // IllegalArgumentException.
        EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
        switch (thisEvent) {
            case CONTROL_EVENT:
                // Each of the three known control types ends with the payload returned unchanged;
                // any other type is rejected.
                ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
                switch (ce) {
                    case NOT_A_BUSINESS_DAY:
                        break;
                    case START_OF_DAY:
                        Optional.of(payload);
                        break;
                    case END_OF_DAY:
                        Optional.of(payload);
                        break;
                    default:
                        throw new IllegalArgumentException("Cannot process a control event of type " + ce);
                }
                return Optional.of(payload);
            case DATA_EVENT:
                return processDataEvent(payload);
            default:
                throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
        }
    }

    /**
     * Checks INSTRUMENTID, MARKETBUSINESSDAY and EXCHANGEID in that order. The first missing field
     * either passes the event through unenriched or, with requireSuccess, records the message in
     * LAST_EXCEPTION, hands the event to failurelogger and returns empty.
     */
    private Optional<DataEvent> processDataEvent(DataEvent payload) throws Exception {

        String instrumentID = (String)payload.getDataField("INSTRUMENTID");
        if (instrumentID == null) {
            if (!requireSuccess) {
                logger.warn("INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
                return Optional.of(payload);
            }
            logger.error("INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
            this.failurelogger.process(payload);
            return Optional.empty();
        }

        String mic = (String)payload.getDataField("EXCHANGEID");
        String businessDay = (String) payload.getDataField("MARKETBUSINESSDAY");

        if(businessDay==null) {
            if (!requireSuccess) {
                logger.warn("MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
                return Optional.of(payload);
            }
            logger.error("MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
            failurelogger.process(payload);
            return Optional.empty();
        }

        if (mic == null) {
            if (!requireSuccess) {
                logger.warn("EXCHANGEID is not set, so cannot do a DailyStatic enrich");
                return Optional.of(payload);
            } else {
                logger.error("EXCHANGEID is not set, so cannot do a DailyStatic enrich");
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "EXCHANGEID is not set, so cannot do a DailyStatic enrich");
                failurelogger.process(payload);
                return Optional.empty();
            }
        }

        // UMIC may be absent, since InstrumentKey accepts a null segment.
        String umic = (String)payload.getDataField("UMIC");
        // The business day must be a decimal integer string because the key parses it; otherwise
        // NumberFormatException propagates. A miss loads synchronously on this thread.
        DailyStaticRecord dailyStaticRecord = instrumentRecordCache.get(new InstrumentKey(businessDay, mic, umic, instrumentID));

        // Copies the six post-open figures, overwriting any existing fields of those names.
        if (dailyStaticRecord != null && dailyStaticRecord.isValid) {
            payload.setDataField("PREVIOUSDAYTRADEDVOLUME", dailyStaticRecord.previousDayTradedVolume);
            payload.setDataField("ADV30", dailyStaticRecord.adv30);

            payload.setDataField("OPENPRICE", dailyStaticRecord.openPrice);

            payload.setDataField("PREVIOUSCLOSEPRICE", dailyStaticRecord.prevClosePrice);

            payload.setDataField("OPENAUCTIONPRICE", dailyStaticRecord.auctionPrice);
            payload.setDataField("OPENAUCTIONQUANTITY", dailyStaticRecord.auctionQuantity);

            // Without a close price, the event keeps whatever CLOSEPRICE it already had.
            if (dailyStaticRecord.closePrice != null) {
                payload.setDataField("CLOSEPRICE", dailyStaticRecord.closePrice);
            }

            return Optional.of(payload);
        } else {
            String errorMessage = "No DailyStatic data is available for instrument ID " + instrumentID + " for business day " + businessDay;
            if (!requireSuccess) {
                logger.warn(errorMessage);
                return Optional.of(payload);
            } else {
                logger.error(errorMessage);
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, errorMessage);
                failurelogger.process(payload);
                return Optional.empty();
            }
        }
    }






    @Override
    public void handleJmxEvent(String message) {
        // Only the configured command, "clearCache" by default, is acted on. Invalidating makes
        // later events reload from the service, including instruments previously stored as
        // invalid.
        if(clearCacheCommand.equals(message))
        {
            logger.info("clear cache command received will be invalidating cache");
            // the cache is only built lazily on the first event
            if (instrumentRecordCache != null) {
                instrumentRecordCache.invalidateAll();
            }
        }
        else
        {
            logger.warn("unrecognized command received : "+message);
        }
    }

    /**
     * Cache key for one instrument on one business day; equality and hashing use all four fields.
     */
    public class InstrumentKey {

        private Integer businesssDay ;
        private String market;
        private String segment;
        private String instrumentId;

        private InstrumentKey(String theBusinessDay, String theMarket, String theSegment, String theInstrumentId) {
            // Parsing makes day strings with the same numeric value, such as "42" and "042",
            // produce equal keys.
            this.businesssDay = Integer.parseInt(theBusinessDay);
            this.market = theMarket;
            this.segment = theSegment;
            this.instrumentId = theInstrumentId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof InstrumentKey)) {
                return false;
            }

            InstrumentKey that = (InstrumentKey) o;

            // Day, instrument and market must be non-null here; only segment is compared
            // null-safely.
            if (!businesssDay.equals(that.businesssDay)) {
                return false;
            }
            if (!instrumentId.equals(that.instrumentId)) {
                return false;
            }
            if (!market.equals(that.market)) {
                return false;
            }
            return Objects.equals(segment, that.segment);
        }

        @Override
        public int hashCode() {
            int result = businesssDay.hashCode();
            result = 31 * result + market.hashCode();
            result = 31 * result + Objects.hashCode(segment);
            result = 31 * result + instrumentId.hashCode();
            return result;
        }


        @Override
        public String toString() {
            // Used in the warning logged when the service returns other than one item.
            return "businesssDay=" + businesssDay +
                    ", market='" + market +
                    ", segment='" + segment +
                    ", instrumentId='" + instrumentId
                    ;
        }


    }

}
