/*
 * Adds the last traded price, as of each non-FX event's timestamp, from a MarketDataService
 * lookup, and optionally adds bid and ask values as well. processEvent checks the fields it needs
 * and converts the timestamp, then makes the lookup and decides whether the returned trade is
 * recent enough. It writes the fields or routes the event to the failure logger through fail, and
 * process forwards whatever survives to the listener. There are two optional checks:
 * maxLookBackSeconds compares time in seconds, and considerOnlyCurrentBusinessDayTrades compares
 * market business days through the date roll client. createNewClone copies the configuration into
 * a fresh instance.
 */
package com.elratix.integration.enrich.mdcommon;

import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.tick.PointTick;
import client.data.tick.TickDataType;

import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.elratix.generated.DateRollService;
import com.elratix.generated.Instant;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.ProcessorFactory;
import com.elratix.integration.enrich.mdcommon.logging.EnrichProcessorAbstract;
import com.elratix.integration.util.DataEnum;
import com.elratix.util.InstantHelper;

import java.io.Serializable;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LastTradedPriceEnrichProcessor extends EnrichProcessorAbstract
        implements DataEventProcessor, DataEventPushSource, ProcessorFactory, Serializable {
    private static final Logger LOGGER = LogManager.getLogger(LastTradedPriceEnrichProcessor.class);

    /**
     * Read from global config at construction, so each instance made by createNewClone reads it
     * again.
     */
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ?
            DataEnum.PRECISION.MILLISECOND : DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));
    private DataEventProcessor listener;
    private int retryIntervalMS = 250;
    private int retryCount = 3;
    private DataEventProcessor failurelogger;
    private String timestampField;
    private String instrumentIDField;
    private Boolean enrichWithBidAndAsk = false;
    private boolean requireEnrichment;
    private boolean coerceToString;
    private DateRollService.Iface dateRollThriftClient = null;
    private MarketDataService mdService;

    /**
     * Only a value above zero turns on the look-back check; the default of -1 leaves it off.
     */
    private boolean considerOnlyCurrentBusinessDayTrades = false;
    private long maxLookBackSeconds = -1;

    public void init() {
    }


    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            // Unlike the FX processor, a missing listener does not stop the event, and process
            // still reports true.
            if (listener != null)
                return listener.process(res.get());
            return true;
        } else {
            return false;
        }
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        // FX events are returned untouched; an event with no SECURITYTYPE throws
        // NullPointerException here.
        if (payload.getDataField("SECURITYTYPE").equals("FX")) {
            return Optional.of(payload);
        }

        // Only null counts as missing here; the id is trimmed before parsing, so " 123 " works,
        // but a blank id throws NumberFormatException at the lookup.
        String instrumentID = (String) payload.getDataField(instrumentIDField);
        if (instrumentID == null) {
            fail("LastTradedPriceEnrichProcessor requires " + instrumentIDField, payload);
            return Optional.empty();
        }

        String executionTimestamp = (String) payload.getDataField(timestampField);
        if (executionTimestamp == null) {
            fail("LastTradedPriceEnrichProcessor requires " + timestampField, payload);
            return Optional.empty();
        }
        // A non-numeric timestamp throws NumberFormatException, which is not caught here and
        // reaches the caller of process.
        long asOfTime = Long.parseLong(executionTimestamp);


        DataEnum.PRECISION customPrecision = precision;
        Object securityType = payload.getData().get("SECURITYTYPE");
        if (securityType != null && securityType.toString().equals("FI")) {
            customPrecision = DataEnum.PRECISION.MILLISECOND;
        }

        // With MICROSECOND precision the time becomes milliseconds, e.g. 5,000,123 becomes 5,000;
        // FI events are always treated as milliseconds.
        switch (customPrecision) {
            case MICROSECOND:
                asOfTime /= 1000;
                break;
            case MILLISECOND:
            default:
                break;
        }
        SingletonTick lastData = callMdServiceGetLastTradedPrice(Long.parseLong(instrumentID.trim()), enrichWithBidAndAsk ? TickDataType.TRADES : TickDataType.TRADES, asOfTime);
        // Any status other than REJECT, NO_DATA and TRY_LATER counts as usable, provided the tick
        // holds a point tick.
        if (lastData != null
                && lastData.getResponseStatus() != ResponseStatus.REJECT
                && lastData.getResponseStatus() != ResponseStatus.NO_DATA
                && lastData.getResponseStatus() != ResponseStatus.TRY_LATER
                && lastData.getTick() != null
                && lastData.getTick().getPointTick() != null) {


            PointTick tick = lastData.getTick().getPointTick();
            if (tick.getTradedPrice() != null) {
                boolean ignoreLastTradePrice = false;

                // If both options are set, only the look-back check runs, because the business-day
                // check sits in its else branch.
                if (maxLookBackSeconds > 0 || considerOnlyCurrentBusinessDayTrades) {
                    Instant observationTime = lastData.getTick().getObservationInstant().toThriftInstant();
                    if (observationTime != null) {
                        if (maxLookBackSeconds > 0) {
                            // Both sides are in seconds, e.g. asOfTime 10,000,500 ms gives 10,000
                            // s; an observation at 9,000 s differs by 1,000, so with a maximum of
                            // 600 the price is ignored.
                            long observationTimeDifference = (asOfTime / 1000) - observationTime.getSeconds();
                            if (observationTimeDifference > maxLookBackSeconds) {
                                LOGGER.info("Ignoring last trade price, trade/exec time: " + (asOfTime / 1000) + ", last observation time: " + observationTime.getSeconds());
                                ignoreLastTradePrice = true;
                            }
                        } else if(dateRollThriftClient != null) {
                            // The segment and market used for the business-day lookup come from
                            // the event's UMIC and EXCHANGEID fields.
                            String segmentId = (String) payload.getDataField("UMIC");
                            String marketId = (String) payload.getDataField("EXCHANGEID");
                            try {
                                Long tradeBusinessDay = dateRollThriftClient.getMarketBusinessDate(6,
                                        null,
                                        marketId,
                                        segmentId,
                                        null,
                                        InstantHelper.fromEpochLong(asOfTime));

                                Long observationBusinessDay = dateRollThriftClient.getMarketBusinessDate(6,
                                        null,
                                        marketId,
                                        segmentId,
                                        null,
                                        observationTime);

                                 if(!tradeBusinessDay.equals(observationBusinessDay)) {
                                     LOGGER.info("Ignoring last trade price, tradeBusinessDay is " + tradeBusinessDay +
                                             " ,last observationBusinessDay is " + observationBusinessDay);
                                    ignoreLastTradePrice = true;
                                }
                            } catch (TException te) {
                                LOGGER.warn("Date roll client exception. : " + te.getMessage());
                            }
                        } else {
                            // Without a date roll client the business-day option has no effect,
                            // and the price is used.
                            LOGGER.warn("Date roll client is not set!, ignoring max look back configurations.");
                        }
                    } else {
                        LOGGER.warn("Observation time not set in MD point!, ignoring look back configurations.");
                    }
                }


                // A stale trade clears LASTTRADEDPRICE and writes no timestamp, bid or ask values,
                // but the event still goes on to the listener.
                if (ignoreLastTradePrice) {
                    LOGGER.info("Not setting last trade price on the payload, trade/exec time: " + (asOfTime / 1000));
                    payload.setDataField("LASTTRADEDPRICE", null);
                } else if (coerceToString) {
                    payload.setDataField("LASTTRADEDPRICE", String.valueOf(tick.getTradedPrice()));
                    payload.setDataField("LASTTRADEDTIMESTAMP,", String.valueOf(lastData.getTick().getObservationInstant().toEpochMillis()));
                    if (enrichWithBidAndAsk) {
                        payload.setDataField("LASTBIDPRICE", String.valueOf(tick.getBidPrice()));
                        payload.setDataField("LASTBIDVOLUME", String.valueOf(tick.getBidVolume()));
                        payload.setDataField("LASTASKPRICE", String.valueOf(tick.getAskPrice()));
                        payload.setDataField("LASTASKVOLUME", String.valueOf(tick.getAskVolume()));
                    }
                } else {
                    payload.setDataField("LASTTRADEDPRICE", tick.getTradedPrice());
                    payload.setDataField("LASTTRADEDTIMESTAMP,", lastData.getTick().getObservationInstant().toEpochMillis());
                    if (enrichWithBidAndAsk) {
                        payload.setDataField("LASTBIDPRICE", tick.getBidPrice());
                        payload.setDataField("LASTBIDVOLUME", tick.getBidVolume());
                        payload.setDataField("LASTASKPRICE", tick.getAskPrice());
                        payload.setDataField("LASTASKVOLUME", tick.getAskVolume());
                    }
                }
            } else {
                // A tick with no traded price leaves the event unchanged unless requireEnrichment
                // is set, and only then routes it to the failure logger.
                if (requireEnrichment) {
                    fail("LastTradedPriceEnrichProcessor missing LastTradedPrice, configured not to continue ", payload);
                    return Optional.empty();
                }
            }
        } else {
            LOGGER.warn("Last traded price enrich failed");
            if (requireEnrichment) {
                fail("LastTradedPriceEnrichProcessor failed, configured not to continue ", payload);
                return Optional.empty();
            }
        }
        return Optional.of(payload);
    }


    /**
     * Delegates straight to mdService, which must be set through either of its setters before any
     * event arrives.
     */
    public SingletonTick callMdServiceGetLastTradedPrice(long instrumentID, TickDataType tickDataType, long asOfTime) {
        return mdService.getLastTradedPrice(instrumentID, tickDataType, asOfTime);
    }


    /**
     * Records the message in the LAST_EXCEPTION header and hands the event to the failure logger;
     * any exception from the logger, including an unset one, is logged and swallowed, so fail
     * never throws.
     */
    private void fail(String failMessage, DataEvent payload) {
        LOGGER.warn(failMessage + ":" + failMessage);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failMessage);

        try {
            failurelogger.process(payload);
        } catch (Exception e) {
            LOGGER.warn("Could not save to failure log!");
        }
    }

    @Override
    public DataEventProcessor createNewClone() {
        // The clone shares the same listener, failure logger, market data service and date roll
        // client objects, and gets its own copies of the primitive settings.
        LastTradedPriceEnrichProcessor lastTradedPriceEnrichProcessor = new LastTradedPriceEnrichProcessor();
        lastTradedPriceEnrichProcessor.setCoerceToString(coerceToString);
        lastTradedPriceEnrichProcessor.setConsiderOnlyCurrentBusinessDayTrades(considerOnlyCurrentBusinessDayTrades);
        lastTradedPriceEnrichProcessor.setDateRollThriftClient(dateRollThriftClient);
        lastTradedPriceEnrichProcessor.setEnrichWithBidAndAsk(enrichWithBidAndAsk);
        lastTradedPriceEnrichProcessor.setFailurelogger(failurelogger);
        lastTradedPriceEnrichProcessor.setInstrumentIDField(instrumentIDField);
        lastTradedPriceEnrichProcessor.setListener(listener);
        lastTradedPriceEnrichProcessor.setMarketDataService(mdService);
        lastTradedPriceEnrichProcessor.setMaxLookBackSeconds(maxLookBackSeconds);
        lastTradedPriceEnrichProcessor.setMdService(mdService);
        lastTradedPriceEnrichProcessor.setRequireEnrichment(requireEnrichment);
        lastTradedPriceEnrichProcessor.setRetryCount(retryCount);
        lastTradedPriceEnrichProcessor.setRetryIntervalMS(retryIntervalMS);
        lastTradedPriceEnrichProcessor.setTimestampField(timestampField);
        lastTradedPriceEnrichProcessor.init();
        return lastTradedPriceEnrichProcessor;
    }

    public void setConsiderOnlyCurrentBusinessDayTrades(boolean considerOnlyCurrentBusinessDayTrades) {
        this.considerOnlyCurrentBusinessDayTrades = considerOnlyCurrentBusinessDayTrades;
    }

    public void setMaxLookBackSeconds(long maxLookBackSeconds) {
        this.maxLookBackSeconds = maxLookBackSeconds;
    }

    /**
     * Writes the same field as setMdService, so either setter can be used in configuration.
     */
    public void setMarketDataService(MarketDataService mdService) {
        this.mdService = mdService;
    }

    public void setCoerceToString(boolean coerceToString) {
        this.coerceToString = coerceToString;
    }

    public void setRequireEnrichment(boolean requireEnrichment) {
        this.requireEnrichment = requireEnrichment;
    }

    public void setTimestampField(String timestampField) {
        this.timestampField = timestampField;
    }

    public void setInstrumentIDField(String instrumentIDField) {
        this.instrumentIDField = instrumentIDField;
    }


    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public void setRetryIntervalMS(int retryIntervalMS) {
        LOGGER.warn("Ignoring retry interval.");
        this.retryIntervalMS = retryIntervalMS;
    }

    public void setRetryCount(int retryCount) {
        LOGGER.warn("Ignoring setRetryCount.");
        this.retryCount = retryCount;
    }


    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setDateRollThriftClient(DateRollService.Iface dateRollThriftClient) {
        this.dateRollThriftClient = dateRollThriftClient;
    }

    public void setEnrichWithBidAndAsk(Boolean enrichWithBidAndAsk) {
        this.enrichWithBidAndAsk = enrichWithBidAndAsk;
    }

    public void setMdService(MarketDataService mdService) {
        this.mdService = mdService;
    }
}
