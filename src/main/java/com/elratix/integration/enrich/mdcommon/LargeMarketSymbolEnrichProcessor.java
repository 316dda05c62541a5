package com.elratix.integration.enrich.mdcommon;

import client.smart.SmartListingRefServiceTClient;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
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

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Will wire in a new object to the xadapter which will enrich
 * the persisting objects with instrument id's and also perform the function of the
 * market group to market map.  The event must supply the SYMBOL field and either EXCHANGEGROUP or EXCHANGEID.
 */
public class LargeMarketSymbolEnrichProcessor extends LegacyInstrumentEnrichProcessor implements JmxEventReceivers, Serializable {
  private static final Logger logger = LogManager.getLogger(LargeMarketSymbolEnrichProcessor.class);

  private SmartListingRefServiceTClient listingRefClient;
  private Object listingRefClientLock;
  private boolean requireBusinessDay;
  private int cacheSize = 1000;
  private int cacheExpiryTimeInHrs = 24;
  private int numberOfTimesToTryLater = 0;
  private int sleepTimeInMillisBetweemTryLater = 1000;
  private boolean callXignite=false;
  private boolean isXmdsCacheResp=true;

	/**
	 * Keys already looked up with the refresh flag, so each key is refreshed at most once.
	 */
	private Set<InstrumentKey> instrumentsWithXigniteCall = new HashSet<>();

  public void setClearCacheJmxCommandString(String clearCacheJmxCommandString) {
    this.clearCacheJmxCommandString = clearCacheJmxCommandString;
  }

  private String clearCacheJmxCommandString ="clear cache";
  /**
   * Shared by every instance, and built only by the first initV2 call, so that instance's size,
   * expiry and loader apply to all of them. Clearing or invalidating it affects every processor.
   */
  private static LoadingCache<InstrumentKey, InstrumentRecord > instrumentRecordCache;

  /**
   * {@input.number 1}
   * This is the thrift based client which is used when communication with Runtime Services is required
   * to get the market details from MDS
   */
  public void setListingRefClient(SmartListingRefServiceTClient listingRefClient) {
    this.listingRefClient = listingRefClient;
  }

  /**
   * {@input.flag 0}
   * {@default false} true will require MARKETBUSINESSDAY to be set in the event
   * false = dont require the MARKETBUSINESSDAY or use of it
   *
   * @param requireBusinessDay
   */
  public void setRequireBusinessDay(boolean requireBusinessDay) {
    this.requireBusinessDay = requireBusinessDay;
  }

	/**
	 * This sets the maximum size of the cache that is maintained by the  adapter in memory cache
	 * @param cacheSize {@optional} if this value is not set it defaults to 1000
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 *
	 * @param cacheExpiryTimeInHrs {@optional} if this value is not set it defaults to 24
	 */
	public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs) {
		this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
	}

	/**
	 * Number of attempts made when the central MDS asks to try later or the lookup fails;
	 * by default this isn't set so the adapter will not retry
	 * @param numberOfTimesToTryLater {@optional} if this value is not set it defaults to 0
	 */
	public void setNumberOfTimesToTryLater(int numberOfTimesToTryLater) {
		this.numberOfTimesToTryLater = numberOfTimesToTryLater;
	}

	/**
	 *
	 *
	 * @param sleepTimeInMillisBetweemTryLater {@optional} if this value is not set it defaults to 1000
	 */
	public void setSleepTimeInMillisBetweemTryLater(int sleepTimeInMillisBetweemTryLater) {
		this.sleepTimeInMillisBetweemTryLater = sleepTimeInMillisBetweemTryLater;
	}

	/**
   * Used in place of init
   */
  public void initV2() {
    if (listingRefClientLock == null) {
      listingRefClientLock = new Object();
    }
    if (instrumentRecordCache == null) {
      instrumentRecordCache = CacheBuilder.newBuilder()
              .maximumSize(cacheSize)
              .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
              .build(
                      new CacheLoader<InstrumentKey, InstrumentRecord>() {
                        @Override
                        public InstrumentRecord load(InstrumentKey key) throws Exception {
                          // Reads callXignite when the load actually runs, so processEvent must
                          // set the flag before calling get for the request to carry the
                          // cache-refresh option.
                          return loadFromCentralMDS(key,callXignite);
                        }
                      });
    }
    if (listingRefClient == null) {
      logger.error(" this bean required listing reference service to be setup. Client adapter will exit. Please correct the spring config and restart");
      // Stops the whole JVM, not just this processor.
      System.exit(1);
    }
  }

  @Override
  public void init() {}

  public ListingRefResponse callListingRefClientExpandListingDesc(ListingDesc listingDesc, InstrumentKey key) throws TException {
    return listingRefClient.expandListingDesc(listingDesc);
  }

  private InstrumentRecord loadFromCentralMDS(InstrumentKey key, Boolean callXignite) {

		ListingDesc listingDesc = new ListingDesc();
		listingDesc.setSearchSecurityID(key.symbol);
		listingDesc.setSearchSecurityType(SecurityType.SYMBOL);
		listingDesc.setMarket(key.market);
		listingDesc.setMarketBusinessDay(key.businessDay);
		listingDesc.setCacheRefresh(callXignite);
		int numberOfAttempts = 0;
		boolean tryLater;

		do {
			try {
				tryLater = false;
				ListingRefResponse listingRefResponse;
				// Serialises use of the shared client within this instance.
				synchronized (listingRefClientLock) {
					listingRefResponse =
									callListingRefClientExpandListingDesc(listingDesc, key);
					// Recorded under the lock because processEvent uses it after the load to
					// decide whether to retry with a refresh. It reflects the latest remote call
					// made by this instance for the current event.
					isXmdsCacheResp = listingRefResponse.isIsCacheResponse();
				}
				if (listingRefResponse.getStatus() == MDResponseStatus.OK) {
					List<ListingDesc> listingDescList = listingRefResponse.getListingDescs();
					MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_SUCCESS_COUNT);
					// Only an exact single match counts; zero or several listings leave tryLater
					// false and fall through to the invalid record.
					if (listingDescList.size() == 1) {
						return InstrumentRecord.fromThriftListingDesc(listingDescList.get(0));
					} else {
						logger.warn(" number of listings found is  " + listingDescList.size() + " and not equal to 1 as expected this key " + key + " will be marked as invalid");
					}
				} else if (listingRefResponse.getStatus() == MDResponseStatus.TRY_LATER) {
					MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
					tryLater = true;
					// An interrupt here is caught by the outer handler, which restores the flag
					// and ends the loop.
					Thread.sleep(sleepTimeInMillisBetweemTryLater);
					if (numberOfTimesToTryLater > 0) {
						numberOfAttempts++;
					}
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
				MonitoringUtils.incrementCounter(MonitoringCounters.LISTING_FAILURE_COUNT);
				logger.warn(" There was an exception while getting data from the central MDS , we will try " + numberOfTimesToTryLater + " times before giving up");
				e.printStackTrace();
				tryLater = true;
				try {
					Thread.sleep(sleepTimeInMillisBetweemTryLater);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
				if (numberOfTimesToTryLater > 0) {
					numberOfAttempts++;
				}
			}
		} while (tryLater && numberOfAttempts < numberOfTimesToTryLater);

		// This non-null record is cached like a real one, so the key stays invalid until it
		// expires, the cache is cleared, or the key is invalidated for a refresh.
		return new InstrumentRecord(key.market, "invalid", key.symbol, "invalid", "invalid", "invalid", "invalid", "invalid", "invalid", false, "invalid", "invalid", "invalid");
	}


	public void failureLogger(DataEvent payload) throws Exception {
		if (failurelogger != null) {
			failurelogger.process(payload);
		}
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {
		Optional<DataEvent> res = processEvent(payload);
		// False means the event was dropped after a failure was logged. True is returned without
		// forwarding when no listener is set.
		if (res.isPresent()) {
			if (listener != null) {
				return listener.process( res.get() );
			} else {
				return true;
			}
		}

		return false;
	}

  public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
    // Runs on every event; after the first call the null checks make it do nothing except the
    // client check.
    initV2();
    logger.info("LargeMarketSymbolEnrichProcessor is called...!");
    Optional.ofNullable(null);

    // Get market group and validate symbol
    Object group = payload.getDataField("EXCHANGEGROUP");
    Object symbolObject = payload.getDataField("SYMBOL");
    if (symbolObject == null) {
      logger.error("SYMBOL is not set, so cannot determine correct instrument id");
      payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "SYMBOL is not set, so cannot determine correct instrument id");
      failureLogger(payload);
      return Optional.empty();
    }

    String symbol = String.valueOf(symbolObject);
    Integer businessDay = getBusinessDay(payload, requireBusinessDay);

    if (businessDay == null) {
      logger.error("MARKETBUSINESSDAY is not set and requireBusinessDay is true, so cannot determine correct instrument id");
      payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MARKETBUSINESSDAY is not set and requireBusinessDay is true, so cannot determine correct instrument id");
      failureLogger(payload);
      return Optional.empty();
    }
		// Allows at most two passes: a normal lookup, then one refresh lookup if the first answer
		// came from the MDS cache.
		int noOfRetry=2;
		callXignite=false;
		// Only a remote load in this event sets the flag; a lookup served from the local cache
		// was refreshed, if needed, when it was loaded.
		isXmdsCacheResp=false;

		if (group != null) {
      List<String> markets = marketsByGroup.get(group.toString());
      if (markets == null) {
        String failureString = "Cannot map market group " + group + " to a market - no mapping defined";
        logger.warn(failureString);
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
        failureLogger(payload);
        return Optional.empty();
      } else {
				while (noOfRetry >= 1) {
					noOfRetry--;
					for (String m : markets) {
						if(callXignite){
							logger.info("Fetching details from Xignite bypassing MDS cache with combination : "+m+"::"+symbol+"::"+businessDay);
							// Invalidating first forces get to rerun the loader with the refresh
							// flag instead of returning the cached invalid record.
							instrumentRecordCache.invalidate(new InstrumentKey(m, symbol, businessDay));
							instrumentsWithXigniteCall.add(new InstrumentKey(m, symbol, businessDay));
						}
						InstrumentKey key = new InstrumentKey(m, symbol, businessDay);
						InstrumentRecord ir = instrumentRecordCache.get(key, () -> loadFromCentralMDS(key, callXignite));
						if (ir != null && ir.validInstrument) {
							updateInstrumentFields(payload, ir);
							//  let's override the market field with this one
							noOfRetry--;
							payload.setDataField("EXCHANGEID", m);
							return Optional.of(payload);
						}
					}
					for (String m : markets) {
						// A key is refreshed at most once per processor, because
						// instrumentsWithXigniteCall only grows.
						if (!instrumentsWithXigniteCall.contains(new InstrumentKey(m, symbol, businessDay)) && isXmdsCacheResp) {
							callXignite = true;
						}
					}
				}
			}
			// A pass that finds no match always ends with noOfRetry at 0, so every exhausted
			// search is reported.
			if (noOfRetry==0) {
				String failureString = "Cannot determine market for group " + group + " symbol " + symbol + " - no instrument matches";
				logger.warn(failureString);
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
				failureLogger(payload);
			}
      return Optional.empty();
    } else {
      // Without EXCHANGEGROUP, EXCHANGEID must be present; a null value throws here.
      String market = payload.getDataField("EXCHANGEID").toString();
			while (noOfRetry >= 1) {
				noOfRetry--;
				if(callXignite){
				logger.info("Fetching details from Xignite bypassing MDS cache with combination : "+market+"::"+symbol+"::"+businessDay);
				instrumentRecordCache.invalidate(new InstrumentKey(market, symbol, businessDay));
					instrumentsWithXigniteCall.add(new InstrumentKey(market, symbol, businessDay));
				}
				InstrumentKey key = new InstrumentKey(market, symbol, businessDay);
				InstrumentRecord ir = instrumentRecordCache.get(key, () -> loadFromCentralMDS(key, callXignite));
				logger.info("Instrument records fetched : " + ir.toString());
				if (ir != null && ir.validInstrument) {
					updateInstrumentFields(payload, ir);
					// On success this brings noOfRetry to 0 or below, ending the loop. A miss on
					// the first pass leaves it at 1, so failure is reported only after the second
					// pass.
					noOfRetry--;
				} else if (noOfRetry == 0) {
					String failureString = "Unsupported instrument " + symbol + " on market " + market;
					logger.warn(failureString);
					payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failureString);
					failureLogger(payload);
					return Optional.empty();
				}
				if (!instrumentsWithXigniteCall.contains(new InstrumentKey(market, symbol, businessDay)) && isXmdsCacheResp) {
					callXignite = true;
				}
			}
		}
    //  we've got a valid key, messages get to continue
    return Optional.of(payload);
  }

  @Override
  public String returnMapKey(InstrumentRecord instrumentRecord) {
    String micSymbol = instrumentRecord.mic + "+" + instrumentRecord.symbol;
    if (marketsWithMaturityDays.contains(instrumentRecord.mic)) {
      // Removes the last two characters of mic+symbol. For example, mic "XABC" with symbol "FOO15"
      // gives "XABC+FOO15", and the key becomes "XABC+FOO". The combined string must be at least
      // two characters long.
      micSymbol = micSymbol.substring(0, micSymbol.length() - 2);
    }
    return micSymbol;
  }

  private Set<String> marketsWithMaturityDays = Collections.emptySet();

  /**
   * {@optional}  markets whose symbols end in two maturity-day characters, which are dropped from the map key
   *
   * @param marketsWithMaturityDays
   */
  public void setMarketsWithMaturityDays(Set<String> marketsWithMaturityDays) {
    this.marketsWithMaturityDays = marketsWithMaturityDays;
  }

  @Override
  public void handleJmxEvent(String message) {
    if (clearCacheJmxCommandString.equals(message)) {
      logger.info("clear cache command received will invalidate the cache");
      instrumentRecordCache.invalidateAll();
    } else {
      logger.warn("unrecognized command received : " + message);
    }
  }

  public static class InstrumentKey{
    String market;
    String symbol;
    Integer businessDay;

    private InstrumentKey(String market, String symbol, Integer businessDay) {
      this.market = market;
      this.symbol = symbol;
      this.businessDay = businessDay;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof InstrumentKey)) return false;

      InstrumentKey that = (InstrumentKey) o;

      // All three fields must be non-null; equals and hashCode dereference them directly.
      if (!businessDay.equals(that.businessDay)) return false;
      if (!market.equals(that.market)) return false;
      if (!symbol.equals(that.symbol)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = market.hashCode();
      result = 31 * result + symbol.hashCode();
      result = 31 * result + businessDay.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return  "market='" + market + ", symbol='" + symbol + ", businessDay=" + businessDay ;
    }
  }
}
