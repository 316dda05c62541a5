/*
 * Resolves a native exchange ticker on each incoming event to an instrument record and copies that
 * record's fields onto the event before passing it on. Lookups go through a Guava loading cache
 * that is bounded by size and by time and keyed by market, ticker and business day. A cache miss
 * calls the listing reference service, retrying after TRY_LATER replies and after exceptions.
 * process either tries every market mapped to the event's EXCHANGEGROUP or uses its EXCHANGEID,
 * and it may make a second pass that invalidates the keys and asks the service to refresh. Events
 * that cannot be resolved go to the failure logger; init must run after the setters, and a JMX
 * message equal to the configured command empties the cache.
 */
package com.elratix.integration.enrich.mdcommon;

import client.smart.SmartListingRefServiceTClient;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.nice.cts.mdservices.centralmdservice.InstrumentRecord;
import com.elratix.generated.ListingDesc;
import com.elratix.generated.ListingRefResponse;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.SecurityType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.JmxEventReceivers;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LargeMarketNativeTicketEnrichProcessor extends LegacyInstrumentEnrichProcessor
        implements JmxEventReceivers {
    private static final Logger logger = LogManager.getLogger(LargeMarketNativeTicketEnrichProcessor.class);
    /**
     * When false, the SYMBOL the client sent is put back after the parent copies the instrument
     * fields.
     */
    private boolean overWriteClientSymbol = false;
    private SmartListingRefServiceTClient listingRefClient;
    /**
     * Serializes calls on the service client together with the write of isXmdsCacheResp that
     * follows each call.
     */
    private Object listingRefClientLock = new Object();
    private boolean requireBusinessDay;
    /**
     * Read only by init, along with cacheExpiryTimeInHrs, so changing either afterwards does not
     * resize or re-time the cache.
     */
    private int cacheSize = 1000;
    private int cacheExpiryTimeInHrs = 24;
    /**
     * With 0 or less, the loop test numberOfAttempts < numberOfTimesToTryLater fails after the
     * first pass, so exactly one attempt is made.
     */
    private int numberOfTimesToTryLater = 0;
    private int sleepTimeInMillisBetweemTryLater = 1000;
    private String clearCacheCommand = "ClearCache";
    /**
     * The cache loader reads this field when it loads, not when the loader is built, so the value
     * process sets decides whether a load asks the service to refresh. process resets it to false
     * for each event.
     */
    private boolean callXignite = false;
    /**
     * Records whether the latest service reply came from the service's cache. A hit in the local
     * cache leaves it unchanged, so it can describe a call made for an earlier event.
     */
    private boolean isXmdsCacheResp = true;
    /**
     * Keys already loaded with the refresh flag; a key in this set no longer triggers a refresh
     * pass.
     */
    private Set<InstrumentKey> instrumentsWithXigniteCall =new HashSet<>();
    private LoadingCache<InstrumentKey, InstrumentRecord> instrumentRecordCache;

    public void setClearCacheCommand(String clearCacheCommand) {
        this.clearCacheCommand = clearCacheCommand;
    }

    public void setListingRefClient(SmartListingRefServiceTClient listingRefClient) {
        this.listingRefClient = listingRefClient;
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

    public void setOverWriteClientSymbol(boolean overWriteClientSymbol) {
        this.overWriteClientSymbol = overWriteClientSymbol;
    }

    public boolean getOverWriteClientSymbol() {
        return this.overWriteClientSymbol;
    }

    @Override
    public void init() {
        //todo add monitoring for cache hits and misses
        instrumentRecordCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                .build(new CacheLoader<InstrumentKey, InstrumentRecord>() {
                    @Override
                    public InstrumentRecord load(InstrumentKey key) throws Exception {
                        // If loadFromCentralMDS throws, the key is left uncached; if it returns
                        // the invalid placeholder, that placeholder is cached.
                        return loadFromCentralMDS(key,callXignite);
                    }
                });
        // Checked after the cache is built; a missing client stops the whole JVM rather than
        // failing each lookup.
        if (listingRefClient == null) {
            logger.error(" this bean required listing reference service to be setup. Client adapter will exit. Please correct the spring config and restart");
            System.exit(1);
        }
    }

    //todo make this asynchronous and timeout aware

    /**
     * Central MDS interface
     */
    private InstrumentRecord loadFromCentralMDS(InstrumentKey key,Boolean callXignite) {

        // Searches by native exchange ticker within one market and business day, and the
        // cacheRefresh flag carries callXignite to the service.
        ListingDesc listingDesc = new ListingDesc();
        listingDesc.setSearchSecurityID(key.nativeExchangeTicker);
        listingDesc.setSearchSecurityType(SecurityType.NATIVE_EXCHANGE_TICKER);
        listingDesc.setMarket(key.market);
        listingDesc.setMarketBusinessDay(key.businessDay);
        listingDesc.setCacheRefresh(callXignite);

        // Example: with numberOfTimesToTryLater = 3 and three TRY_LATER replies, numberOfAttempts
        // goes 1, 2, 3 and the loop stops after the third sleep, returning the invalid
        // placeholder.
        int numberOfAttempts = 0;
        boolean tryLater;
        Exception lastError = null;
        do {
            try {
                tryLater = false;
                // Cleared on every attempt, so only an exception on the final attempt makes the
                // load throw. An exception followed by a TRY_LATER reply ends with the invalid
                // placeholder.
                lastError = null;
                ListingRefResponse listingRefResponse ;
                synchronized (listingRefClientLock) {
                    listingRefResponse = listingRefClient.expandListingDesc(listingDesc);
                    isXmdsCacheResp = listingRefResponse.isIsCacheResponse();
                }
                // Any status other than OK or TRY_LATER leaves tryLater false, which ends the loop
                // with the invalid placeholder.
                if (listingRefResponse.getStatus() == MDResponseStatus.OK) {
                    List<ListingDesc> listingDescList = listingRefResponse.getListingDescs();
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_SUCCESS_COUNT);
                    // Only exactly one listing gives a real record. Zero or several listings fall
                    // through to the invalid placeholder, which is cached like any other result.
                    if (listingDescList.size() == 1) {
                        return InstrumentRecord.fromThriftListingDesc(listingDescList.get(0));
                    } else {
                        logger.warn(" number of listings found is  " + listingDescList.size()+" and not equal to 1 as expected this key "+key+" will be marked as invalid");
                    }
                } else if (listingRefResponse.getStatus() == MDResponseStatus.TRY_LATER) {
                    MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_SUCCESS_COUNT);
                    tryLater = true;
                    // An interrupt during this sleep lands in the catch below, which stops retrying.
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                    if (numberOfTimesToTryLater > 0) {
                        numberOfAttempts++;
                    }
                }
            } catch (Exception e) {
                MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_SUCCESS_COUNT);
                lastError = e;
                // An interrupt stops retrying at once and restores the thread's interrupt flag;
                // because lastError is set, the load then throws.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
                logger.warn(" There was an exception while getting data from the central MDS , we will try " + numberOfTimesToTryLater + " times before giving up");
                e.printStackTrace();
                tryLater = true; //will set this so that the loop will continue
                try {
                    Thread.sleep(sleepTimeInMillisBetweemTryLater);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // An interrupt during the back-off also ends the loop, and lastError still
                    // holds the earlier exception, so the load throws.
                    Thread.currentThread().interrupt();
                    break;
                }
                if (numberOfTimesToTryLater > 0) {
                    numberOfAttempts++;
                }
            }

        } while (tryLater && numberOfAttempts < numberOfTimesToTryLater);
        // The exception leaves the cache loader, so the key stays uncached and the next get calls
        // the service again.
        if (lastError != null) {
            throw new IllegalStateException("central MDS lookup failed for key " + key, lastError);
        }
        // validInstrument is false here, so process treats this as no match. Once cached, it keeps
        // answering for this key until it expires, the cache is cleared, or process invalidates
        // the key for a refresh.
        return new InstrumentRecord(key.market,"invalid","invalid","invalid","invalid","invalid",key.nativeExchangeTicker,"invalid","invalid",false,"invalid","invalid","invalid");
    }

    @Override
    public synchronized boolean process(DataEvent payload) throws Exception {
        logger.info("LargeMarketNativeTickerEnrichProcessor is called...!");
        Object group = payload.getDataField("EXCHANGEGROUP");
        //TODO - add counter for entries that fail due to limitations of this object
        Object nativeExchangeTickerObject = payload.getDataField("SYMBOL");
        if (nativeExchangeTickerObject == null) {
            logger.error("Native Exchange Ticker (Field: SYMBOL) is not set, so cannot determine correct instrument id");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Native Exchange Ticker (Field: SYMBOL) is not set, so cannot determine correct instrument id");
            failurelogger.process(payload);
            return false;
        }
        //expecting a string
        String nativeExchangeTicker = String.valueOf(nativeExchangeTickerObject);
        // A null business day rejects the event before any lookup, which also keeps the key's
        // businessDay non-null for equals and hashCode.
        Integer businessDay = getBusinessDay(payload, requireBusinessDay);
        if (businessDay == null) {
            logger.error("MARKETBUSINESSDAY is not set and requireBusinessDay is true, so cannot determine correct instrument id");
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MARKETBUSINESSDAY is not set and requireBusinessDay is true, so cannot determine correct instrument id");
            failurelogger.process(payload);
            return false;
        }
        // Allows one normal pass and at most one refresh pass.
        int noOfRetry=2;
        callXignite = false;

        if (group != null) {
            // A group with no entry in marketsByGroup is rejected without any lookup.
            List<String> markets = marketsByGroup.get(group.toString());
            if (markets == null) {
                String failureString = "Cannot map market group " + group + " to a market - no mapping defined";
                logger.warn(failureString);
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
                failurelogger.process(payload);
                return false;
            }
            //Need to check for each market that could be in this group if the ticker is valid
            while(noOfRetry>=1) {
                noOfRetry--;
                for (String m : markets) {
                // On the refresh pass every market in the group is invalidated and marked, so the
                // get below loads it again with the refresh flag.
                if(callXignite) {
                    logger.info("Fetching details from Xignite bypassing MDS cache with combination : "+m+"::"+nativeExchangeTicker+"::"+businessDay);
                    instrumentRecordCache.invalidate(new InstrumentKey(m, nativeExchangeTicker, businessDay));
                    instrumentsWithXigniteCall.add(new InstrumentKey(m, nativeExchangeTicker, businessDay));
                }
                //can change this to use the map
                InstrumentRecord ir = getInstrumentRecord(new InstrumentKey(m, nativeExchangeTicker, businessDay));
                if (ir != null && ir.validInstrument) {
                    updateInstrumentFields(payload, ir);
                    noOfRetry--;
                    payload.setDataField("EXCHANGEID", m);
                    return super.listener.process(payload);
                }
            }
                // A refresh pass is chosen only if some market has not been refreshed yet and the
                // last service reply came from the service's cache. Example: markets A and B are
                // both invalid from cached replies on pass one, so callXignite becomes true and
                // pass two reloads both with refresh.
                for (String m : markets) {
                    if(!instrumentsWithXigniteCall.contains(new InstrumentKey(m, nativeExchangeTicker, businessDay))){
                        if(isXmdsCacheResp){
                            callXignite = true;
                        }
                    }
                }
            }

            // When neither pass found a match, noOfRetry is 0, so the reason is recorded before
            // the event goes to the failure logger.
            if(noOfRetry == 0) {
                String failureString = "Cannot determine market for group " + group + " symbol " + nativeExchangeTicker +
                        " - no instrument matches";
                logger.warn(failureString);
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
            }

            failurelogger.process(payload);
            return false;
        }
        //if the group is NOT set, assume we already have the exchange ID...
        String market = payload.getDataField("EXCHANGEID").toString();
        // Example: the first lookup is invalid from a cached reply, so noOfRetry is 1, the event
        // is not yet rejected, and callXignite is set. The second pass reloads with refresh, and
        // if that lookup is also invalid, noOfRetry is 0 and the event is rejected.
        while(noOfRetry>=1) {
            noOfRetry--;
            if(callXignite) {
                logger.info("Fetching details from Xignite bypassing MDS cache with combination : "+market+"::"+nativeExchangeTicker+"::"+businessDay);
                instrumentRecordCache.invalidate(new InstrumentKey(market, nativeExchangeTicker, businessDay));
                instrumentsWithXigniteCall.add(new InstrumentKey(market, nativeExchangeTicker, businessDay));
            }
            InstrumentRecord ir = getInstrumentRecord(new InstrumentKey(market, nativeExchangeTicker, businessDay));
            if (ir != null && ir.validInstrument) {
                updateInstrumentFields(payload, ir);
                // Dropping to 0 or -1 ends the loop after the check below, so a match on the first
                // pass skips the second lookup.
                noOfRetry--;
            } else if(noOfRetry == 0){
                String failureString = "Unsupported native exchange ticker " + nativeExchangeTicker + " on market " + market;
                logger.warn(failureString);
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
                failurelogger.process(payload);
                return false;
            }
            if(!instrumentsWithXigniteCall.contains(new InstrumentKey(market, nativeExchangeTicker, businessDay))){
                if(isXmdsCacheResp){
                    callXignite = true;
                }
            }
        }

            return super.listener.process(payload);

    }

    /**
     * A failed lookup is not cached; it gives null, so the event is rejected like an unknown ticker.
     */
    private InstrumentRecord getInstrumentRecord(InstrumentKey key) {
        try {
            // An IllegalStateException thrown by the loader arrives here wrapped in
            // UncheckedExecutionException, so it is caught as well.
            return instrumentRecordCache.get(key);
        } catch (ExecutionException | UncheckedExecutionException e) {
            logger.warn("Lookup failed for key " + key, e);
            return null;
        }
    }

    @Override
    void updateInstrumentFields(DataEvent payload, InstrumentRecord ir) {
        //if we are overwriting the symbol,this is being saved - else it well need to be restored
        String clientSymbol = payload.getDataField("SYMBOL").toString();
        super.updateInstrumentFields(payload, ir);
        // When the record has no ticker, SECURITYID and SECURITYIDTYPE are left as the parent set
        // them.
        if (ir.nativeExchangeTicker != null) {
            payload.setDataField("SECURITYID", ir.nativeExchangeTicker);
            payload.setDataField("SECURITYIDTYPE", "EXCHANGESYMBOL");
        }

        if (!this.overWriteClientSymbol) {
            //restoring to the earlier value
            payload.setDataField("SYMBOL", clientSymbol);
        }
    }

    @Override
    public String returnMapKey(InstrumentRecord instrumentRecord) {
        // Example: mic M1 and ticker ABC give the key M1+ABC.
        return instrumentRecord.mic + "+" + instrumentRecord.nativeExchangeTicker;
    }

    @Override
    public void handleJmxEvent(String message) {
        // Needs an exact, case-sensitive match; a null message is not equal, so it is logged as
        // unrecognized.
        if (clearCacheCommand.equals(message)) {
            logger.info(" clear cache command received. Will invalidate the cache");
            // Drops cached real records and invalid placeholders alike. The set of refreshed keys
            // is not touched, so those keys stay marked.
            instrumentRecordCache.invalidateAll();
        } else {
            logger.warn("unrecognized command received : " + message);
        }
    }

    /**
     * Key for both the cache and the refresh set. All three fields must be non-null, because
     * equals and hashCode call methods on them.
     */
    private static class InstrumentKey {
        String market;
        String nativeExchangeTicker;
        Integer businessDay;

        private InstrumentKey(String market, String nativeExchangeTicker, Integer businessDay) {
            this.market = market;
            this.nativeExchangeTicker = nativeExchangeTicker;
            this.businessDay = businessDay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof InstrumentKey)) return false;

            InstrumentKey that = (InstrumentKey) o;

            if (!businessDay.equals(that.businessDay)) return false;
            if (!market.equals(that.market)) return false;
            return nativeExchangeTicker.equals(that.nativeExchangeTicker);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals, so equal keys always hash alike.
            int result = market.hashCode();
            result = 31 * result + nativeExchangeTicker.hashCode();
            result = 31 * result + businessDay.hashCode();
            return result;
        }
    }
}
