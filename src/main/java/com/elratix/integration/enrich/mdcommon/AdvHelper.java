package com.elratix.integration.enrich.mdcommon;

import client.smart.SmartBenchmarkServiceTClient;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.PostOpenData;
import com.elratix.generated.PostOpenDataResponse;
import com.elratix.util.DateUtils;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches 30-day ADV from the central MDS benchmark service, held in a Guava cache keyed by
 * InstrumentKey.
 */
public class AdvHelper
{
    private static final Logger LOGGER = LogManager.getLogger(AdvHelper.class);
    private SmartBenchmarkServiceTClient benchMarkClient;
    
    public void setBenchMarkClient(SmartBenchmarkServiceTClient benchMarkClient)
    {
        this.benchMarkClient = benchMarkClient;
    }
    
    /**
     * Serializes calls to the benchmark client.
     */
    private Object benchMarkClientLock = new Object();

    private LoadingCache<InstrumentKey, PostOpenData> advCache;
    public LoadingCache<InstrumentKey, PostOpenData> getAdvCache()
    {
        return advCache;
    }

    /**
     * Only init_cache reads these values, and the constructor has already called it, so
     * setCacheSize and setCacheExpiryTimeInHrs take effect only when init_cache runs again
     * afterwards.
     */
    private int cacheSize = 1000;
    private int cacheExpiryTimeInHrs = 24;
    /**
     * At 0 the do-while body runs exactly once, so there is neither a TRY_LATER retry nor a
     * day-by-day fallback. A positive value caps the loop through numberOfAttempts.
     */
    private int numberOfTimesToTryLater = 0;
    private int sleepTimeInMillisBetweemTryLater = 1000;
    
    public AdvHelper()
    {
        init_cache();
    }

    /**
     * Initialize the cache.
     */
    public void init_cache()
    {
        // cache evicts items after some time and/or when it gets big enough
        LoadingCache<InstrumentKey, PostOpenData> cache =
                CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                .build(
                        new CacheLoader<InstrumentKey, PostOpenData>() {
                            @Override
                            public PostOpenData load(InstrumentKey key) throws
                            Exception {
                                // load from the central mds
                                return getAdvFromCentralMDS(key.getMarket(),
                                        key.getUmic(), key.getInstrumentID(),
                                        key.getBusinessDay());
                            }
                        }
                );
        // Replacing the cache drops every entry the previous cache held.
        this.setAdvCache(cache);
    }
    
    /**
     * Retrieve a single ADV from the central MDS. The benchmark service is used.
     * If no ADV is found for the given day, earlier days are tried, up to a week back.
     * @param mic
     * @param segment - umic
     * @param instrumentID
     * @param marketBusinessDay
     * @return the found data, or an empty PostOpenData if none was found
     */
    public PostOpenData getAdvFromCentralMDS(String mic, String segment, 
            String instrumentID, int marketBusinessDay)
    {
        // Only TRY_LATER responses and exceptions increase this count. Stepping back a day does
        // not, so the week check alone bounds that fallback.
        int numberOfAttempts = 0;
        boolean tryLater;
        // check back a week to see if there's data
        int oneWeekAgo = subtractDays(marketBusinessDay, 7);
        
        // For day D, days D through D-6 can be queried, seven calls at most. D-7 fails the strict
        // > check and is never requested. For 0 or -1 the day never changes, so there is no
        // fallback.
        do {
            try {
                tryLater = false;
                PostOpenDataResponse postOpenDataResponse;
                // The lock covers only the client call, so the back-off sleeps below do not block
                // other threads.
                synchronized (benchMarkClientLock) {
                    postOpenDataResponse = this.benchMarkClient.
                            getPostOpenBenchmarkData(marketBusinessDay, null, mic, 
                                    segment, instrumentID);
                }
                
                // A status other than OK, TRY_LATER or NODATA leaves tryLater false and ends the
                // loop with no data.
                if (postOpenDataResponse.getStatus() == MDResponseStatus.OK) {
                    // Get the list of benchmark data
                    List<PostOpenData> postOpenDataList = postOpenDataResponse.
                            getPostOpenDataList();
                    // This is counted as a success whenever the status is OK, even if no usable
                    // ADV is returned.
                    MonitoringUtils.incrementCounter(MonitoringCounters.
                            BENCHMARK_SUCCESS_COUNT);
                    
                    // An empty list and a list with several entries are both treated as no data
                    // for that day.
                    if (postOpenDataList.size() == 1) {
                        // we assume that there is only 1 list of benchmark data 
                        // and that we'll always get what we ask for.
                        PostOpenData postOpenData = postOpenDataList.get(0);
                        
                        if (postOpenData.isSetAdv30()) {
                            // got what we came for
                            return postOpenData;
                        } else {
                            // no ADV for this date
                            // So, try the day before, and fail a week ago
                            marketBusinessDay = subtractDays(marketBusinessDay, 1);
                            if (marketBusinessDay > oneWeekAgo) {
                                tryLater = true;
                            }
                            
                        }
                    } else {
                        // no single benchmark entry found for this date,
                        // so try going back 1 day and fail a week ago
                        marketBusinessDay = subtractDays(marketBusinessDay, 1);
                        if (marketBusinessDay > oneWeekAgo) {
                            tryLater = true;
                        }
                        
                    }
                } else if (postOpenDataResponse.getStatus() == MDResponseStatus.TRY_LATER) {
                    MonitoringUtils.incrementCounter(MonitoringCounters.
                            BENCHMARK_FAILURE_COUNT);
                    tryLater = true;
                    // An interrupt here is caught below, which restores the flag and ends the
                    // loop.
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                    // attempts are only counted when a retry limit is configured
                    if (numberOfTimesToTryLater > 0) {
                        numberOfAttempts++;
                    }
                } else if(postOpenDataResponse.getStatus() == MDResponseStatus.NODATA) {
                    // no data for this date, so try going back 1 day
                    marketBusinessDay = subtractDays(marketBusinessDay, 1);
                    if (marketBusinessDay > oneWeekAgo) {
                        tryLater = true;
                    }
                    
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // if something bad happens we're going to try again
                MonitoringUtils.incrementCounter(MonitoringCounters.
                        BENCHMARK_FAILURE_COUNT);
                LOGGER.error(" There was an exception while getting data from the " +
                        "central MDS , we will try " + numberOfTimesToTryLater + 
                        " times before giving up", e);
                tryLater = true;
                try {
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                } catch (InterruptedException e1) {
                    LOGGER.error("Error sleeping", e1);
                    Thread.currentThread().interrupt();
                    break;
                }
                if (numberOfTimesToTryLater > 0) {
                    numberOfAttempts++;
                }
            }
        } while (tryLater && numberOfAttempts < numberOfTimesToTryLater);
        
        // When the week fallback runs out, marketBusinessDay here is one day earlier than the last
        // day queried.
        LOGGER.error("Could not find any market data. mic=" + mic + ", segment=" + 
                segment + ", instrumentID=" + instrumentID + ", marketBusinessDay=" +
                marketBusinessDay);
        // With no listing id set, getADV turns this into null. The loader stores it, so the
        // instrument is not fetched again until expiry or clearCache.
        PostOpenData noData = new PostOpenData();
        noData.clear();
        return noData;
    }
    
    /**
     * Business days are ints in the form yyyyMMdd. The values 0 and -1 are
     * returned unchanged.
     * @param currentBusinessMarketDay - in the form yyyyMMdd
     * @param daysToSubtract
     * @return
     */
    public int subtractDays(int currentBusinessMarketDay, int daysToSubtract) {
        // 0 : new market data from Central MDS
        // -1: always first record i.e. snapshot new order.
        if (currentBusinessMarketDay == 0 || currentBusinessMarketDay == -1)
            return currentBusinessMarketDay;
        
        return (int)DateUtils.getLongDateFromDateTime(DateUtils.
                getDateTimeFromLongDate((long) currentBusinessMarketDay).
                minusDays(daysToSubtract)).longValue();
    }
    
    /**
     * Gets ADV from the cache by looking it up. It'll try and hit the cache.
     * If it doesn't find anything then it'll go to the Central MDS. If there's
     * nothing there after filling back a week then it'll return null.
     * @param key
     * @return the ADV or null if it can't find it.
     * @throws ExecutionException 
     */
    public PostOpenData getADV(InstrumentKey key) throws ExecutionException
    {
        // Loader exceptions would surface as ExecutionException, but getAdvFromCentralMDS catches
        // Exception itself and returns the empty object instead.
        PostOpenData data = getAdvCache().get(key);
        if (data.isSetListingId()) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * Flushes the cache. This will result in many calls to the Central MDS
     */
    public void clearCache()
    {
        getAdvCache().invalidateAll();
    }

    /**
     * The maximum number of entries the cache can hold
     * @param cacheSize
     */
    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }

    /**
     * The number of hours for the cache to hold on to an entry before it
     * gets evicted
     * @param cacheExpiryTimeInHrs
     */
    public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs)
    {
        this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
    }

    /**
     * @param advcache
     */
    public void setAdvCache(LoadingCache<InstrumentKey, PostOpenData> advcache)
    {
        this.advCache = advcache;
    }

    /**
     * Sets the number of times we need to try the call to the benchmark service
     * if there have been failures
     * @param numberOfTimesToTryLater
     */
    public void setNumberOfTimesToTryLater(int numberOfTimesToTryLater)
    {
        this.numberOfTimesToTryLater = numberOfTimesToTryLater;
    }
}
