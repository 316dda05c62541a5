/*
 * Enriches data events with daily static market figures, such as previous-day volume, ADV30, open,
 * close, auction and day high/low, looked up by business day, market and instrument ID. process
 * sends control events straight to the listener and data events to processDataEvent.
 * processDataEvent checks the required fields, builds a dataset key and reads a cached per-dataset
 * instrument map, loading it through the market data service via initMIC when it is absent. Loads
 * are rate-limited per mic/umic pair through a shared expiry map. Events that cannot be enriched
 * go to the listener or to the failure logger, depending on requireSuccess.
 */
package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.DailyStaticRecord;
import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Given a MARKETBUSINESSDAY and an populated INSTRUMENTID, this does a lookup
 * for the previous day traded volume and sets the PREVIOUSDAYTRADEDVOLUME
 * DataField. Normally this should be chained on the end of an InstrumentIsinEnrichProcessor
 * to ensure the INSTRUMENTID populated.
 * </p>
 * <p>
 * This bean supports the property <b>enforceDeprecation</b>, which is enabled by default.
 * It must be switched off to keep using this bean.
 * </p>
 *
 */
public class LegacyDailyStaticMDEnrichProcessor implements
				DataEventProcessor,
				DataEventPushSource {

	private static final Logger logger = LogManager
					.getLogger(LegacyDailyStaticMDEnrichProcessor.class);
	private Random r = new Random();

	private DataEventProcessor listener;
	private DataEventProcessor failurelogger;

	/**
	 * whether to drop failed updates
	 */
	private boolean requireSuccess;

	private long antiThrashingThrottleMS;

	/**
	 * Shared by all instances and returned while a load is throttled, so every instrument lookup
	 * against it finds nothing and takes the no-data path.
	 */
	private static ConcurrentMap<String, DailyStaticRecord> emptyMap = new ConcurrentHashMap<String,DailyStaticRecord>();

	private MarketDataService mdService;

	/**
	 * setEnforceDeprecation must be called before setListener, because setListener reads this flag
	 * at the moment it is invoked.
	 */
	private boolean enforceDeprecation = true;
	private FatalConfigurationFailureHandler configurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;
	
	/**
	 * enable (default) or disable deprecation
	 */
	public void setEnforceDeprecation(boolean enforceDeprecation) {
		this.enforceDeprecation = enforceDeprecation;
	}

	/**
	 * mdService
	 *
	 */
	public void setMarketDataService(MarketDataService mdService) {
		this.mdService = mdService;
	}

	/**
	 * @throws a fatal error by default
	 */
	public void setListener(DataEventProcessor listener) {
		// When the flag is set, the failure handler is called and the listener field stays null.
		if (enforceDeprecation) {
			configurationFailureHandler.handleFailure(this.getClass(),
				"You are attempting to use a deprecated bean!", "Please use LargeMarketLegacyDailyStaticMDEnrichProcessor. See Wiki page https://docs.example/wiki/pages/viewpage.action?pageId=64028677 for configuration details.");
		} else {
			this.listener = listener;
		}
	}

	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}

	/**
	 * whether to fail an update if the instrumentid is missing (default: no)
	 */
	public void setRequireSuccess(boolean requireSuccess) {
		this.requireSuccess = requireSuccess;
	}

	/**
	 * if an instrument is requested at mServer, how long to persist the result
	 * in the local cache before asking mServer again
	 */
	public void setAntiThrashingThrottleMS(long antiThrashingThrottleMS) {
		this.antiThrashingThrottleMS = antiThrashingThrottleMS;
	}

	/**
	 * Cache of instrument records keyed by datasetKey (businessDay + "_" + marketCode); the same
	 * map is handed to the service on each load.
	 */
	private ConcurrentMap<String, ConcurrentMap<String, DailyStaticRecord>> dailyDataByBusinessDay_segment = new ConcurrentHashMap<String,ConcurrentMap<String,DailyStaticRecord>>();

	/**
	 * Keyed by mic + "_" + umic; a null umic concatenates as the text "null", e.g. "XA_null".
	 */
	private ConcurrentMap<String,Long> antiThrashingThrottleExpiryByMicUmic = new ConcurrentHashMap<String,Long>();

	public void init() throws Exception {
	}

	private ConcurrentMap<String, DailyStaticRecord> initMIC(
			String businessDay, String mic, String umic, String datasetKey) {

		// A lookup is throttled while now <= expiry. For example, with antiThrashingThrottleMS
		// 5000, a load at t=1000 stores 6000, so a call at t=6000 is still refused and one at
		// t=6001 proceeds. With the default of 0, a second call in the same millisecond is
		// refused.
		long now = System.currentTimeMillis();
		Long nextAllowedAttempt = antiThrashingThrottleExpiryByMicUmic.get(mic + "_"
						+ umic);

		if (nextAllowedAttempt != null && nextAllowedAttempt >= now) {
			logger.warn("Throttled lookup for mic " + mic + " umic " + umic
							+ " for another " + (nextAllowedAttempt - now) + " ms");
			return emptyMap;
		}

		// The expiry is recorded before the service call, so a load that throws still blocks
		// retries until the window passes.
		antiThrashingThrottleExpiryByMicUmic.put(mic + "_" + umic, now
						+ antiThrashingThrottleMS);

		// get the instruments from mServer
		ConcurrentMap<String, DailyStaticRecord> businessDay_segment_instruments = mdService
						.getBusinessDaySegmentInstruments(businessDay, mic, umic,datasetKey,dailyDataByBusinessDay_segment);

		return businessDay_segment_instruments;
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {
		
		// EventType.valueOf throws IllegalArgumentException for an unknown category name, and
		// calling toString on a missing header raises a NullPointerException.
		EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
		
		switch(thisEvent) {
		
		case CONTROL_EVENT:
			ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			
			switch(ce) {
			case START_OF_DAY:
				listener.process(payload);
				break;
			// NOT_A_BUSINESS_DAY is consumed here and not forwarded, yet process still returns
			// true.
			case NOT_A_BUSINESS_DAY:
				break;
			case END_OF_DAY:
				listener.process(payload);
				break;
			default:
				throw new IllegalArgumentException("Cannot process a control event of type "+ce);
			}
			break;
		case DATA_EVENT:
			  return processDataEvent(payload);
		default:
			throw new UnsupportedOperationException("Cannot handle an event of type "+thisEvent);
		}
	
		return true;
	}


	/**
	 * The required fields are checked in this order: INSTRUMENTID, MARKETBUSINESSDAY, EXCHANGEID.
	 * The first missing one decides the outcome. If requireSuccess is false, the event is
	 * forwarded unenriched. Otherwise it goes to the failure logger with LAST_EXCEPTION set, and
	 * the method returns false.
	 */
	private boolean processDataEvent(DataEvent payload) throws Exception {
		String instrumentID = (String)payload.getDataField("INSTRUMENTID");
		if (instrumentID == null) {
			if (!requireSuccess) {
				logger.warn("INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
				return listener.process(payload);
			}
			logger.error("INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "INSTRUMENTID is not set, so cannot do a DailyStatic enrich");
			failurelogger.process(payload);
			return false;

		}

		String businessDay = (String)payload.getDataField("MARKETBUSINESSDAY");
		String mic = (String)payload.getDataField("EXCHANGEID");

		if (businessDay == null) {
			if (!requireSuccess) {
				logger.warn("MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
				return listener.process(payload);
			}
			logger.error("MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "MARKETBUSINESSDAY is not set, so cannot do a DailyStatic enrich");
			failurelogger.process(payload);
			return false;
		}

		if (mic == null) {
			if (!requireSuccess) {
				logger.warn("EXCHANGEID is not set, so cannot do a DailyStatic enrich");
				return listener.process(payload);
			}
			logger.error("EXCHANGEID is not set, so cannot do a DailyStatic enrich");
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "EXCHANGEID is not set, so cannot do a DailyStatic enrich");
			failurelogger.process(payload);
			return false;
		}

		String umic = (String) payload.getDataField("UMIC");

		// UMIC takes precedence over EXCHANGEID in the dataset key. For example, day "B" with mic
		// "XA" and umic "UA" gives "B_UA", and with umic null it gives "B_XA".
		String marketCode = (umic == null ? mic : umic);
		String datasetKey = businessDay+"_"+marketCode;

		// Holding the lock makes the cache check and any reload one step per instance, so
		// concurrent events for the same dataset do not each call the service.
		synchronized(this) {
			ConcurrentMap<String, DailyStaticRecord> data = dailyDataByBusinessDay_segment.get(datasetKey);

			if (data == null) {
				data = initMIC(businessDay,mic,umic,datasetKey);
			}

			// An instrument missing from a loaded dataset is treated the same as a missing
			// dataset: the code logs an error and reloads.
			DailyStaticRecord dailyStaticRecord = data.get(instrumentID);

			if (dailyStaticRecord != null){
				payload.setDataField("PREVIOUSDAYTRADEDVOLUME", dailyStaticRecord.previousDayTradedVolume);
				payload.setDataField("ADV30", dailyStaticRecord.adv30);
				payload.setDataField("OPENPRICE", dailyStaticRecord.openPrice);
				payload.setDataField("PREVIOUSCLOSEPRICE", dailyStaticRecord.prevClosePrice);
				payload.setDataField("OPENAUCTIONPRICE", dailyStaticRecord.auctionPrice);
				payload.setDataField("OPENAUCTIONQUANTITY", dailyStaticRecord.auctionQuantity);
				payload.setDataField("DAYHIGHPRICE", dailyStaticRecord.dayHighPrice);
				payload.setDataField("DAYLOWPRICE", dailyStaticRecord.dayLowPrice);
				return listener.process(payload);
				}else{
						logger.error("Instrument has no entry in record, will try to reload. If you continue to see this message, there may be an instrument mismatch between the client and the data provider");

						// If the load at the earlier check ran in this same call, this reload
						// usually falls inside the throttle window and gets the empty shared map.
						// It only reaches the service once the window has expired.
						data = initMIC(businessDay,mic,umic,datasetKey);
						dailyStaticRecord = data.get(instrumentID);
						if(dailyStaticRecord != null){
							payload.setDataField("PREVIOUSDAYTRADEDVOLUME", dailyStaticRecord.previousDayTradedVolume);
							payload.setDataField("ADV30", dailyStaticRecord.adv30);
							payload.setDataField("OPENPRICE", dailyStaticRecord.openPrice);
							payload.setDataField("PREVIOUSCLOSEPRICE", dailyStaticRecord.prevClosePrice);
							payload.setDataField("OPENAUCTIONPRICE", dailyStaticRecord.auctionPrice);
							payload.setDataField("OPENAUCTIONQUANTITY", dailyStaticRecord.auctionQuantity);
							payload.setDataField("DAYHIGHPRICE", dailyStaticRecord.dayHighPrice);
							payload.setDataField("DAYLOWPRICE", dailyStaticRecord.dayLowPrice);
							return listener.process(payload);
						}

						String errorMessage = "No DailyStatic data is available for instrument ID " + instrumentID + " for business day " + businessDay;
						// The requireSuccess rule applies here as in the field checks: without it,
						// the event passes through unenriched and the listener's result is
						// returned.
						if (!requireSuccess) {
								logger.warn(errorMessage);
								return listener.process(payload);
						}
						logger.error(errorMessage);
						payload.setHeaderField(HeaderFields.LAST_EXCEPTION, errorMessage);
						failurelogger.process(payload);
				}
		}

		// Reached only after a failed lookup has been sent to the failure logger under
		// requireSuccess.
		return false;

	}

}
