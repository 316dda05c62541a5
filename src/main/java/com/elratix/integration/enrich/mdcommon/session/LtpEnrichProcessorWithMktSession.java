/*
 * Batches incoming DataEvents and sends them as ticks to a market-session HTTP service, then
 * forwards the events down the pipeline. A send starts when the batch size reaches the parallelism
 * count, and a fixed-rate timer also flushes any pending events. Each usable event becomes a
 * TickWithoutPrice and gets an ACTID of "instrumentId-asOfTime" plus the shared request timestamp.
 * Events of an excluded asset type, or events missing an id or timestamp, are marked IGNORE
 * instead. process and the timer share the dataEvents list, and both reach the synchronized
 * callMktSessionService, which clears it. init must run before events arrive because it builds the
 * client and mapper and starts the timer.
 */
package com.elratix.integration.enrich.mdcommon.session;

import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.ACTID;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.ACTID_ABORT;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.ACTID_IGNORE_PRICE;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.JSON_HEADER;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.REQUEST_TIMESTAMP;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.SECURITYTYPE;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.SECURITYTYPE_FI;
import static com.elratix.integration.enrich.mdcommon.session.LtpEnrichMktSessionCommon.SECURITYTYPE_FX;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.ProcessorFactory;
import com.elratix.integration.enrich.mdcommon.session.model.TickWithoutPrice;
import com.elratix.integration.util.DataEnum;
import com.elratix.integration.util.DataEnum.PRECISION;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollChannelOption;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

public class LtpEnrichProcessorWithMktSession extends AbstractRichFunction implements DataEventProcessor, DataEventPushSource, ProcessorFactory, Serializable {

    private static final String VALOREN = "VALOREN";
    private static final String BOURSECODE = "BOURSECODE";
    private static final Logger LOGGER = LogManager.getLogger(LtpEnrichProcessorWithMktSession.class);
    private final StringBuilder sb = new StringBuilder();
    /**
     * Read once per instance from global config; when absent, the default is MILLISECOND.
     * Otherwise the value must name a PRECISION constant, or valueOf throws
     * IllegalArgumentException during construction.
     */
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision")==null ? DataEnum.PRECISION.MILLISECOND :DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));
    private transient HttpClient mktSessionHttpClient;
    /**
     * Transient fields come back null after Java deserialization, and their initializers do not
     * run again. open() and the lazy branch in callMktSessionService rebuild them.
     */
    private transient ByteBufAllocator byteBufAllocator = new PooledByteBufAllocator();
    private transient Supplier<ByteBuf> byteBufSupplier = () -> byteBufAllocator.buffer();
    /**
     * Read only when init schedules the timer, so changing it after init does not change that
     * instance's period.
     */
    private int mdServiceTimerInMinutes = 1;
    private transient Scheduler scheduler;
    private DataEventProcessor failurelogger;
    /**
     * Filled in init by splitting strExcludeAssetTypes on commas. For example, "FX,FI" adds "FX"
     * and "FI", while "FX, FI" adds " FI" with its leading space, which will not match "FI".
     */
    private List<String> excludedAssetTypes = new ArrayList<>(4);
    private String strExcludeAssetTypes = "FX";
    /**
     * Pending batch shared by process and the timer thread; emptied after each send.
     */
    private List<DataEvent> dataEvents = new ArrayList<>();
    private String securityTypeField = SECURITYTYPE;
    private int httpMaxConnections = 200;
    private int httpPendingAquireMaxCount = 2000;
    private int httpPendingAcquireTimeout = 5000;
    private ObjectMapper objectMapper;
    private DataEventProcessor listener;
    /**
     * Batch size that triggers a send from process. The list size after an add is at least 1, so
     * with the default of 0 only the timer ever flushes.
     */
    private int parallelism;
    private String instrumentIDField;
    private String timestampField;
    private String mktSessionUrl;
    /**
     * Supplies mktSessionUrl once, in the constructor.
     */
    private SessionConductor sessionConductor;
    private final LtpEnrichQueryWithMktSession ltpEnrichQueryWithMktSession;

    public LtpEnrichProcessorWithMktSession(SessionConductor sessionConductor, LtpEnrichQueryWithMktSession ltpEnrichQueryWithMktSession) {
        this.sessionConductor = sessionConductor;
        this.mktSessionUrl = sessionConductor.getMktSessionUrl();
        this.ltpEnrichQueryWithMktSession = ltpEnrichQueryWithMktSession;
    }

    public void init() {
        mktSessionHttpClient = buildClient();
        objectMapper = LtpEnrichMktSessionCommon.createDefaultObjectMapper();
        //warm up
        mktSessionHttpClient.warmup().block();

        //setup scheduled service to periodically send out pending events
        ScheduledExecutorService refreshService = new ScheduledThreadPoolExecutor(1);
        // Catching both exception kinds keeps the fixed-rate task alive. A task that throws out of
        // a ScheduledExecutorService has its later runs suppressed.
        refreshService.scheduleAtFixedRate(() -> {
            if (dataEvents.size() > 0) {
                LOGGER.info("Calling from refreshService");
                try {
                    callMktSessionService();
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Errror after logginig" + e);
                }
            }
        }, 0, mdServiceTimerInMinutes, TimeUnit.MINUTES);

        // init appends without clearing, so calling it twice lists each type twice; contains still
        // behaves the same.
        String[] assetTypes = strExcludeAssetTypes.split(",");
        if(assetTypes.length > 0) {
            excludedAssetTypes.addAll(Arrays.asList(assetTypes));
        }

    }

    private HttpClient buildClient() {
        // The pool caps open connections and queued acquires, and an acquire that waits past the
        // timeout (milliseconds) fails.
        ConnectionProvider connProvider = ConnectionProvider.builder("webclient-conn-pool")
                .maxConnections(httpMaxConnections)
                .pendingAcquireMaxCount(httpPendingAquireMaxCount)
                .pendingAcquireTimeout  (Duration.ofMillis(httpPendingAcquireTimeout))
                .build();
        // The connect timeout is 10 s. TCP keepalive probes start after 300 s idle and repeat
        // every 60 s, up to 8 times. The Epoll options apply only when the epoll transport is in
        // use.
        return HttpClient.create(connProvider)
                .keepAlive(true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(EpollChannelOption.TCP_KEEPIDLE, 300)
                .option(EpollChannelOption.TCP_KEEPINTVL, 60)
                .option(EpollChannelOption.TCP_KEEPCNT, 8)
                .baseUrl(mktSessionUrl)
                .headers(JSON_HEADER);
    }

    @Override
    public synchronized boolean process(DataEvent t) throws Exception {
        LOGGER.info("LtpEnrichProcessorWithMktSession process called...");
        dataEvents.add(t);
        if (parallelism == dataEvents.size()) {
            //This event may use ACTID to let pipeline skip to next hop or stay on same pipe based on the price request success or fail
            return callMktSessionService();
        } else
            return true;
    }

    /**
     * Sends the collected events as ticks to the market session service and
     * passes every event of the batch on to the next bean.
     */
    private synchronized boolean callMktSessionService() throws IOException {
        // One timestamp is shared by every tick in the batch and is written to each sent event as
        // its REQUEST_TIMESTAMP string.
        long requestTimestamp = System.currentTimeMillis();
        String requestTimestampStr = Long.toString(requestTimestamp);
        if(dataEvents.size() == 0) return true;
        ArrayList<TickWithoutPrice> ticks = new ArrayList<>();
        for (int i = 0; i < dataEvents.size(); i++) {
            DataEvent payload = dataEvents.get(i);
            String s = "";
            String instrumentId = (String) payload.getDataField(instrumentIDField);
            String executionTimestamp = (String) payload.getDataField(timestampField);
            // The exclusion check runs first, so events of an excluded asset type are marked IGNORE
            // without a failure-log entry. An event without a security type is not excluded.
            if (handleFxEvent(payload) || validateDataEvent(instrumentId, executionTimestamp, payload)) {
                LOGGER.info("Validation failed, proceed to next data event");
                continue;
            }
            // executionTimestamp must be a decimal long, or Long.parseLong throws.
            long asOfTime = parseTimestamp(executionTimestamp, payload);

            String bourseCode = (String) payload.getDataField(BOURSECODE);
            String valoren = (String) payload.getDataField(VALOREN);

            // Events missing either field get no tick and no ACTID from this loop, but are still
            // forwarded below.
            if (LtpEnrichMktSessionCommon.isNullOrEmpty(bourseCode) || LtpEnrichMktSessionCommon.isNullOrEmpty(valoren)) {
                LOGGER.info("MISSING bourseCode or valoren" + payload.getDataField("CLIENTORDERID"));
                continue;
            }

            // instrumentId must parse as a long. The tick carries the precision-adjusted asOfTime.
            ticks.add(new TickWithoutPrice(Long.parseLong(instrumentId),asOfTime,requestTimestamp,valoren,bourseCode));
            MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_COUNT);
            // For example, instrumentId "12345" with asOfTime 987654321000 yields the act
            // "12345-987654321000".
            updatePayload(payload, buildAct(instrumentId, asOfTime), requestTimestampStr);
        }

        if(ticks.size()>0) {
            // Rebuilds state that is missing when the instance was deserialized without open() or
            // init() having run.
            if (mktSessionHttpClient == null) {
                LOGGER.info("Initializing http client");
                mktSessionHttpClient = buildClient();
                byteBufAllocator = new PooledByteBufAllocator();
                byteBufSupplier = () -> byteBufAllocator.buffer();
            }
            //if scheduler is not set , use default scheduler
            if(scheduler==null){
                // Serialization of the body and the subscription run on this scheduler, not on the
                // caller's thread.
                scheduler = Schedulers.parallel();
            }

            // subscribe returns at once, so the log line and forwarding below happen before any
            // response. responseContent emits one ByteBuf per received chunk, so the success
            // counter can rise more than once per request. A connect or pool-acquire failure ends
            // in the error consumer.
            mktSessionHttpClient.baseUrl(mktSessionUrl)
                    .post()
                    .send(bodyPublisher(ticks))
                    .responseContent()
                    .subscribeOn(scheduler)
                    .subscribe(s -> {
                                if(s != null){
                                    MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_REQUEST_SUCCESS_COUNT);
                                    LOGGER.info("Received ack response for LTP request");
                                }
                            }, ex -> {
                                MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_REQUEST_FAILURE_COUNT);
                                LOGGER.warn("Received error response for tick request: ", ex);
                            }
                    );

            LOGGER.info("Successfully sent request for ticks count: "+ticks.size());

        }


        //Once sent for pricing... call next bean
        for (int i = 0; i < dataEvents.size(); i++) {
            // Every event in the batch is visited here, including those skipped above. Only
            // ABORTED events are held back, and IGNORE ones still go on. This method never writes
            // ABORTED itself, so that value must already be on the event.
            DataEvent payload = dataEvents.get(i);

            String actId = (String) payload.getDataField(ACTID);
            if (actId.equals(ACTID_ABORT)) {
                callNextBean(Optional.empty());
            } else {
                callNextBean(Optional.of(payload));
            }
        }

        //Reset list for next batch
        dataEvents.clear();

        return true;
    }

    private void callNextBean(Optional<DataEvent> result) {
        // Exceptions from the listener are logged per event, so one failure does not stop the rest
        // of the batch from being forwarded.
        if (this.listener != null && result.isPresent()) {
            try {
                listener.process(result.get());
            } catch (Exception e) {
                LOGGER.error("Error calling next bean in the pipeline, {}", e);
            }
        }
    }

    /**
     * Returns instrumentId and timestamp joined by a hyphen; sb plays no part in the result.
     */
    private String buildAct(String instrumentId, long timestamp) {
        sb.setLength(0);
        return instrumentId + "-"+ Long.toString(timestamp);
    }

    private Mono<ByteBuf> bodyPublisher(Object body) {
        // fromCallable defers serialization until subscription, so the ticks list becomes a JSON
        // array only when the request is sent. The pooled buffer is then handed to reactor-netty,
        // which releases it after writing.
        return Mono.fromCallable(() -> {
            ByteBuf b = byteBufSupplier.get();

            ByteBufOutputStream byteBufOutputStream = new ByteBufOutputStream(b);
            objectMapper.writeValue((java.io.OutputStream) byteBufOutputStream, body);

            return b;
        });
    }

    /**
     * With MICROSECOND precision, 1700000000123456 becomes 1700000000123 through integer division.
     * FI events are always kept as milliseconds. Any precision other than MICROSECOND leaves the
     * value unchanged.
     */
    private long parseTimestamp(String executionTimestamp, DataEvent payload) {
        long asOfTime = Long.parseLong(executionTimestamp);
        PRECISION customPrecision = this.precision;
        if(payload.getData().get(securityTypeField) != null && payload.getData().get(securityTypeField).toString().equals(SECURITYTYPE_FI)){
            //FI is always calculated with MILLISECOND precision
            customPrecision = PRECISION.MILLISECOND;
        }
        switch (customPrecision){
            case MICROSECOND:
                asOfTime = asOfTime/1000;
                break;
        }
        return asOfTime;
    }

    /**
     * Returns true when the event is unusable. The instrument id is checked before the timestamp,
     * so an event missing both is reported only for the id.
     */
    private boolean validateDataEvent(String instrumentId, String executionTimestamp, DataEvent payload) {
        if (instrumentId == null) {
            fail("LastTraddPriceEnrichProcessor requires " + instrumentIDField, payload);
            payload.setDataField(ACTID, ACTID_IGNORE_PRICE);
            return true;
        }
        if (executionTimestamp == null) {
            fail("LastTradedPriceEnrichProcessor requires " + timestampField, payload);
            payload.setDataField(ACTID, ACTID_IGNORE_PRICE);
            return true;
        }
        return false;
    }

    private boolean handleFxEvent(DataEvent payload) {
        // The security-type value must be a String equal to a listed entry. A null value matches
        // nothing, so such an event is not excluded.
        if (excludedAssetTypes.contains(payload.getDataField(securityTypeField))) {
            payload.setDataField(ACTID, ACTID_IGNORE_PRICE);
            return true;
        }
        return false;
    }

    private void updatePayload(DataEvent payload, String act, String requestTimestamp) {
        payload.setDataField(ACTID, act);
        payload.setDataField(REQUEST_TIMESTAMP, requestTimestamp);
    }

    /**
     * Stores the message as the LAST_EXCEPTION header before handing the event to the failure
     * logger. Any exception from that call, including a NullPointerException when no failure
     * logger is set, is logged and swallowed.
     */
    private void fail(String failMessage, DataEvent payload) {
        LOGGER.warn(failMessage + ":" + failMessage);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failMessage);
        try {
            failurelogger.process(payload);
        } catch (Exception e) {
            LOGGER.warn("Could not save to failure log!"); //Not a fatal error going into the Enrich stage
        }
    }

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    public void setHttpPendingAquireMaxCount(int httpPendingAquireMaxCount) {
        this.httpPendingAquireMaxCount = httpPendingAquireMaxCount;
    }

    public void setHttpPendingAcquireTimeout(int httpPendingAcquireTimeout) {
        this.httpPendingAcquireTimeout = httpPendingAcquireTimeout;
    }

    public void setHttpMaxConnections(int httpMaxConnections) {
        this.httpMaxConnections = httpMaxConnections;
    }

    public void setSecurityTypeField(String securityTypeField) {
        this.securityTypeField = securityTypeField;
    }

    /**
     * Must be set before init, which is the only place it is split.
     */
    public void setStrExcludeAssetTypes(String strExcludeAssetTypes) {
        this.strExcludeAssetTypes = strExcludeAssetTypes;
    }

    public void setInstrumentIDField(String instrumentIDField) {
        this.instrumentIDField = instrumentIDField;
    }

    public void setTimestampField(String timestampField) {
        this.timestampField = timestampField;
    }

    @Override
    public void setListener(DataEventProcessor dataEventProcessor) {
        this.listener = dataEventProcessor;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public int getMdServiceTimerInMinutes() {
        return mdServiceTimerInMinutes;
    }

    public void setMdServiceTimerInMinutes(int mdServiceTimerInMinutes) {
        this.mdServiceTimerInMinutes = mdServiceTimerInMinutes;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        mktSessionHttpClient = buildClient();
        byteBufAllocator = new PooledByteBufAllocator();
        byteBufSupplier = () -> byteBufAllocator.buffer();
    }

    @Override
    public DataEventProcessor createNewClone() {
        LtpEnrichProcessorWithMktSession obj = new LtpEnrichProcessorWithMktSession(sessionConductor, ltpEnrichQueryWithMktSession);
        obj.setHttpMaxConnections(this.httpMaxConnections);
        obj.setSecurityTypeField(this.securityTypeField);
        obj.setHttpPendingAcquireTimeout(this.httpPendingAcquireTimeout);
        obj.setHttpPendingAquireMaxCount(this.httpPendingAquireMaxCount);
        obj.setListener(this.listener);
        obj.setInstrumentIDField(this.instrumentIDField);
        obj.setParallelism(this.parallelism);
        obj.setMdServiceTimerInMinutes(this.mdServiceTimerInMinutes);
        obj.setStrExcludeAssetTypes(this.strExcludeAssetTypes);
        obj.setTimestampField(this.timestampField);
        obj.setFailurelogger(this.failurelogger);
        obj.init();
        return obj;
    }

    public SessionConductor getSessionConductor() {
        return sessionConductor;
    }

    /**
     * Does not update mktSessionUrl, which keeps the URL taken from the constructor's conductor.
     */
    public void setSessionConductor(SessionConductor sessionConductor) {
        this.sessionConductor = sessionConductor;
    }
}
