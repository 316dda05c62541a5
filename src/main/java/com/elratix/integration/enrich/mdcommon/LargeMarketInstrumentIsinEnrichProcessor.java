/*
 * Enriches a data event in place with one reference-data listing found by ISIN, business day,
 * currency and either a single market or a configured market group. processEvent validates the
 * event fields, builds an InstrumentKey and reads candidate listings through a Guava LoadingCache
 * whose loader calls the listing reference service. If the result is empty or has no listing in
 * the wanted currency, directly or through configured alternates, a second pass can invalidate the
 * entry and reload it with a cache refresh requested. The remaining candidates go to
 * selectInstrumentRecord, which ranks them by ADV benchmark data according to advPriority, and
 * setPayload writes the choice back. initV2 must run before any lookup; processEvent calls it
 * while initFlag is true, and the callXignite and isXmdsCacheResp fields are shared between
 * processEvent and the cache loader.
 */
package com.elratix.integration.enrich.mdcommon;

import client.smart.SmartBenchmarkServiceTClient;
import client.smart.SmartListingRefServiceTClient;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.nice.cts.mdservices.centralmdservice.InstrumentRecord;
import com.elratix.generated.ListingDesc;
import com.elratix.generated.ListingRefResponse;
import com.elratix.generated.PostOpenData;
import com.elratix.generated.SecurityType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.JmxEventReceivers;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * LargeMarketInstrumentIsinEnrichProcessor will attempt to look up an instrument by ISIN from the centralMDS reference
 * data system. Where several listings match, it chooses one according to the configured ADV priority.
 */
public class LargeMarketInstrumentIsinEnrichProcessor extends LegacyInstrumentEnrichProcessor implements JmxEventReceivers, Serializable{
    private static final Logger LOGGER = LogManager.getLogger(LargeMarketInstrumentIsinEnrichProcessor.class);
    /**
     * Guards every call to listingRefClient and the update of isXmdsCacheResp in
     * loadFromCentralMDS; it is created in initV2, so it stays null until the first
     * initialisation.
     */
    private Object listingRefClientLock;
    private SmartListingRefServiceTClient listingRefClient;
    private SmartBenchmarkServiceTClient benchmarkClient;
    /**
     * While true, the next processEvent runs initV2 first; initV2 clears it only after all its
     * checks pass, so a failed initialisation is tried again on the next event.
     */
    private boolean initFlag = true;
    /**
     * Passed to the inherited getBusinessDay; processEvent fails the event whenever that returns
     * null.
     */
    private boolean requireBusinessDay;
    /**
     * cacheSize and cacheExpiryTimeInHrs are read only when initV2 builds the cache, so changes
     * take effect at the next initialisation.
     */
    private int cacheSize = 1000;
    private int cacheExpiryTimeInHrs = 24;
    /**
     * JMX message that clears the instrument cache, and also the ADV cache while
     * advCacheClearCommandString is null.
     */
    private String cacheClearCommandString = "cacheClear";
    /**
     * When true, no ADV rule in selectInstrumentRecord can choose a candidate without a positive
     * previous-day traded volume, though the fallback to the first candidate can still return one.
     */
    private boolean ignoreIfPrevDayTradVolIsZero = false;
    /**
     * Maps a requested currency to a flat list of pairs, each an alternate currency followed by
     * its price factor, e.g. GBX to [GBP, 0.01]; read by tryAlternativeCurrency and
     * getAltCurrencyFactor.
     */
    private Map<String,List<String>> currencyAlternates = Collections.emptyMap();
    /**
     * Optional separate JMX command for the ADV cache; while it is null, message.equals in
     * handleJmxEvent never matches it, and cacheClearCommandString clears the ADV cache instead.
     */
    private String advCacheClearCommandString = null;

    //Set to FIRST_MATCH by default
    private String advPriority = "FIRST_MATCH";

    /**
     * Created by initV2 only when advPriority is not NONE, so it stays null in NONE mode;
     * selectInstrumentRecord returns before touching it in that mode.
     */
    private AdvHelper advHelper;
    /**
     * Holds the candidate listings per lookup key as returned by loadFromCentralMDS; a NODATA
     * response yields an empty list, which is cached like any other result.
     */
    private LoadingCache<InstrumentKey, List<InstrumentRecord>> instrumentRecordCache;

    // this variable is used to decide if we call xignite or not for gettingInstruments
    private boolean callXignite = false;
    /**
     * Set by the cache loader from the latest listing response, so it reflects only the most
     * recent real load; a cache hit leaves the value from an earlier load, possibly for another
     * key. processEvent reads it to decide whether a refresh pass is worth arming.
     */
    private boolean isXmdsCacheResp= true;

    /*Below Set Object will maintain Instrument Keys which already been tried to fetch from Xignite, so to avoid multiple request with same Instrument Key.
    */
    private Set<InstrumentKey> instrumentsWithXigniteCall = new HashSet<>();

    /**
     * Properties arrive through the setters; nothing is usable until initV2 has run.
     */
    public LargeMarketInstrumentIsinEnrichProcessor() {
    }

    /**
     * Builds the instrument cache, checks that both service clients were injected, creates the
     * AdvHelper and the lock, then clears initFlag. The cache is built before the client checks,
     * so even a failing call replaces any existing cache.
     */
    public void initV2()
    {
        // Entries are evicted beyond cacheSize and expire cacheExpiryTimeInHrs after loading; each
        // call to initV2 discards every cached listing.
        instrumentRecordCache =
                CacheBuilder.newBuilder()
                        .maximumSize(cacheSize)
                        .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                        .build(
                                new CacheLoader<InstrumentKey, List<InstrumentRecord>>() {
                                    @Override
                                    public List<InstrumentRecord> load(InstrumentKey key) throws Exception {
                                        // The loader reads the shared callXignite field at load
                                        // time instead of taking it from the key, so processEvent
                                        // must set that field before the get that triggers the
                                        // load.
                                        List<InstrumentRecord> irs = loadFromCentralMDS(key,callXignite);

                                        LOGGER.debug("Found listings: " + irs.toString());
                                        return irs;
                                    }
                                });

        if (listingRefClient == null) {
            LOGGER.error(" this bean required listing reference service to be setup. Client adapter will exit. Please correct the spring config and restart");
            throw new IllegalStateException();
        }

        if (benchmarkClient == null) {
            LOGGER.error(" this bean requires a benchmark service to be setup. Client adapter will exit. Please correct the spring config and restart");
            throw new IllegalStateException();
        }

        // NONE never consults ADV data, so no helper is created for it.
        if (!advPriority.equals("NONE")) {
            advHelper = new AdvHelper();
            advHelper.setBenchMarkClient(benchmarkClient);
        }

        listingRefClientLock = new Object();
        initFlag = false;
    }

    /**
     * Does nothing; initialisation happens in initV2, run lazily from processEvent.
     */
    @Override
    public void init() {

    }

    /**
     * Setting true forces initV2 on the next event, which rebuilds the cache and the AdvHelper.
     */
    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    /**
     * Queries the listing reference service by ISIN and business day and turns the response status
     * into a result: NODATA gives an empty list, OK gives the mapped listings, and any other
     * status, or a null status, throws ExecutionException. The cache keeps no failed loads, so the
     * next get for that key calls the service again.
     */
    private List<InstrumentRecord> loadFromCentralMDS(InstrumentKey key,Boolean callXignite) throws Exception
    {
        ListingDesc listingDesc = new ListingDesc();
        listingDesc.setSearchSecurityID(key.getIsin());
        listingDesc.setSearchSecurityType(SecurityType.ISIN);
        listingDesc.setMarketBusinessDay(key.getBusinessDay());
        // True asks the service to bypass its own cache; the value comes from processEvent through
        // callXignite.
        listingDesc.setCacheRefresh(callXignite);

        // With a group, no market is sent, so listings on all markets come back and are narrowed
        // to the group below.
        if (key.getMarketGroup() == null) {
            listingDesc.setMarket(key.getMarket());
        }

        ListingRefResponse listingRefResponse;

        // Serialises service calls across threads and ties the stored isXmdsCacheResp to the
        // response just received.
        synchronized (listingRefClientLock) {
            LOGGER.debug("Loading instrument from MDS for key: " + listingDesc);

            listingRefResponse = callListingRefClientExpandListingDesc(listingDesc,key);
            isXmdsCacheResp = listingRefResponse.isIsCacheResponse();
        }

        if (listingRefResponse != null && listingRefResponse.getStatus() != null) {
            switch (listingRefResponse.getStatus()) {
                // Returned normally rather than thrown, so the empty list is cached; processEvent
                // treats it as a miss and may arm a refresh pass.
                case NODATA:
                    List<InstrumentRecord> noDataList = new ArrayList<>();
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
                    return noDataList;
                case REJECT:
                    LOGGER.warn("MDS returned status: " + listingRefResponse.getStatus());
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
                    throw new ExecutionException(new IllegalStateException("MDS returned REJECT response"));
                case TRY_LATER:
                    LOGGER.warn("MDS returned status: " + listingRefResponse.getStatus());
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
                    throw new ExecutionException(new IllegalStateException("MDS returned TRY_LATER response"));
                case OK:
                    List<ListingDesc> listingDescs = listingRefResponse.getListingDescs();
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_SUCCESS_COUNT);

                    LOGGER.info(String.format("MDS returned %d results.",listingRefResponse.listingDescs == null ? 0 : listingRefResponse.listingDescs.size()));

                    // An OK status without listings is raised as an error instead of being treated
                    // like NODATA, so nothing is cached for it.
                    if (listingRefResponse.listingDescs == null || listingRefResponse.listingDescs.isEmpty()) {
                        LOGGER.error("MDS returned OK response and no results for query: " + listingDesc);
                        throw new ExecutionException(new IllegalStateException("MDS returned OK response and no results"));
                    }

                    List<InstrumentRecord> instrumentRecords = new ArrayList<>();
                    // processEvent has already checked that the group exists and is non-empty, so
                    // markets is non-null whenever a group is set.
                    List<String> markets = key.getMarketGroup() == null ? null : marketsByGroup.get(key.getMarketGroup());
                    for (ListingDesc listing : listingDescs) {
                        // Drops listings whose market is not in the group.
                        if(key.getMarketGroup() != null && !markets.contains(listing.getMarket())) continue;
                        instrumentRecords.add(InstrumentRecord.fromThriftListingDesc(listing));
                    }

                    // Orders listings by the position of their MIC in the group's market list, so
                    // earlier markets take priority; List.sort is stable, so listings on the same
                    // market keep the service's order. For group [A, B] and results on B then A,
                    // the A listing comes first.
                    if(key.getMarketGroup() != null) {
                        //re-order results based on market priority if group is defined
                        instrumentRecords.sort(Comparator.comparingInt(o -> markets.indexOf(o.mic)));
                    }

                    return instrumentRecords;
                default:
                    LOGGER.warn("MDS returned unexpected status: " + listingRefResponse.getStatus());
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
                    throw new ExecutionException(new IllegalStateException("MDS returned unexpected status"));
            }
        } else {
            LOGGER.error("MDS returned null status!");
            throw new ExecutionException(new IllegalStateException("MDS returned NULL response"));
        }
    }

    /**
     * The single place where the remote expandListingDesc call is made; loadFromCentralMDS calls
     * it while holding listingRefClientLock. A TException thrown here leaves the loader, and the
     * cache's get wraps it in ExecutionException.
     */
    public ListingRefResponse callListingRefClientExpandListingDesc(ListingDesc listingDesc,InstrumentKey key) throws TException
    {
         return listingRefClient.expandListingDesc(listingDesc);
    }
    /**
     * Returns false when enrichment failed, after the payload has already gone to the failure
     * logger; otherwise returns the listener's result when a listener is set, and true when none
     * is.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {

        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            if (listener != null) {
                return listener.process(res.get());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Validates and extracts the lookup fields, reads candidates with at most two cache reads,
     * filters them by currency, selects one and enriches the payload in place. Every failure goes
     * through fail and returns empty; success returns the same payload object.
     */
    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        LOGGER.info("LargeMarketInstrumentIsinEnrichProcessor is called...!");

        if (initFlag) {
            initV2();
        }

        // A raw ISIN field wins over SECURITYID; otherwise SECURITYIDTYPE must equal the String 4
        // or ISIN, compared with equals, so a non-String value such as an Integer does not match.
        Object isinO = payload.getDataField("ISIN");
        String isin;
        if(isinO!=null)
        {
            isin = isinO.toString();
        }
        else {
            Object sid = payload.getDataField("SECURITYIDTYPE");
            if (!"4".equals(sid) && !"ISIN".equals(sid)) {
                fail(payload, "SECURITYIDTYPE is not ISIN, and no raw ISIN field was provided, so cannot lookup instrumentid");
                return Optional.empty();
            }

            Object si = payload.getDataField("SECURITYID");
            if (si == null) {
                fail(payload, "SECURITYIDTYPE indicates ISIN, but SECURITYID is missing, and no raw ISIN field was provided, so cannot lookup instrumentid");
                return Optional.empty();
            }
            isin = si.toString();
        }

        // Cast to String, so CURRENCY must be stored as a String.
        String currency = (String) payload.getDataField("CURRENCY");
        if (currency == null) {
            fail(payload, "CURRENCY is not set, and is required to do an instrumentid lookup");
            return Optional.empty();
        }

        Integer businessDay = getBusinessDay(payload, requireBusinessDay);
        if (businessDay == null) {
            fail(payload, "MARKETBUSINESSDAY is not set and requireBusinessDay is true, so cannot determine correct instrument id");
            return Optional.empty();
        }

        // Optional; only carried in the lookup key.
        String umic = (String) payload.getDataField("UMIC");

        //the assumption is a market OR a group is clearly identified for the look up to be useful
        String group = (String) payload.getDataField("EXCHANGEGROUP");
        String market = (String) payload.getDataField("EXCHANGEID");
        // A group takes precedence over EXCHANGEID; the market still goes into the key, but
        // loadFromCentralMDS ignores it when a group is present.
        if (group != null) {
            if (marketsByGroup == null) {
                fail(payload, "No Markets by Group mapping defined");
                return Optional.empty();
            }

            List<String> markets = marketsByGroup.get(group);

            if (markets == null) {
                fail(payload, "Cannot find market group: " + group);
                return Optional.empty();
            }

            if (markets.isEmpty()) {
                fail(payload, "Market group: " + group + " is empty");
                return Optional.empty();
            }

            LOGGER.info(String.format("Enriching data event using businessDay: %s ISIN: %s market group: %s currency: %s", businessDay, isin, group, currency));
        } else {
            if (market == null) {
                fail(payload, "EXCHANGEID and EXCHANGEGROUP are not set, cannot determine instrument");
                return Optional.empty();
            }
            LOGGER.info(String.format("Enriching data event using businessDay: %s ISIN: %s market: %s currency: %s", businessDay, isin, market, currency));
        }

        // The fifth argument, filled with an instrument ID in selectInstrumentRecord, is null for
        // this lookup.
        InstrumentKey instrumentKey = new InstrumentKey(businessDay, isin, market, umic, null, group);
        List<InstrumentRecord> instrumentRecords = new LinkedList<>();
        // Allows two passes: a normal cache read, then at most one more. A success decrements the
        // counter again, which ends the loop after either pass.
        int numberOfRetry =2;
        // Reset for each event so the first pass never forces a refresh.
        callXignite =false;

        while (numberOfRetry >=1) {
            try {
                // Invalidating first makes the following get run the loader, which now sends a
                // cache-refresh request. The key is recorded, and nothing in this class removes
                // entries, so each key is forced this way at most once for the lifetime of the
                // processor.
                if(callXignite == true)
                {
                    LOGGER.info("Fetching details from Xignite bypassing MDS cache with Instrument Key : "+instrumentKey.toString());
                    getInstrumentRecordCache().invalidate(instrumentKey);
                    instrumentsWithXigniteCall.add(instrumentKey);
                }
                numberOfRetry--;
                // Appends rather than replaces, so records read on the first pass are still in the
                // list on the second pass.
                instrumentRecords.addAll(getInstrumentRecordCache().get(instrumentKey));
            } catch (ExecutionException e) {
                fail(payload, "Failed to find instrument using key: " + instrumentKey);
                return Optional.empty();
            }

            // An empty list arms a forced refresh only if this key has not had one and the last
            // load came from the service's cache; otherwise the second pass re-reads the same
            // cached entry. Example: first pass empty, counter 1, refresh armed; the second pass
            // reloads, counter 0, and a second empty result fails the event.
            if (instrumentRecords.isEmpty()) {
                //Failing Case, call xignite
                if(!instrumentsWithXigniteCall.contains(instrumentKey) &&  isXmdsCacheResp == true)
                {
                    callXignite = true;
                }

                if (numberOfRetry == 0) {
                    fail(payload, "Failed to find instrument using key: " + instrumentKey);
                    return Optional.empty();
                }
                continue;
            }

            // Find instruments that match the currency
            List<InstrumentRecord> currencyMatchingInstruments = instrumentRecords.stream().filter(e -> e.currency.equals(currency)).collect(Collectors.toList());
            LOGGER.debug("Listings matching currency: " + currencyMatchingInstruments);

            // Check if we have any instruments with an alt currency
            if (currencyMatchingInstruments.isEmpty() && currencyAlternates.get(currency) != null && !currencyAlternates.get(currency).isEmpty()) {
                // Alternates are tried only when no listing has the exact currency and a non-empty
                // alternate list is configured; listings in several alternate currencies can all
                // be collected.
                currencyMatchingInstruments.addAll(tryAlternativeCurrency(instrumentRecords, currencyAlternates.get(currency)));
                LOGGER.debug("Listings matching alternative currency: " + currencyMatchingInstruments);
            }

            // Same rule as for an empty result: a mismatch on the first pass can arm a refresh,
            // and on the last pass the event fails.
            if (currencyMatchingInstruments.isEmpty()) {
                //Failing Case, call xignite
                if(!instrumentsWithXigniteCall.contains(instrumentKey) && isXmdsCacheResp == true)
                {
                    callXignite = true;
                }

                if (numberOfRetry == 0) {
                    fail(payload, String.format("No instrument is matching currency: %s or alternative currencies: %s", currency, currencyAlternates.get(currency) == null ? Collections.emptyList() : currencyAlternates.get(currency)));
                    return Optional.empty();
                }
                continue;
            }

            // Every candidate here is in the requested currency or a configured alternate, which
            // setPayload relies on when it looks up a price factor.
            CombinedSelectedRecord selectedRecord = selectInstrumentRecord(instrumentKey, currencyMatchingInstruments);

            LOGGER.debug("Selected instrument for enrichment: " + selectedRecord);

            setPayload(payload, selectedRecord, currency);
            LOGGER.info("Enriched data event with instrument id: " + selectedRecord.instrumentRecord.instrumentID);

            // Drives the counter to zero or below so the loop exits after a successful enrichment.
            numberOfRetry--;
        }
        return Optional.of(payload);

    }

    /**
     * Walks the alternate list as (currency, factor) pairs and collects every candidate in each
     * currency whose factor is a plain decimal such as 0.01 or 100. A factor like 1e2, -1 or .5
     * skips its pair with a warning, and so does a trailing unpaired currency. Example: [GBP,
     * 0.01, EUR, x] collects GBP listings and skips EUR.
     */
    private List<InstrumentRecord> tryAlternativeCurrency(List<InstrumentRecord> instruments, List<String> alternativeCurrencies) {
        List<InstrumentRecord> alternativeCurrencyInstruments = new LinkedList<>();
        for (int i = 0; i < alternativeCurrencies.size(); i += 2) {
            //Look-up alternative currency factor
            if (i + 1 < alternativeCurrencies.size()) {
                if (alternativeCurrencies.get(i + 1).matches("[0-9]+(\\.[0-9]+)?")) {
                    String alternativeCurrency = alternativeCurrencies.get(i);
                    LOGGER.debug(String.format("Attempting to find an instrument with alternate currency: %s", alternativeCurrency));
                    alternativeCurrencyInstruments.addAll(instruments.stream().filter(e -> e.currency.equals(alternativeCurrency)).collect(Collectors.toList()));
                    // Tested on the accumulated list, so once one alternate has matched, later
                    // misses are not logged.
                    if (alternativeCurrencyInstruments.isEmpty()) {
                        LOGGER.debug(String.format("Failed to find an instrument with alternate currency: %s", alternativeCurrency));
                    }

                } else {
                    LOGGER.warn("Currency factor '" + alternativeCurrencies.get(i + 1) + "' for '" + alternativeCurrencies.get(i) + "' is not a number. Skipping alternate currency.");
                }

            } else {
                LOGGER.warn("No currency factor specified for '" + alternativeCurrencies.get(i) + "'. Skipping alternate currency");
            }
        }
        return alternativeCurrencyInstruments;
    }

    /**
     * below method will attempt to find the instrumentId that has best ADV, OR if "FIRST_MATCH" is set, will return the first instrument
     * on which post open data is obtained successfully, or if none of the instruments is returning ADV data, return the first instrument
     * in the list. OR if "NONE" then return an empty PostOpenData and first instrument record from the list
     *
     * @param candidateInstrumentRecords the instruments to choose from
     * @return {@link CombinedSelectedRecord}
     */
    private CombinedSelectedRecord selectInstrumentRecord(InstrumentKey instrumentKey,
                                                          List<InstrumentRecord> candidateInstrumentRecords) {

        // Marks that the current candidate became the best one in this iteration; it is reset
        // after every candidate.
        boolean updateSelectedIR = false;
        // Starts at 0 for MAX_MATCH, so a candidate needs adv30 above 0 to be chosen, and at
        // Integer.MAX_VALUE for the MIN modes so the first usable value wins; other modes ignore
        // it.
        int currentBestADV = 0;
        PostOpenData firstBenchmarkData = null;
        CombinedSelectedRecord currentSelectedRecord = null;
        if (getAdvPriority().equals("MIN_MATCH") || getAdvPriority().equals("MIN_MATCH_NON_ZERO")) {
            currentBestADV = Integer.MAX_VALUE;
        }

        for (InstrumentRecord instrumentRecord : candidateInstrumentRecords) {
            // Checked before any ADV call because advHelper is not created in NONE mode.
            if (getAdvPriority().equals("NONE")) {
                return new CombinedSelectedRecord(instrumentRecord, new PostOpenData());
            }
            PostOpenData benchmarkData = null;
            try {
                // Reassigns the parameter, so later log lines, including the fallback warning,
                // show the last candidate's key rather than the lookup key. The group is dropped,
                // and the key names this exact listing by ISIN, MIC, UMIC and instrument ID.
                instrumentKey = new InstrumentKey(instrumentKey.getBusinessDay(),
                        instrumentRecord.isin,
                        instrumentRecord.mic,
                        instrumentRecord.umic,
                        instrumentRecord.instrumentID, null);
                benchmarkData = getAdvHelper().getADV(instrumentKey);
                // Candidates without benchmark data, or whose lookup fails, are skipped and can
                // only be returned through the fallback.
                if (benchmarkData == null) {
                    LOGGER.warn("Received null value for benchmark data for instrument key: " + instrumentKey);
                    continue;
                }
                // Compares by identity with the list's first element, so only the first
                // candidate's data is kept for the fallback.
                if (firstBenchmarkData == null && instrumentRecord == candidateInstrumentRecords.iterator().next()) {
                    firstBenchmarkData = benchmarkData;
                }
            } catch (ExecutionException e) {
                LOGGER.warn("Failed to get benchmark data for instrument key: " + instrumentKey);
                continue;
            }

            // Without the volume filter, the first candidate with any benchmark data wins. With
            // it, candidates lacking volume are passed over, and if none qualifies the method
            // falls back to the first candidate, since FIRST_MATCH never sets updateSelectedIR.
            if (getAdvPriority().equals("FIRST_MATCH")) {
                if (!ignoreIfPrevDayTradVolIsZero) {
                    return new CombinedSelectedRecord(instrumentRecord, benchmarkData);
                } else if (isPrevDayVolSet(benchmarkData)) {
                    return new CombinedSelectedRecord(instrumentRecord, benchmarkData);
                }
            }

            // Strict comparisons keep the earliest candidate on ties: for MAX_MATCH with adv30
            // values 500, 800, 800, the second candidate is selected. The value is cast to int
            // before it is stored as the running best.
            if (getAdvPriority().equals("MAX_MATCH")) {
                if (benchmarkData.getAdv30() > currentBestADV) {
                    if (ignoreIfPrevDayTradVolIsZero) {
                        if (isPrevDayVolSet(benchmarkData)) {
                            currentBestADV = (int) benchmarkData.getAdv30();
                            updateSelectedIR = true;
                        }
                    } else {
                        currentBestADV = (int) benchmarkData.getAdv30();
                        updateSelectedIR = true;
                    }
                }
            } else if (getAdvPriority().equals("MIN_MATCH")) {
                // MIN_MATCH accepts a zero ADV, so a candidate with adv30 of 0 can beat every
                // positive value.
                if (benchmarkData.getAdv30() < currentBestADV) {
                    if (ignoreIfPrevDayTradVolIsZero) {
                        if (isPrevDayVolSet(benchmarkData)) {
                            currentBestADV = (int) benchmarkData.getAdv30();
                            updateSelectedIR = true;
                        }
                    } else {
                        currentBestADV = (int) benchmarkData.getAdv30();
                        updateSelectedIR = true;
                    }
                }
            } else if (getAdvPriority().equals("MIN_MATCH_NON_ZERO") && benchmarkData.getAdv30() > 0) {
                // The guard on this branch excludes adv30 of 0 or less, so the values 0, 300, 200
                // select the third candidate.
                if (benchmarkData.getAdv30() < currentBestADV) {
                    if (ignoreIfPrevDayTradVolIsZero) {
                        if (isPrevDayVolSet(benchmarkData)) {
                            currentBestADV = (int) benchmarkData.getAdv30();
                            updateSelectedIR = true;
                        }
                    } else {
                        currentBestADV = (int) benchmarkData.getAdv30();
                        updateSelectedIR = true;
                    }
                }
            } else if (getAdvPriority().equals("FIRST_NON_ZERO") && benchmarkData.getAdv30() > 0) {
                //Just return the first instrument with ADV information if we get one
                if (!ignoreIfPrevDayTradVolIsZero) {
                    // FIRST_NON_ZERO returns the first candidate with positive adv30, and with
                    // positive previous-day volume when that filter is on; if none qualifies, the
                    // fallback applies.
                    return new CombinedSelectedRecord(instrumentRecord, benchmarkData);
                } else if (isPrevDayVolSet(benchmarkData)) {
                    return new CombinedSelectedRecord(instrumentRecord, benchmarkData);
                }
            }

            // Records the candidate only if it improved the running best in this iteration.
            if (updateSelectedIR)
                currentSelectedRecord = new CombinedSelectedRecord(instrumentRecord, benchmarkData);
            updateSelectedIR = false;

        }
        if (currentSelectedRecord == null) {
            LOGGER.warn("Couldn't find an ADV match for instrument key: " + instrumentKey + " Will use first instrument from list");
            // Falls back to the first candidate by list order. It is paired with that candidate's
            // own benchmark data, or null if its lookup returned no data.
            return new CombinedSelectedRecord(candidateInstrumentRecords.iterator().next(), firstBenchmarkData);
        } else {
            return currentSelectedRecord;
        }

    }

    /**
     * Returns the factor paired with altCurrency in the alternates of oldCurrency, or 1 when no
     * complete pair matches. It expects oldCurrency to have an alternates list; setPayload calls
     * it only when the chosen listing's currency differs, which can only come from that list.
     */
    private String getAltCurrencyFactor(String oldCurrency, String altCurrency) {
        List<String> alternateCurrencies = currencyAlternates.get(oldCurrency);
        for (int i = 0; i < alternateCurrencies.size(); i += 2) {
            if (alternateCurrencies.get(i).equals(altCurrency) &&
                    i + 1 < alternateCurrencies.size()) {
                return alternateCurrencies.get(i + 1);
            }
        }
        return "1";
    }

    private void setPayload(DataEvent payload, CombinedSelectedRecord selectedRecord, String currency) {
        //Look-up alternative currency factor
        if (!selectedRecord.instrumentRecord.currency.equals(currency)) {
            // The factor is looked up with the original CURRENCY before the next line overwrites
            // it. PRICE must be present and numeric; it is multiplied by the factor and formatted
            // to two decimals in the default locale. Example: PRICE 1234 in GBX with factor 0.01
            // becomes 12.34 in GBP.
            String altCurrencyFactor = getAltCurrencyFactor((String) payload.getDataField("CURRENCY"), selectedRecord.instrumentRecord.currency);
            payload.setDataField("CURRENCY", selectedRecord.instrumentRecord.currency);
            double newPrice = Double.parseDouble(payload.getDataField("PRICE").toString()) * Double.parseDouble(altCurrencyFactor);
            payload.setDataField("PRICE", String.format("%.2f", newPrice));
        }

        updateInstrumentFields(payload, selectedRecord.instrumentRecord);

        // ADV is written, cast to int, only when it is positive; a NONE or fallback selection may
        // carry empty or null data and then adds nothing.
        if (selectedRecord.benchmarkData != null && selectedRecord.benchmarkData.getAdv30() > 0) {
            payload.setDataField("ADV", (int) selectedRecord.benchmarkData.getAdv30() + "");
        }

        // Overwrites EXCHANGEID with the chosen listing's MIC, which for a group lookup records
        // the market that was picked.
        payload.setDataField("EXCHANGEID", selectedRecord.instrumentRecord.mic);
    }

    /**
     * Joins MIC, ISIN and currency with plus signs.
     */
    @Override
    public String returnMapKey(InstrumentRecord instrumentRecord) {
        return instrumentRecord.mic + "+" + instrumentRecord.isin + "+" + instrumentRecord.currency;
    }

    /**
     * Logs the reason, stores it in the LAST_EXCEPTION header and hands the payload to the failure
     * logger; callers then return empty, so the event goes no further.
     */
    private void fail(DataEvent payload, String failureString) throws Exception {

        LOGGER.error(failureString);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
        failurelogger.process(payload);
    }

    /**
     * Both commands clear caches only; the set of keys that already had a forced refresh is kept.
     */
    @Override
    public void handleJmxEvent(String message) {
        if (cacheClearCommandString.equals(message)) {
            LOGGER.warn("Received the handleJmxEvent in LargeMarketInstrumentIsinEnrichProcessor will be invalidating Cache");
            if (getInstrumentRecordCache() != null) {
                getInstrumentRecordCache().invalidateAll();
            }
            if (advCacheClearCommandString == null && getAdvHelper() != null) {
                getAdvHelper().clearCache();
            }

        } else if (message.equals(advCacheClearCommandString)) {
            if (getAdvHelper() != null) {
                getAdvHelper().clearCache();
            }
        } else {
            LOGGER.warn("unrecognized jmx command " + message + " received will take no action");
        }
    }

    /**
     * True only when the Thrift field is set and above zero; an unset field counts as no volume.
     */
    private boolean isPrevDayVolSet(PostOpenData data) {
        if (!data.isSetPrevDayTradedVolume()) {
            return false;
        }
        return (data.getPrevDayTradedVolume() > 0);
    }

    /**
     * Pairs the chosen listing with the benchmark data used to pick it; that data may be null or
     * an empty PostOpenData.
     */
    private class CombinedSelectedRecord {
        InstrumentRecord instrumentRecord;
        PostOpenData benchmarkData;

        CombinedSelectedRecord(InstrumentRecord instrumentRecord, PostOpenData benchmarkData) {
            this.instrumentRecord = instrumentRecord;
            this.benchmarkData = benchmarkData;
        }

        @Override
        public String toString() {
            return "CombinedSelectedRecord{" +
                    "instrumentRecord=" + instrumentRecord +
                    ", benchmarkData=" + benchmarkData +
                    '}';
        }
    }

    public void setIgnoreIfPrevDayTradVolIsZero(boolean ignoreIfPrevDayTradVolIsZero) {
        this.ignoreIfPrevDayTradVolIsZero = ignoreIfPrevDayTradVolIsZero;
    }

    public void setListingRefClient(SmartListingRefServiceTClient listingRefClient) {
        this.listingRefClient = listingRefClient;
    }

    public String getAdvPriority() {
        return advPriority;
    }

    /**
     * Accepts only the six known modes and turns anything else into FIRST_MATCH. initV2 creates
     * the AdvHelper from the value current at that time.
     */
    public void setAdvPriority(String advPriority) {
        if (advPriority.equals("MAX_MATCH") ||
                advPriority.equals("FIRST_NON_ZERO") ||
                advPriority.equals("MIN_MATCH") ||
                advPriority.equals("MIN_MATCH_NON_ZERO") ||
                advPriority.equals("FIRST_MATCH") ||
                advPriority.equals("NONE")) {
            this.advPriority = advPriority;
        } else {
            LOGGER.debug("Unknown priority: " + advPriority + ", reverting to FIRST_MATCH");
            this.advPriority = "FIRST_MATCH";
        }
    }

    public void setBenchmarkClient(SmartBenchmarkServiceTClient benchmarkClient) {
        this.benchmarkClient = benchmarkClient;
    }

    /**
     * initV2 replaces this cache whenever initFlag is true, so an injected cache survives only if
     * initFlag is cleared first.
     */
    public void setInstrumentRecordCache(LoadingCache<InstrumentKey, List<InstrumentRecord>> instrumentRecordCache) {
        this.instrumentRecordCache = instrumentRecordCache;
    }


    /**
     * initV2 replaces this helper whenever it runs with advPriority other than NONE.
     */
    public void setAdvHelper(AdvHelper advHelper) {
        this.advHelper = advHelper;
    }

    public AdvHelper getAdvHelper() {
        return advHelper;
    }


    /**
     * Uses the pair format described on the field; with an odd element count, the last currency is
     * skipped.
     */
    public void setCurrencyAlternates(Map<String,List<String>> currencyAlternates) {
        this.currencyAlternates = currencyAlternates;
    }

    public void setCacheClearCommandString(String cacheClearCommandString) {
        this.cacheClearCommandString = cacheClearCommandString;
    }

    public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs) {
        this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setRequireBusinessDay(boolean requireBusinessDay) { this.requireBusinessDay = requireBusinessDay; }


    public void setAdvCacheClearCommandString(String advCacheClearCommandString) {
        this.advCacheClearCommandString = advCacheClearCommandString;
    }

    /**
     * Returns null until initV2 has run, unless a cache was injected.
     */
    public LoadingCache<InstrumentKey, List<InstrumentRecord>> getInstrumentRecordCache() {
        return instrumentRecordCache;
    }
}
