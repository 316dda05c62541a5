/*
 * Enriches an incoming DataEvent with instrument and quote data from a market data service, then
 * passes the enriched event to a listener, or records the error and passes the event to a failure
 * logger. process calls processEvent, which picks a market list from the configured group map
 * using a payload field and then either tries each market in turn or makes one lookup.
 * processInstrument fetches a response through the request converter, maps it with the response
 * converter, and retries once with skipCache set to true when a cached response yields no match.
 * When the quote's date differs from the request's business day, the cache entry is evicted and
 * the configured fields are nulled. init must run after the setters and before any event is
 * processed.
 */
package com.elratix.integration.enrich.mdcommon;

import com.google.common.base.Strings;
import com.elratix.generated.InstrumentDesc;
import com.elratix.generated.SecuritiesAndQuoteQuery;
import com.elratix.generated.SecuritiesAndQuoteResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.enrich.exception.InvalidRequestParam;
import com.elratix.integration.enrich.exception.MissingPayloadField;
import com.elratix.integration.enrich.exception.MultipleResponse;
import com.elratix.integration.enrich.exception.NoResponse;
import com.elratix.integration.enrich.mdcommon.converter.MDSResponseToPayloadConverter;
import com.elratix.integration.enrich.mdcommon.converter.PayloadToMDSRequestConverter;
import com.elratix.integration.enrich.mdcommon.converter.SecuritiesAndQuotesCacheKey;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class InstrumentAndEODMDEnrichProcessor implements DataEventProcessor, Serializable {

    private final static Logger LOGGER = LogManager.getLogger(InstrumentAndEODMDEnrichProcessor.class);

    private DataEventProcessor listener;
    /**
     * Maps a group value, read from the payload field named by marketsByGroupPaylodField, to its
     * markets; null or empty turns group lookup off.
     */
    private Map<String, List<String>> marketsByGroup;
    private PayloadToMDSRequestConverter payloadToMDSRequestConverter;
    private MDSResponseToPayloadConverter mdsResponseToPayloadConverter;
    private DataEventProcessor failurelogger;
    private String marketsByGroupPaylodField = "EXCHANGEGROUP";
    private boolean logIncomingAndOutgoingPayload = false;
    /**
     * Fields cleared when checkIfPreMarket returns true; it is iterated without a null check.
     */
    private List<String> payloadFieldsToBeNullified;
    /**
     * Names which of InstrumentId, SourceId, DateInRequest and DateInResponse appear in the
     * old-data warning, in list order; other names are ignored.
     */
    private List<String> logWarningConfig;

    /**
     * Default for the per-market loop; an event can override it through the payload field named
     * below, upper-cased.
     */
    private boolean enableMarketByGroupFeature = true;
    private String marketByGroupFeaturePayloadField = "marketByGroupFeaturePayloadField";

    /**
     * Exits the JVM with status 1 if any of the four collaborators is unset; marketsByGroup and
     * the other settings are optional.
     */
    public void init() {
        if (Objects.isNull(listener)) {
            LOGGER.error("Property listener is missing. Stopping service");
            System.exit(1);
        }
        if (Objects.isNull(failurelogger)) {
            LOGGER.error("Property failurelogger is missing. Stopping service");
            System.exit(1);
        }
        if (Objects.isNull(payloadToMDSRequestConverter)) {
            LOGGER.error("Property payloadToMDSRequestConverter is missing. Stopping service");
            System.exit(1);
        }
        if (Objects.isNull(mdsResponseToPayloadConverter)) {
            LOGGER.error("Property mdsResponseToPayloadConverter is missing. Stopping service");
            System.exit(1);
        }
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);

        if (res.isPresent()) {
            return listener.process(res.get());
        } else {
            return false;
        }
    }

    public Optional<DataEvent> processEvent(DataEvent payload) {
        LOGGER.info("payload received in " + this.getClass().getSimpleName());
        if (logIncomingAndOutgoingPayload && Objects.nonNull(payload.getData())  && !payload.getData().isEmpty()) {
            LOGGER.info(payload.getData().toAlphabeticalString());
        }
        // Stays an empty mutable list when no group map or group field applies, which leads to the
        // single-lookup branch below.
        List<String> markets = new ArrayList<>();
        if (Objects.isNull(this.marketsByGroup) || this.marketsByGroup.isEmpty() || Objects.isNull(payload.getDataField(this.marketsByGroupPaylodField))){
            LOGGER.debug("Market group is not considered");
        } else {
            // Looks up the group by the field value's string form; an unknown group gives null,
            // which becomes an empty list.
            markets = this.marketsByGroup.get(payload.getDataField(this.marketsByGroupPaylodField).toString());
            if (Objects.isNull(markets) || markets.isEmpty()){
                if (Objects.isNull(payload.getDataField(this.marketsByGroupPaylodField))){
                    LOGGER.debug("Market group is not considered as payload field: {} is missing", this.marketsByGroupPaylodField );
                } else {
                    LOGGER.debug("Market group is not considered as no markets found in group: {}", payload.getDataField(this.marketsByGroupPaylodField));
                }
                markets = Collections.emptyList();
            } else {
                LOGGER.debug("Market group: {} considered", payload.getDataField(this.marketsByGroupPaylodField));
            }
        }
        // The converter's initV2 is invoked before the lookup whenever its init flag is set.
        if (this.payloadToMDSRequestConverter.isInitFlag()) {
            this.payloadToMDSRequestConverter.initV2();
        }
        boolean enableMarketByGroupFeatureVal = this.enableMarketByGroupFeature;
        // Per-event override: a value of "false" turns the loop off for this event, and any value
        // other than "true" (case ignored) also parses as false.
        Object marketsByGroupPayloadFieldVal = payload.getDataField(this.marketByGroupFeaturePayloadField.toUpperCase());
        if (!Objects.isNull(marketsByGroupPayloadFieldVal)){
            enableMarketByGroupFeatureVal = Boolean.parseBoolean(String.valueOf(marketsByGroupPayloadFieldVal));
        }
        // For markets ["A","B"], if A throws NoResponse and B succeeds, B's event is returned; if
        // both throw, only the last error message reaches fail.
        if (enableMarketByGroupFeatureVal && !markets.isEmpty()) {
            String failMsg = "";
            for ( String market : markets){
                try {
                    Optional<DataEvent> dataEventPayload = processInstrument(payload, markets, market, false);
                    if (!dataEventPayload.isPresent()) {
                        continue;
                    }
                    return dataEventPayload;
                } catch (MultipleResponse | MissingPayloadField | InvalidRequestParam | NoResponse error) {
                    failMsg = error.getMessage();
                }
            }
            fail(payload, failMsg);
            return Optional.empty();
        } else {
            try {
                // The single lookup passes no market; skipMarket is true only when group markets
                // were found but the loop is off.
                return markets.isEmpty() ? processInstrument(payload, markets, null, false) : processInstrument(payload, markets, null, true);
            } catch (MultipleResponse | MissingPayloadField | InvalidRequestParam | NoResponse error) {
                fail(payload, error.getMessage());
                return Optional.empty();
            }
        }
    }

    /**
     * Either returns the enriched payload or throws NoResponse; the payload is enriched in place.
     */
    private Optional<DataEvent> processInstrument(DataEvent payload, List<String> markets, String market, boolean skipMarket)
            throws MultipleResponse, InvalidRequestParam, MissingPayloadField, NoResponse {
        Optional<SecuritiesAndQuoteResponse>  mdsResponse = getMDSSecuritiesAndQuoteResponse(payload, this.payloadToMDSRequestConverter.isSkipCache(), market, skipMarket);
        if (!mdsResponse.isPresent()) {
            throw new NoResponse(noMDSResponseFailureLogMessage);
        }
        Optional<InstrumentDesc> instrumentDescs = this.mdsResponseToPayloadConverter.mapMDSResponseToPayload(mdsResponse.get(), markets, payload);
        // Only a cached response earns a second call, so a stale cache entry gets one fresh
        // lookup; a fresh response with no match goes straight to the NoResponse below.
        if (!instrumentDescs.isPresent() && mdsResponse.get().isCachedResponse) {
            LOGGER.warn("calling MDS again, enabled cacheRefresh flag, no unique security found to match it with payload");
            mdsResponse = getMDSSecuritiesAndQuoteResponse(payload, true, market, skipMarket);
            if (!mdsResponse.isPresent()) {
                throw new NoResponse(noMDSResponseFailureLogMessage);
            }
            instrumentDescs = this.mdsResponseToPayloadConverter.mapMDSResponseToPayload(mdsResponse.get(), markets, payload);
        }
        // Check IF PreMarket
        boolean preMarketFlag = false;
        // The date check runs only when the quote map is present and non-empty; otherwise the
        // event is treated as current.
        if (instrumentDescs.isPresent()) {
            if (instrumentDescs.get().getQuote() != null && !instrumentDescs.get().getQuote().isEmpty()) {
                preMarketFlag = checkIfPreMarket(instrumentDescs.get(), payload);
            }
            // Enrichment happens before nulling, so configured fields are cleared even if
            // enrichment just filled them.
            this.mdsResponseToPayloadConverter.enrichPayloadWithMDSResponse(payload, instrumentDescs.get());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Is preMarket = : {} for payload : {}", preMarketFlag, payload);
            }
            if (preMarketFlag) {
                processPreMarketOrders(payload, payloadFieldsToBeNullified, market, skipMarket);
            }
            if (logIncomingAndOutgoingPayload && Objects.nonNull(payload.getData()) && !payload.getData().isEmpty()) {
                LOGGER.debug(payload.getData().toAlphabeticalString());
            }
            return Optional.of(payload);
        }
        throw new NoResponse(noMDSResponseFailureLogMessage);
    }

    /**
     * Converter errors are logged and turned into empty, which processInstrument reports as
     * NoResponse with its generic message, so the original error text does not reach
     * LAST_EXCEPTION.
     */
    private Optional<SecuritiesAndQuoteResponse> getMDSSecuritiesAndQuoteResponse(DataEvent payload, boolean skipCache, String market, boolean skipMarket) {
        Optional<SecuritiesAndQuoteResponse> mdsResponse;
        try {
            mdsResponse = payloadToMDSRequestConverter.getInstrumentAndEODPriceFromMDS(payload, skipCache, market, skipMarket);
        } catch (InvalidRequestParam | TException | MissingPayloadField | NoResponse invalidRequestParam) {
            LOGGER.error("Market data service call failed", invalidRequestParam);
            return Optional.empty();
        }
        if (!mdsResponse.isPresent()) {
            return Optional.empty();
        }
        return mdsResponse;
    }

    /**
     * Stores the message in the LAST_EXCEPTION header before forwarding; an exception from the
     * failure logger is printed and swallowed, so processEvent still returns empty.
     */
    private void fail(DataEvent payload, String failureString) {
        LOGGER.error(failureString);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
        try {
            this.failurelogger.process(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setMarketsByGroup(Map<String, List<String>> marketsByGroup) {
        this.marketsByGroup = marketsByGroup;
    }

    public void setPayloadToMDSRequestConverter(PayloadToMDSRequestConverter payloadToMDSRequestConverter) {
        this.payloadToMDSRequestConverter = payloadToMDSRequestConverter;
    }

    public void setMdsResponseToPayloadConverter(MDSResponseToPayloadConverter mdsResponseToPayloadConverter) {
        this.mdsResponseToPayloadConverter = mdsResponseToPayloadConverter;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public void setMarketsByGroupPaylodField(String marketsByGroupPaylodField) {
        this.marketsByGroupPaylodField = marketsByGroupPaylodField;
    }

    public void setLogIncomingAndOutgoingPayload(boolean logIncomingAndOutgoingPayload) {
        this.logIncomingAndOutgoingPayload = logIncomingAndOutgoingPayload;
    }

    public void setPayloadFieldsToBeNullified(List<String> payloadFieldsToBeNullified) {
        this.payloadFieldsToBeNullified = payloadFieldsToBeNullified;
    }

    public void setLogWarningConfig(List<String> logWarningConfig) {
        this.logWarningConfig = logWarningConfig;
    }

    public void setEnableMarketByGroupFeature(boolean enableMarketByGroupFeature) {
        this.enableMarketByGroupFeature = enableMarketByGroupFeature;
    }

    public void setMarketByGroupFeaturePayloadField(String marketByGroupFeaturePayloadField) {
        this.marketByGroupFeaturePayloadField = marketByGroupFeaturePayloadField;
    }

    /**
     * Evicts the cache entry first so a later event fetches again, then nulls each listed field
     * whose value is a non-empty string; the value is cast to String, so a non-String value raises
     * ClassCastException.
     */
    private void processPreMarketOrders(DataEvent payload, List<String> payloadFieldsToBeNullified, String market, boolean skipMarket) throws InvalidRequestParam, MissingPayloadField {
        removeSecuritiesAndQuoteFromCache(payload, market, skipMarket);
        for (String payloadFields : payloadFieldsToBeNullified) {
            if (!Strings.isNullOrEmpty((String)payload.getDataField(payloadFields))) {
                payload.setDataField(payloadFields, null);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Payload after fields being nullified : {}", payload);
        }
    }

    /**
     * Builds the query from the same payload, market and skipMarket as the lookup and copies its
     * fields into the cache key that is removed.
     */
    private void removeSecuritiesAndQuoteFromCache(DataEvent payload, String market, boolean skipMarket) throws InvalidRequestParam, MissingPayloadField {
        SecuritiesAndQuoteQuery query = payloadToMDSRequestConverter.generateQuery(payload, market, skipMarket);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating key with query : {}", query);
        }
        SecuritiesAndQuotesCacheKey cacheKey = new SecuritiesAndQuotesCacheKey(query.getInstrumentId(), query.searchSecurities, query.xigniteSearchSecurities, query.market,
                query.segment, query.currencyCode, query.marketBusinessDay, query.idcSourceID);

        payloadToMDSRequestConverter.removeFromCacheByKey(cacheKey);
    }

    private static String noMDSResponseFailureLogMessage = "no instruments found to enrich payload";
    /**
     * Compares the quote's AsOfDate string with the business-day value generated from the payload;
     * a non-empty AsOfDate that differs increments the old-data counter, logs a warning and
     * returns true, while a null or empty AsOfDate returns false.
     */
    public boolean checkIfPreMarket(InstrumentDesc instrumentDesc, DataEvent payload)
            throws InvalidRequestParam, MissingPayloadField {
        String asOfDate = (String) instrumentDesc.getQuote().get("AsOfDate");
        String inputDate = payloadToMDSRequestConverter.generateBusinessDayQueryParams(payload,
                payloadToMDSRequestConverter.payloadBusinessDayToMDSRequestMap);
        StringBuilder logString = new StringBuilder();
        // Only InstrumentId is written without a leading ", ", so config [SourceId, InstrumentId]
        // yields ", SourceId:s1InstrumentId:i1"; null or empty names are skipped.
        for (String logField : logWarningConfig) {
            if (Strings.isNullOrEmpty(logField)) {
                continue;
            }
            if (logField.equals("InstrumentId")) {
                logString.append(logField).append(":").append(instrumentDesc.getInstrumentId());
            } else if (logField.equals("SourceId")) {
                logString.append(", ").append(logField).append(":").append(instrumentDesc.getSourceID());
            } else if (logField.equals("DateInRequest")) {
                logString.append(", ").append(logField).append(":").append(inputDate);
            } else if (logField.equals("DateInResponse")) {
                logString.append(", ").append(logField).append(":").append(asOfDate);
            } 
        }
        if (!Strings.isNullOrEmpty(asOfDate) && !asOfDate.equals(inputDate)) {
            MonitoringUtils.incrementCounter(MonitoringCounters.OLD_DATA_WARNING_COUNT);
            LOGGER.warn("Processing transaction with Old Market Data for {}", logString);
            return true;
        }
        return false;
    }
}
