/*
 * Collects incoming events into batches and enriches each with the last traded price looked up
 * from a tick data service, with one lookup task per event. process() appends to the shared batch
 * list and flushes when the batch reaches the parallelism count, while a timer started in init()
 * flushes partial batches periodically; both paths run callMdServiceInParallel under the instance
 * lock. Batch slot i always uses TickClientConnection i, whose round-robin client is built on
 * first use. processEvent() queries the trade tick at the event time, may discard it as too old or
 * from another business day, and writes price fields into the event; continuing events go to the
 * listener in batch order and failures go to the failure logger. init() must run after the hosts,
 * port and parallelism are set and before events arrive.
 */
package com.elratix.integration.enrich.mdcommon;

import client.api.query.combined.CompositeQueries;
import client.api.service.TickDataServiceClient;
import client.data.listings.Listing;
import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.tick.ImmutableInstant;
import client.data.tick.PointTick;
import client.data.tick.TickDataType;
import client.lazy.LazyTickServiceTClient;
import client.smart.SmartThriftTickDataClient;
import client.strategy.RoundRobinSelectStrategy;

import com.elratix.generated.DateRollService;
import com.elratix.generated.Instant;
import com.elratix.generated.TickDataService;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.ProcessorFactory;
import com.elratix.integration.enrich.mdcommon.logging.EnrichProcessorAbstract;
import com.elratix.integration.util.DataEnum;
import com.elratix.util.InstantHelper;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Enriches events with the last traded price, querying the market data service in parallel.
 * */
public class LastTradedPriceEnrichProcessorAndParallelism extends EnrichProcessorAbstract
        implements DataEventProcessor, DataEventPushSource, ProcessorFactory, Serializable {
    private static final Logger LOGGER = LogManager.getLogger(LastTradedPriceEnrichProcessorAndParallelism.class);
    /**
     * Read once per instance from global config. A missing property means MILLISECOND, and a value
     * that is not an enum constant name makes valueOf throw IllegalArgumentException during
     * construction.
     */
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ? DataEnum.PRECISION.MILLISECOND : DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));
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
    /**
     * One connection per batch slot, sized to parallelism by init(); slot i of every batch is
     * served by element i.
     */
    private List<TickClientConnection> mdServices;
    private boolean considerOnlyCurrentBusinessDayTrades = false;
    /**
     * Any value of zero or below disables the age check in processEvent, so the default of -1
     * keeps it off.
     */
    private long maxLookBackSeconds = -1;
    /**
     * The pending batch. process() appends under the instance lock and a flush replaces it with a
     * new list. Through process() its size never exceeds parallelism, because the append that
     * reaches parallelism triggers a flush.
     */
    private List<DataEvent> dataEvents = new ArrayList<>();
    private int parallelism;
    private int mdServiceTimerInMinutes = 1;
    private List<String> remoteHosts;
    private Integer remotePort;
    /**
     * Passed to every LazyTickServiceTClient and to the round-robin strategy as its maximum
     * attempts; the interval below is its retry sleep in milliseconds.
     */
    private Integer retryCountBeforeFailure = 2;
    private Integer retryInterval = 15000;
    /**
     * Per-future wait in the flush loop. Waits run one after another, each starting when the loop
     * reaches that future, so a batch of 4 stuck lookups with the default of 1 second can hold the
     * lock for about 4 seconds.
     */
    private int ltpTimeoutInSeconds = 1;

    public void init() {
        // The period is read once here, so setMdServiceTimerInMinutes must come before init(), and
        // a period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException. If
        // one run throws, the scheduled executor suppresses all later runs.
        ScheduledExecutorService refreshService = new ScheduledThreadPoolExecutor(1);
        //flush pending events every mdServiceTimerInMinutes
        refreshService.scheduleAtFixedRate(() -> {
            if (dataEvents.size() > 0) {
                callMdServiceInParallel();
            }
        }, 0, mdServiceTimerInMinutes, TimeUnit.MINUTES);

        //create tick clients for the number of parallelism
        Map<String, Integer> portByHost = new HashMap<String, Integer>();
        // Hosts are map keys, so a host listed twice yields a single client entry, and every host
        // shares the one port.
        for (String host : remoteHosts) {
            portByHost.put(host, remotePort);
        }
        mdServices = new ArrayList<>();
        // Connections start without a client. callMdServiceInParallel builds each one on first
        // use, because isClientShutdown reports true for a null client. All connections share the
        // same portByHost map.
        for (int i = 0; i < parallelism; i++) {
            mdServices.add(new TickClientConnection(portByHost, retryCountBeforeFailure, retryInterval));
        }
    }

    /**
     * Only stores the endpoints; nothing connects until init() and the first flush.
     */
    public LastTradedPriceEnrichProcessorAndParallelism(List<String> remoteHosts, Integer remotePort) {
        this.remoteHosts = remoteHosts;
        this.remotePort = remotePort;
    }

    @Override
    /*It adds the payload to the list until the parallelism size is reached. once the condition
    * is met, then it will call another method to enrich the payload.
    * */
    public synchronized boolean process(DataEvent payload) throws Exception {
        LOGGER.info("LastTradedPriceWIthParallelismEnrichProcessor process called...");
        dataEvents.add(payload);
        // Example with parallelism 3: the first two calls only queue and return true, and the
        // third flushes all three and returns that result. With parallelism 0 this never matches,
        // so only the timer flushes.
        if (parallelism == dataEvents.size()) {
            return callMdServiceInParallel();
        }
        return true;
    }

    /**
     * It enriches each event in a parallel fashion
     * */
    public synchronized boolean callMdServiceInParallel() {
        // The timer checks the size without the lock, so a concurrent process() flush may already
        // have emptied the batch by the time this runs.
        if (dataEvents.size() == 0) {
            return true;
        }
        long lbpStart = System.currentTimeMillis();
        Optional<DataEvent>[] results = new Optional[dataEvents.size()];
        // The lambda needs an effectively final array to write into. A slot is filled only when
        // its task reaches the assignment. After a timeout or failure the slot is null and the
        // event goes to the failure log. An empty slot is not forwarded.
        Optional<DataEvent>[] finalResults = results;
        // A new pool per batch, with parallelism threads so every task of a full batch runs at
        // once. Executors.newFixedThreadPool rejects a parallelism of zero or less with
        // IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(parallelism);
        ArrayList<Future> futureList = new ArrayList<>();
        for (int i = 0; i < dataEvents.size(); i++) {
            LOGGER.info("calling processEvent for payload - " + dataEvents.get(i).toString());
            int finalI = i;
            // Index i is within mdServices because a batch never holds more than parallelism
            // events.
            if (mdServices.get(finalI).isClientShutdown()) {
                try {
                    // A transport failure here is only logged. The task is still submitted with
                    // whatever client the connection holds, and a failed task is failure-logged.
                    mdServices.get(finalI).init();
                } catch (TTransportException e) {
                    LOGGER.warn("Tick client init failed: " + e.getMessage());
                }
            }
            //calling processEvent concurrently
            futureList.add(executorService.submit(() -> {

                // An exception from processEvent, such as Long.parseLong failing on a non-numeric
                // timestamp, ends the task before this assignment. The slot then stays null and
                // the failure surfaces as an ExecutionException below.
                finalResults[finalI] = processEvent(
                        dataEvents.get(finalI), mdServices.get(finalI).client);
                return finalResults[finalI];
            }));
        }

        results = finalResults;
        // Futures are awaited in submission order, so forwarded events reach the listener in the
        // order they joined the batch, whatever order the lookups finish in. Each outcome of get
        // counts once toward success or failure.
        for (int i = 0; i < futureList.size(); i++) {
            try {
                futureList.get(i).get(ltpTimeoutInSeconds, TimeUnit.SECONDS);
                MonitoringUtils.incrementCounter(MonitoringCounters.LTP_SUCCESS_COUNT);
            } catch (InterruptedException e) {
                MonitoringUtils.incrementCounter(MonitoringCounters.LTP_FAILURE_COUNT);
                e.printStackTrace();
            } catch (ExecutionException e) {
                MonitoringUtils.incrementCounter(MonitoringCounters.LTP_FAILURE_COUNT);
                e.printStackTrace();
            } catch (TimeoutException e) {
                MonitoringUtils.incrementCounter(MonitoringCounters.LTP_FAILURE_COUNT);
                e.printStackTrace();
            }
            // A null slot means the task threw or had not finished when get gave up. fail() tags
            // the event and hands it to the failure logger.
            if (results[i] == null) {
                fail("LastTradedPriceEnrichProcessor lookup failed or timed out ", dataEvents.get(i));
                continue;
            }
            if (listener != null) {
                try {
                    // Listener exceptions are printed and the loop continues with the next event.
                    listener.process(results[i].get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // shutdown() lets running tasks finish but does not wait for them, so the flush returns
        // without joining threads.
        executorService.shutdown();
        LOGGER.debug(Thread.currentThread().getName() + " " + getClass().getSimpleName() + " time in ms: " + (System.currentTimeMillis() - lbpStart) + ", events are " + dataEvents.size());
        // Divides by the batch size, which the early return keeps above zero.
        LOGGER.debug(Thread.currentThread().getName() + " " + getClass().getSimpleName() + " average time in ms: " + ((System.currentTimeMillis() - lbpStart) / dataEvents.size()) + ", events are " + dataEvents.size());
        // A new list starts the next batch. Events whose tasks failed or timed out went to the
        // failure log above.
        dataEvents = new ArrayList<>();
        return true;
    }

    /**
     * Asks the given client for the last TRADES data as of asOfTime, in epoch milliseconds, for
     * the numeric listing id.
     */
    public SingletonTick callMdServiceGetLastTradedPrice(long instrumentID, TickDataType tickDataType, long asOfTime, TickDataServiceClient tickClient) {
        return tickClient.getExplicitLastDataQuery()
                .setLastTime(ImmutableInstant.fromEpochMillis(asOfTime))
                .setListing(Listing.havingId(instrumentID))
                .setDataTypes(enrichWithBidAndAsk ? new TickDataType[]{TickDataType.TRADES} : new TickDataType[]{TickDataType.TRADES})
                .execute();
    }

    /**
     * Returns the payload, enriched or not, when it should continue. Returns Optional.empty after
     * fail() has already sent it to the failure logger. FX events pass through untouched without a
     * lookup.
     */
    public Optional<DataEvent> processEvent(DataEvent payload, TickDataServiceClient tickClient) throws Exception {
        LOGGER.info("processEvent called...." + tickClient.isShutdown());
        LOGGER.info(tickClient.isShutdown());
        if ("FX".equals(payload.getDataField("SECURITYTYPE"))) {
            return Optional.of(payload);
        }
        String instrumentID = (String) payload.getDataField(instrumentIDField);
        if (null == instrumentID) {
            fail("LastTradedPriceEnrichProcessor requires " + instrumentIDField, payload);
            return Optional.empty();
        }
        String executionTimestamp = (String) payload.getDataField(timestampField);
        if (null == executionTimestamp) {
            fail("LastTradedPriceEnrichProcessor requires " + timestampField, payload);
            return Optional.empty();
        }
        // The timestamp is parsed as a long in the configured precision and converted to
        // milliseconds below.
        long asOfTime = Long.parseLong(executionTimestamp);
        DataEnum.PRECISION customPrecision = precision;
        Object securityType = payload.getData().get("SECURITYTYPE");
        // FI events are always treated as millisecond timestamps, overriding the global precision.
        if (securityType != null && securityType.toString().equals("FI")) {
            customPrecision = DataEnum.PRECISION.MILLISECOND;
        }
        // Only MICROSECOND is rescaled; for example, 5,000,000 microseconds becomes 5,000 ms.
        // Every other precision is used as it is.
        switch (customPrecision) {
            case MICROSECOND:
                asOfTime = asOfTime / 1000;
                break;
        }
        LOGGER.info("calling callMdServiceGetLastTradedPrice");
        SingletonTick lastData = callMdServiceGetLastTradedPrice(Long.parseLong(instrumentID.trim()), enrichWithBidAndAsk ? TickDataType.TRADES : TickDataType.TRADES,
                asOfTime, tickClient);
        // A usable answer needs a response whose status is not REJECT, NO_DATA or TRY_LATER and
        // that carries a point tick; anything else counts as a failed lookup.
        if (null != lastData && lastData.getResponseStatus() != ResponseStatus.REJECT &&
                lastData.getResponseStatus() != ResponseStatus.NO_DATA
                && lastData.getResponseStatus() != ResponseStatus.TRY_LATER &&
                lastData.getTick() != null && lastData.getTick().getPointTick() != null) {
            PointTick tick = lastData.getTick().getPointTick();
            if (tick.getTradedPrice() != null) {
                boolean ignoreLastTradePrice = false;
                // When maxLookBackSeconds is positive, the age check runs and the business-day
                // check is skipped even if it is enabled.
                if (maxLookBackSeconds > 0 || considerOnlyCurrentBusinessDayTrades) {
                    com.elratix.generated.Instant observationTime = lastData
                            .getTick().getObservationInstant().toThriftInstant();
                    if (observationTime != null) {
                        if (maxLookBackSeconds > 0) {
                            // Both sides are in seconds. asOfTime 10,000,000 ms gives 10,000 s;
                            // with an observation at 9,900 s the difference is 100. A limit of 60
                            // drops the price, while a limit of 100 keeps it, because only a
                            // strictly greater difference counts.
                            long observationTimeDifference = (asOfTime / 1000) - observationTime.getSeconds();
                            if (observationTimeDifference > maxLookBackSeconds){
                                LOGGER.info("Ignoring last trade price, trade/exec time: " + (asOfTime / 1000) + ", last observation time: " + observationTime.getSeconds());
                                ignoreLastTradePrice = true;
                            }
                        } else if (dateRollThriftClient != null) {
                            String segmentId = (String) payload.getDataField("UMIC");
                            String marketId = (String) payload.getDataField("EXCHANGEID");
                            try{
                                // Both business dates come from the same service call with the
                                // event's market and segment, once at the trade time and once at
                                // the tick's observation time. The price is kept only if the two
                                // dates are equal.
                                Long tradeBusinessDay = dateRollThriftClient.getMarketBusinessDate(6L,
                                    null, marketId, segmentId, null, InstantHelper.fromEpochLong(asOfTime));
                                Long observationBusinessDay = dateRollThriftClient.getMarketBusinessDate(6L,
                                    null, marketId, segmentId, null, observationTime);
                                MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_LTP_MKTTIME_SUCCESS_COUNT);
                                if (!tradeBusinessDay.equals(observationBusinessDay)) {
                                    LOGGER.info("Ignoring last trade price, tradeBusinessDay is " + tradeBusinessDay + " ,last observationBusinessDay is " + observationBusinessDay);
                                    ignoreLastTradePrice = true;
                                }
                            }catch (TException te){
                                // If the date service fails, the price is still written, since
                                // ignoreLastTradePrice stays false.
                                MonitoringUtils.incrementCounter(MonitoringCounters.TIMELINE_LTP_MKTTIME_FAILURE_COUNT);
                                LOGGER.warn("Date roll client exception. : " + te.getMessage());
                            }
                        }
                        else {
                            LOGGER.warn("Date roll client is not set!, ignoring max look back configurations.");
                        }
                    } else {
                        LOGGER.warn("Observation time not set in MD point!, ignoring look back configurations.");
                    }
                }
                if(ignoreLastTradePrice){
                    LOGGER.info("Not setting last trade price on the payload, trade/exec time: " + (asOfTime / 1000));
                    // The field is explicitly set to null and the event still continues;
                    // requireEnrichment does not apply to this case.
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
                // A tick without a traded price leaves the payload unenriched. The event still
                // continues unless requireEnrichment is set.
                if (requireEnrichment) {
                    fail("LastTradedPriceEnrichProcessor missing LastTradedPrice, configured not to continue ", payload);
                    return Optional.empty();
                }
            }
        } else {
            LOGGER.warn("Last traded price enrich failed");
            // A failed lookup likewise passes the event on unenriched unless requireEnrichment is
            // set.
            if (requireEnrichment) {
                fail("LastTradedPriceEnrichProcessor failed, configured not to continue ", payload);
                return Optional.empty();
            }
        }
        return Optional.of(payload);
    }

    /**
     * Records the message in the LAST_EXCEPTION header before handing the event to the failure
     * logger. Any exception from the logger, including one from a null logger, is reduced to a
     * warning so the caller carries on.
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

    /**
     * init() rebuilds mdServices, which replaces the list passed to setMdServices. Timer period
     * and timeout are not copied, so the clone keeps its own defaults for these.
     */
    @Override
    public DataEventProcessor createNewClone() {
        // The clone shares the listener, failure logger, date roll client and host list with this
        // instance, but gets its own batch list, timer and connections through init().
        LastTradedPriceEnrichProcessorAndParallelism lastTradedPriceEnrichProcessor =
                new
                        LastTradedPriceEnrichProcessorAndParallelism(remoteHosts, remotePort);
        lastTradedPriceEnrichProcessor.setCoerceToString(coerceToString);
        lastTradedPriceEnrichProcessor.setConsiderOnlyCurrentBusinessDayTrades(considerOnlyCurrentBusinessDayTrades);
        lastTradedPriceEnrichProcessor.setDateRollThriftClient(dateRollThriftClient);
        lastTradedPriceEnrichProcessor.setEnrichWithBidAndAsk(enrichWithBidAndAsk);
        lastTradedPriceEnrichProcessor.setFailurelogger(failurelogger);
        lastTradedPriceEnrichProcessor.setInstrumentIDField(instrumentIDField);
        lastTradedPriceEnrichProcessor.setListener(listener);
        lastTradedPriceEnrichProcessor.setMdServices(mdServices);
        lastTradedPriceEnrichProcessor.setMaxLookBackSeconds(maxLookBackSeconds);
        lastTradedPriceEnrichProcessor.setRequireEnrichment(requireEnrichment);
        lastTradedPriceEnrichProcessor.setRetryCount(retryCount);
        lastTradedPriceEnrichProcessor.setRetryIntervalMS(retryIntervalMS);
        lastTradedPriceEnrichProcessor.setTimestampField(timestampField);
        lastTradedPriceEnrichProcessor.setParallelism(parallelism);
        lastTradedPriceEnrichProcessor.init();
        return lastTradedPriceEnrichProcessor;
    }

    /**
     * Holds one tick client for a batch slot, built on first use, plus the host map and retry
     * settings needed to rebuild it.
     */
    private static class TickClientConnection implements Serializable {
        TickDataServiceClient client;
        Map<String,Integer> machine;
        int retryCountBeforeFailure;
        int retryInterval;

        public TickClientConnection(Map<String,Integer> machine, int retryCountBeforeFailure, int retryInterval) {
            this.machine = machine;
            this.retryCountBeforeFailure = retryCountBeforeFailure;
            this.retryInterval = retryInterval;
        }

        /**
         * Builds one lazy client per host entry and wraps them in a round-robin client. Calling it
         * again replaces the held client.
         */
        public void init() throws TTransportException {
            List<TickDataService.Iface> clients = new ArrayList<TickDataService.Iface>();
            machine.forEach((key, value) ->clients.add(new LazyTickServiceTClient(key, value, retryCountBeforeFailure, retryInterval)));
            LOGGER.info("Initializing tick client "+machine.toString());
            // The double-brace block configures the strategy: up to retryCountBeforeFailure
            // attempts, instance 0 preferred, and a fixed sleep of retryInterval between attempts
            // with no exponential growth.
            client= new SmartThriftTickDataClient(clients, new RoundRobinSelectStrategy() {
                {
                    setMaxAttempts(TickClientConnection.this.retryCountBeforeFailure);
                    setPreferInstance(0);
                    setRetrySleepIntervalMs(TickClientConnection.this.retryInterval);
                    setExponentialBackoff(false);
                }
            });
        }

        /**
         * True both for a client never built and for one that reports shutdown; either case makes
         * the flush call init().
         */
        public boolean isClientShutdown(){
            if (Objects.isNull(client) || client.isShutdown()){
                return true;
            } else {
                return false;
            }
        }

        private void shutdown() {
            client.shutdown();
        }
    }

    public void setConsiderOnlyCurrentBusinessDayTrades(boolean considerOnlyCurrentBusinessDayTrades) {
        this.considerOnlyCurrentBusinessDayTrades = considerOnlyCurrentBusinessDayTrades;
    }

    public void setMaxLookBackSeconds(long maxLookBackSeconds) {
        this.maxLookBackSeconds = maxLookBackSeconds;
    }

    public void setMdServices(List<TickClientConnection> mdServices) {
        this.mdServices = mdServices;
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

    public DateRollService.Iface getDateRollThriftClient() {
        return dateRollThriftClient;
    }

    /**
     * Needed only for the business-day check. When it is null, that check is skipped with a
     * warning.
     */
    public void setDateRollThriftClient(DateRollService.Iface dateRollThriftClient) {
        this.dateRollThriftClient = dateRollThriftClient;
    }

    /**
     * This is a boxed Boolean, so passing null would make the unboxing in processEvent throw
     * NullPointerException.
     */
    public void setEnrichWithBidAndAsk(Boolean enrichWithBidAndAsk) {
        this.enrichWithBidAndAsk = enrichWithBidAndAsk;
    }

    public List<String> getRemoteHosts() {
        return remoteHosts;
    }

    public void setRemoteHosts(List<String> remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    public int getParallelism() {
        return parallelism;
    }

    /**
     * Must be set before init(), which sizes mdServices from it. It also sets the batch size and
     * the pool size.
     */
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    public int getMdServiceTimerInMinutes() {
        return mdServiceTimerInMinutes;
    }

    public void setMdServiceTimerInMinutes(int mdServiceTimerInMinutes) {
        this.mdServiceTimerInMinutes = mdServiceTimerInMinutes;
    }

    /**
     * Read at each flush, so a change applies from the next batch.
     */
    public void setLtpTimeoutInSeconds(int ltpTimeoutInSeconds) {
        this.ltpTimeoutInSeconds = ltpTimeoutInSeconds;
    }

    /**
     * Returns the live pending list, not a copy. A flush swaps in a new list, so a held reference
     * goes stale.
     */
    public List<DataEvent> getDataEvents() {
        return dataEvents;
    }
}
