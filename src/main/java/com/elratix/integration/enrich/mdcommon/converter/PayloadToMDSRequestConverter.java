/*
 * Builds a market-data query from the fields of a DataEvent payload, sends it to a
 * MarketDataService and caches the answer under the query's content. Configuration arrives through
 * setters. init checks it and ends the process on any error, and initV2 then builds the Guava
 * cache unless skipCache is set, so initV2 must run before any lookup that uses the cache.
 * getInstrumentAndEODPriceFromMDS calls generateQuery, which maps payload fields through
 * payloadToMDSRequestMap and the market, segment, currency and business-day settings, then
 * consults the cache before calling the service. Empty or failed answers become NoResponse and, by
 * default, are cached as Optional.empty so that repeats fail without a remote call.
 */
package com.elratix.integration.enrich.mdcommon.converter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.SecuritiesAndQuoteQuery;
import com.elratix.generated.SecuritiesAndQuoteResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.exception.InvalidRequestParam;
import com.elratix.integration.enrich.exception.MissingPayloadField;
import com.elratix.integration.enrich.exception.NoResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class PayloadToMDSRequestConverter implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger(PayloadToMDSRequestConverter.class);

    /**
     * Keys describe the query's content; a value of Optional.empty marks a query the service
     * answered with nothing. Stays null when skipCache is set or initV2 has not run.
     */
    private LoadingCache<SecuritiesAndQuotesCacheKey, Optional<SecuritiesAndQuoteResponse>> cache;

    private long cacheSize = 1000;
    /**
     * Expiry counts from the time an entry is written, not from its last read.
     */
    private long cacheExpireDurationInMinute = 1440; // 1440= 24 hours == 1 day
    private boolean skipCache = false;

    /**
     * Each row is [payload field, request key, required flag, target flag]; the field name is
     * upper-cased before lookup in the payload, and both flags must be the text "true" or "false"
     * in any case, as init checks.
     */
    private List<List<String>> payloadToMDSRequestMap;
    private String payloadMarketToMDSRequestMap;
    private String payloadSegmentToMDSRequestMap;
    private String payloadCurrencyToMDSRequestMap;
    /**
     * Either a payload field name whose value must already be a yyyyMMdd number, or a list of
     * field name and SimpleDateFormat pattern used to reformat that field's value.
     */
    public Object payloadBusinessDayToMDSRequestMap;

    private MarketDataService mdService;
    /**
     * Copied onto every query built by generateQuery.
     */
    private boolean returnOldData = true;

    public void setReturnOldData(boolean returnOldData) {
        this.returnOldData = returnOldData;
    }

    private boolean logMDSResponse = false;

    /**
     * When true, empty or failed service answers are not cached, so every repeat of that query
     * reaches the service again.
     */
    private boolean doNotCacheEmptyMDSResponse = false;

    private static final Gson gsonPretty = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Cleared by initV2; otherwise changed only through setInitFlag.
     */
    private boolean initFlag = true;

    /**
     * Each failed check logs and calls System.exit(1), so a bad configuration stops the whole JVM
     * instead of throwing. Checks: mapping list present and non-empty, business-day setting
     * present and a String or List, every row with at least four entries and boolean text in the
     * third and fourth, and the service set.
     */
    public void init() {
        if (Objects.isNull(payloadToMDSRequestMap) || payloadToMDSRequestMap.isEmpty()) {
            LOGGER.error("payloadToMDSRequestMap is either not defined or has no elements defined. Stopping service");
            System.exit(1);
        }

        if (Objects.isNull(payloadBusinessDayToMDSRequestMap)) {
            LOGGER.error("payloadBusinessDayToMDSRequestMap is not defined. Stopping service");
            System.exit(1);
        } else {
            if (!(payloadBusinessDayToMDSRequestMap instanceof String) && !(payloadBusinessDayToMDSRequestMap instanceof List)) {
                LOGGER.error("payloadBusinessDayToMDSRequestMap must be either string or list type. Stopping service");
                System.exit(1);
            }
        }

        for (List<String> request : payloadToMDSRequestMap) {
            if (request.isEmpty() || request.size()<4) {
                LOGGER.error("payloadToMDSRequestMap {} element should be minimum 4. Stopping service", request);
                System.exit(1);
            }

            // equalsIgnoreCase lets "TRUE" or "False" pass; generateSecurityQueryParams tests the
            // flags with the same case-insensitive comparison.
            if ((!request.get(2).equalsIgnoreCase("true") && !request.get(2).equalsIgnoreCase("false"))
                || (!request.get(3).equalsIgnoreCase("true") && !request.get(3).equalsIgnoreCase("false"))) {
                LOGGER.error("payloadToMDSRequestMap element: - {}: 3rd & 4th element should be boolean type. Stopping service", request.get(0));
                System.exit(1);
            }
        }

        if (Objects.isNull(mdService)) {
            LOGGER.error("mdService is not defined. Stopping service");
            System.exit(1);
        }

    }

    /**
     * cacheSize and cacheExpireDurationInMinute are read only here, so their setters must be
     * called before this method to take effect.
     */
    public void initV2() {
        if (!skipCache) {
            cache =
                    CacheBuilder.newBuilder()
                            .maximumSize(cacheSize)
                            .expireAfterWrite(cacheExpireDurationInMinute, TimeUnit.MINUTES)
                            .build(loadingMethod());
        }
        initFlag = false;

    }

    /**
     * This class reads the cache only through getIfPresent, which does not invoke the loader; the
     * loader just satisfies the LoadingCache builder.
     */
    private CacheLoader<SecuritiesAndQuotesCacheKey, Optional<SecuritiesAndQuoteResponse>> loadingMethod() {
        return new CacheLoader<SecuritiesAndQuotesCacheKey, Optional<SecuritiesAndQuoteResponse>>() {
            @ParametersAreNonnullByDefault
            @Override
            public Optional<SecuritiesAndQuoteResponse> load(SecuritiesAndQuotesCacheKey key) {
                // callback when entry is missing
                return Optional.empty();
            }
        };
    }

    /**
     * Returns a present Optional or throws: a negative cache hit or an empty service answer throws
     * NoResponse, and a query with no search parameters throws InvalidRequestParam. mdsSkipCache
     * skips the cache read and marks the query for refresh, but the fresh answer is still written
     * back to the cache.
     */
    public Optional<SecuritiesAndQuoteResponse> getInstrumentAndEODPriceFromMDS(DataEvent payload, boolean mdsSkipCache, String market, boolean skipMarket)
            throws InvalidRequestParam, MissingPayloadField, TException, NoResponse {

        Optional<SecuritiesAndQuoteResponse> response = Optional.empty();

        final SecuritiesAndQuoteQuery query = generateQuery(payload, market, skipMarket);

        // At least one of the two search maps must be non-empty; for example, if every configured
        // field is optional and absent from the payload, both maps are empty and the request is
        // rejected.
        if ((!Objects.isNull(query.getXigniteSearchSecurities()) && !query.getXigniteSearchSecurities().isEmpty()) ||
                (!Objects.isNull(query.getSearchSecurities()) && !query.getSearchSecurities().isEmpty())
                ) {
            SecuritiesAndQuotesCacheKey cacheKey = new SecuritiesAndQuotesCacheKey(query.getInstrumentId()
                    , query.searchSecurities
                    , query.xigniteSearchSecurities
                    , query.market
                    , query.segment
                    , query.currencyCode
                    , query.marketBusinessDay
                    , query.idcSourceID);

            if (!skipCache && !mdsSkipCache) {
                // getIfPresent returns null on a miss, which is why response is tested for null
                // below; a returned Optional.empty is a cached negative answer.
                response = cache.getIfPresent(cacheKey);
            } else {
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug("skipping cache");
                }
            }
            if (mdsSkipCache){
                query.setCacheRefresh(true);
            }

            // With skipCache or mdsSkipCache, response is still the initial Optional.empty, and
            // those same flags send control to the service call in the else branch.
            if (!Objects.isNull(response) && !skipCache && !mdsSkipCache) {
                if (!response.isPresent()) {
                    LOGGER.error("empty MDS securities found in CACHE for request: {}", query);
                    throw new NoResponse("empty MDS securities found in CACHE for request: " + query);
                }
                LOGGER.debug("returning securities from cache. {} securities for query : {}",
                        ((Objects.isNull(response.get().getInstruments()) || response.get().getInstruments().isEmpty()) ? " 0 " : response.get().getInstruments().size())
                        , query);

                if (logMDSResponse) {
                    LOGGER.debug(gsonPretty.toJson(response.get().instruments));
                }
            } else {
                LOGGER.debug("MDS request: {}", query);
                final SecuritiesAndQuoteResponse securitiesAndQuoteResponse = mdService.getSecuritiesAndQuote(query);
                // Three cases count as no data: a null response, a status other than OK, and a
                // null or empty instrument list.
                if (Objects.isNull(securitiesAndQuoteResponse) ||
                        !securitiesAndQuoteResponse.getStatus().equals(MDResponseStatus.OK) ||
                        (Objects.isNull(securitiesAndQuoteResponse.getInstruments()) ||
                                securitiesAndQuoteResponse.getInstruments().isEmpty())) {
                    // Negative caching: later calls with an equal key throw NoResponse from the
                    // cache branch until the entry expires, without calling the service.
                    if (!skipCache && !doNotCacheEmptyMDSResponse) {
                        cache.put(cacheKey, Optional.empty());
                    }
                    LOGGER.error("no MDS securities found for request: {}", query);
                    throw new NoResponse("no MDS securities found for request: " + query);
                }
                // Overwrites any earlier entry, including a cached empty answer, so a call with
                // mdsSkipCache refreshes the cache for later callers.
                if (!skipCache) {
                    cache.put(cacheKey, Optional.of(securitiesAndQuoteResponse));
                }
                LOGGER.debug("returning securities from mds. {} securities for query {}.", securitiesAndQuoteResponse.getInstruments().size(), query);
                if (logMDSResponse) {
                    LOGGER.debug(gsonPretty.toJson(securitiesAndQuoteResponse.instruments));
                }
                response = Optional.of(securitiesAndQuoteResponse);
            }
        } else {
            LOGGER.error("The MDS request is not good. Redefine payloadToMDSRequestMap property {}", query);
            throw new InvalidRequestParam("The MDS request is not good. Redefine payloadToMDSRequestMap property");
        }
        return response;
    }

    /**
     * Works only after initV2 has built the cache.
     */
    public void removeFromCacheByKey(SecuritiesAndQuotesCacheKey cacheKey) {
        cache.invalidate(cacheKey);
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("Entry removed from cache for key : {}",cacheKey);
        }
    }

    /**
     * Settings left null leave the matching query field unset. A required or configured payload
     * field that is absent throws MissingPayloadField.
     */
    public SecuritiesAndQuoteQuery generateQuery(DataEvent payload, String market, boolean skipMarket) throws InvalidRequestParam, MissingPayloadField {

        final SecuritiesAndQuoteQuery query = new SecuritiesAndQuoteQuery();

        if (!Objects.isNull(payloadToMDSRequestMap) && !payloadToMDSRequestMap.isEmpty()) {
            query.setSearchSecurities(generateSecurityQueryParams(payload, payloadToMDSRequestMap, false));
            query.setXigniteSearchSecurities(generateSecurityQueryParams(payload, payloadToMDSRequestMap, true));
        }

        // With a market field configured and no market passed in, the payload value is used, and
        // an empty string is ignored. Otherwise the passed market is used. skipMarket leaves the
        // market unset in both branches.
        if (!Objects.isNull(payloadMarketToMDSRequestMap) && !skipMarket && Objects.isNull(market)) {
            market = generateOtherQueryParams(payload, payloadMarketToMDSRequestMap);
            if (!Objects.isNull(market) && !market.isEmpty()) {
                query.setMarket(market);
            }
        } else {
            if (!skipMarket && !Objects.isNull(market)) {
                query.setMarket(market);
            }
        }

        if (!Objects.isNull(payloadSegmentToMDSRequestMap)) {
            final String segment = generateOtherQueryParams(payload, payloadSegmentToMDSRequestMap);
            if (!Objects.isNull(segment)) {
                query.setSegment(segment);
            }
        }

        if (!Objects.isNull(payloadCurrencyToMDSRequestMap)) {
            final String currency = generateOtherQueryParams(payload, payloadCurrencyToMDSRequestMap);
            if (!Objects.isNull(currency)) {
                query.setCurrencyCode(currency);
            }
        }

        // The value must parse as an int, for example eight digits in yyyyMMdd form; any
        // non-numeric text throws InvalidRequestParam.
        if (!Objects.isNull(payloadBusinessDayToMDSRequestMap)) {
            final String businessDay = generateBusinessDayQueryParams(payload, payloadBusinessDayToMDSRequestMap);
            if (!Objects.isNull(businessDay)) {
                try {
                    query.setMarketBusinessDay(Integer.parseInt(businessDay));
                } catch (Exception e) {
                    // conversion to integer failed
                    throw new InvalidRequestParam("conversion of field payloadBusinessDayToMDSRequestMap to yyyyMMdd is failed");
                }
            }
        }
        query.setReturnOldData(returnOldData);

        return query;
    }

    /**
     * Called twice per query, once for each target map. A row whose fourth flag is "true" goes
     * only into the xignite map, and one with "false" goes only into the search map. For example,
     * row [isin, ISIN, true, false] with payload key ISIN puts ISIN into the search map only. A
     * required field that is absent throws on either pass, and a later row with the same request
     * key overwrites an earlier one.
     */
    private Map<String, String> generateSecurityQueryParams(DataEvent payload, List<List<String>> xmdsQueryParams, boolean isRequestToXignite) throws MissingPayloadField {
        Map<String, String> search = new HashMap<>();
        for (List<String> request : xmdsQueryParams) {
            if (request.get(2).equalsIgnoreCase("true")) {
                if (payload.getData().containsKey(request.get(0).toUpperCase())) {
                    // is found
                } else {
                    throw new MissingPayloadField("Payload field " + request.get(0).toUpperCase() + " is missing");
                }
            }

            if (payload.getData().containsKey(request.get(0).toUpperCase())) {
                final String xigniteKey = request.get(1);
                final String xigniteValue = payload.getData().get(request.get(0).toUpperCase()).toString();
                if (request.get(3).equalsIgnoreCase("true")) {
                    if (isRequestToXignite) {
                        search.put(xigniteKey, xigniteValue);
                    }
                } else {
                    if (request.get(3).equalsIgnoreCase("false")) {
                        if (!isRequestToXignite) {
                            search.put(xigniteKey, xigniteValue);
                        }
                    }
                }
            }
        }


        return search;
    }

    /**
     * Looks up one payload field by its upper-cased name, so configuring a market, segment or
     * currency field makes that field mandatory in every payload.
     */
    private String generateOtherQueryParams(DataEvent payload, String queryParam) throws MissingPayloadField {
        if (payload.getData().containsKey(queryParam.toUpperCase())) {
            // is found
        } else {
            throw new MissingPayloadField("Payload field " + queryParam.toUpperCase() + " is missing");
        }

        return payload.getData().get(queryParam.toUpperCase()).toString();
    }


    /**
     * The String form returns the raw field value. The List form parses the value with the given
     * pattern and reformats it as yyyyMMdd. Any other type returns null, and generateQuery then
     * leaves the business day unset.
     */
    public String generateBusinessDayQueryParams(DataEvent payload, Object queryParam) throws MissingPayloadField, InvalidRequestParam {

        if (queryParam instanceof String) {
            if (payload.getData().containsKey(queryParam.toString().toUpperCase())) {
                // is found
            } else {
                throw new MissingPayloadField("Payload field " + queryParam.toString().toUpperCase() + " is missing");
            }

            return payload.getData().get(queryParam.toString().toUpperCase()).toString();
        } else {
            if (queryParam instanceof List) {
                // Element 0 is the payload field name and element 1 is the input date pattern.
                final List<String> params = (List<String>) queryParam;

                if (payload.getData().containsKey(params.get(0).toUpperCase())) {
                    // is found
                } else {
                    throw new MissingPayloadField("Payload field " + params.get(0).toUpperCase() + " is missing");
                }

                SimpleDateFormat inputFormat = null;
                Date date = null;
                try {
                    inputFormat = new SimpleDateFormat(params.get(1));
                    // Parsing in UTC, the same zone as targetFormat, keeps the calendar day
                    // unchanged when the value is reformatted.
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                } catch (IllegalArgumentException e) {
                    throw new InvalidRequestParam("Given pattern: "+ params.get(1) + " is invalid");
                }
                try {
                    date = inputFormat.parse(payload.getData().get(params.get(0).toUpperCase()).toString());
                } catch (ParseException e) {
                    throw new InvalidRequestParam("Unable to parse date " + payload.getData().get(params.get(0).toUpperCase()).toString() + " to yyyyMMdd format");
                }
                // SimpleDateFormat keeps mutable parse state, so the shared static instance is
                // locked while it formats; each inputFormat is created per call and is not shared.
                synchronized (targetFormat) {
                    return targetFormat.format(date);
                }
            } else {
                return null;
            }
        }
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCacheExpireDurationInMinute(long cacheExpireDurationInMinute) {
        this.cacheExpireDurationInMinute = cacheExpireDurationInMinute;
    }

    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }

    public void setPayloadToMDSRequestMap(List<List<String>> payloadToMDSRequestMap) {
        this.payloadToMDSRequestMap = payloadToMDSRequestMap;
    }

    public void setPayloadMarketToMDSRequestMap(String payloadMarketToMDSRequestMap) {
        this.payloadMarketToMDSRequestMap = payloadMarketToMDSRequestMap;
    }

    public void setPayloadSegmentToMDSRequestMap(String payloadSegmentToMDSRequestMap) {
        this.payloadSegmentToMDSRequestMap = payloadSegmentToMDSRequestMap;
    }

    public void setPayloadCurrencyToMDSRequestMap(String payloadCurrencyToMDSRequestMap) {
        this.payloadCurrencyToMDSRequestMap = payloadCurrencyToMDSRequestMap;
    }

    public void setPayloadBusinessDayToMDSRequestMap(Object payloadBusinessDayToMDSRequestMap) {
        this.payloadBusinessDayToMDSRequestMap = payloadBusinessDayToMDSRequestMap;
    }

    public void setMdService(MarketDataService mdService) {
        this.mdService = mdService;
    }

    public boolean isSkipCache() {
        return this.skipCache;
    }

    public void setLogMDSResponse(boolean logMDSResponse) {
        this.logMDSResponse = logMDSResponse;
    }

    public void setDoNotCacheEmptyMDSResponse(boolean doNotCacheEmptyMDSResponse) {
        this.doNotCacheEmptyMDSResponse = doNotCacheEmptyMDSResponse;
    }

    public boolean isInitFlag() {
        return initFlag;
    }

    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }


    /**
     * Shared formatter set to UTC by its instance initializer. Any other user of this public field
     * must lock on it in the same way.
     */
    public static final SimpleDateFormat targetFormat = new SimpleDateFormat("yyyyMMdd") {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    };
}
