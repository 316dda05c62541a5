/*
 * Enriches data events with an opening auction price and quantity looked up by business day,
 * market and instrument ID, and passes selected control events through. process routes on the
 * event category: START_OF_DAY and END_OF_DAY control events go straight to the listener,
 * NOT_A_BUSINESS_DAY events are dropped, and data events go to processDataEvent. That method reads
 * MARKETBUSINESSDAY, EXCHANGEID, an optional UMIC and INSTRUMENTID, takes the day's record map
 * from a static cache or, on a miss, from the MarketDataService through initMIC, and copies the
 * matched record onto the event. For each missing input or record, requireSuccess decides between
 * forwarding the event unenriched and diverting it to failurelogger.
 */
package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.nice.cts.mdservices.centralmdservice.OpenAuctionStaticRecord;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ********************************************************************************************
 * <pre>
 * Allows enrichment with the contents of an open auction file.
 * </pre>
 * Configuration:
 * <pre>
 *  &lt;bean id=&quot;openAuctionStaticMdEnrichProcessor&quot; class=&quot;com.elratix.integration.enrich.mdcommon.LegacyOpenAuctionStaticMDEnrichProcessor&quot;&gt;
    &lt;jee:property name=&quot;listener&quot; ref=&quot;stream.terminator&quot; /&gt;
    &lt;jee:property name=&quot;enforceDeprecation&quot; value=&quot;true&quot; /&gt;
    &lt;jee:property name=&quot;marketDataService&quot; ref=&quot;marketDataService&quot; /&gt;
    &lt;jee:property name=&quot;requireSuccess&quot; value=&quot;true&quot; /&gt;
    &lt;jee:property name=&quot;failurelogger&quot; ref=&quot;stream.terminator.quarantine&quot; /&gt;
    &lt;/bean&gt;
 * </pre>
 * 
 */
public class LegacyOpenAuctionStaticMDEnrichProcessor implements DataEventProcessor, DataEventPushSource {
	private static final Logger logger = LogManager.getLogger(LegacyOpenAuctionStaticMDEnrichProcessor.class);

	/**
	 * Receives events that fail while requireSuccess is true, after LAST_EXCEPTION has been set on
	 * them; it must be configured whenever requireSuccess is true.
	 */
	private DataEventProcessor failurelogger;

	/**
	 * Defaults to false, so missing fields or records forward the event unenriched unless set
	 * otherwise; the value is also passed to the MarketDataService on every load.
	 */
	private boolean requireSuccess;
	private DataEventProcessor listener;
	private MarketDataService mdService;

	/**
	 * Defaults to true, which makes setListener report a fatal configuration failure instead of
	 * storing the listener; it must be set to false before setListener runs.
	 */
	private boolean enforceDeprecation = true;
	private FatalConfigurationFailureHandler configurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;

	public void setEnforceDeprecation(boolean enforceDeprecation) {
		this.enforceDeprecation = enforceDeprecation;
	}

	public void setMarketDataService(MarketDataService mdService) {
		this.mdService = mdService;
	}

	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}

	@Override
	public void setListener(DataEventProcessor listener) {
		// While enforcement is on, the listener field is left unset.
		if (enforceDeprecation) {
			configurationFailureHandler.handleFailure(getClass(), "You are attempting to use a deprecated bean!",
					"Please use LargeMarketLegacyDailyStaticMDEnrichProcessor. See Wiki page https://wiki.example/wiki/pages/viewpage.action?pageId=64028677 for configuration details.");
		} else {
			this.listener = listener;
		}
	}

	public void setRequireSuccess(boolean requireSuccess) {
		this.requireSuccess = requireSuccess;
	}

	/**
	 * Static, so all instances of this class share one cache; the outer key is the dataset key
	 * (business day, "_", market code) and the inner key is the instrument ID.
	 */
	private static ConcurrentMap<String, ConcurrentMap<String, OpenAuctionStaticRecord>> openAuctionStaticDataByBusinessDay_InstrumentId = new ConcurrentHashMap<String, ConcurrentMap<String, OpenAuctionStaticRecord>>();

	/*
	 * Recall that java will not pass a variable by reference, so instead we
	 * return one into the underlying variable
	 */
	private synchronized ConcurrentMap<String, OpenAuctionStaticRecord> initMIC(final String businessDay,
			final String mic, final String umic, final String datasetKey) {
		// Synchronized on this instance so it never runs two loads at once; the shared cache and
		// the dataset key are handed to the service, and the map it returns is used for this
		// event's lookup.
		return mdService.getOpenAuctionStaticRecordsMap(businessDay,
				mic, umic, datasetKey, openAuctionStaticDataByBusinessDay_InstrumentId, requireSuccess);
	}

	@Override
	public boolean process(final DataEvent payload) throws Exception {

		// EVENTCATEGORY must hold the exact name of an EventType constant; an unknown name makes
		// valueOf throw IllegalArgumentException, and a missing header throws NullPointerException
		// at toString.
		EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
		switch (thisEvent) {
		case CONTROL_EVENT:
			ControlEventType ce = ControlEventType
					.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			switch (ce) {
			// Not-a-business-day events are consumed here and never reach the listener.
			case NOT_A_BUSINESS_DAY:
				break;
			case START_OF_DAY:
				listener.process(payload);
				break;
			case END_OF_DAY:
				listener.process(payload);
				break;
			default:
				throw new IllegalArgumentException("Cannot process a control event of type " + ce);
			}
			// Control events report true whatever the listener returned.
			return true;
		case DATA_EVENT:
			return processDataEvent(payload);
		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
		}
	}

	private boolean processDataEvent(DataEvent payload) throws Exception {

		ConcurrentMap<String, OpenAuctionStaticRecord> data;

		// The casts require String values; a field of another type throws ClassCastException.
		String businessDay = (String) payload.getDataField("MARKETBUSINESSDAY");
		String mic = (String) payload.getDataField("EXCHANGEID");

		if (businessDay == null) {
			if (!requireSuccess) {
				logger.warn("MARKETBUSINESSDAY is not set, so cannot do an OpenAuction enrich");

				return skip(payload);
			} else {
				logger.error("MARKETBUSINESSDAY is not set, so cannot do an OpenAuction enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"MARKETBUSINESSDAY is not set, so cannot do an OpenAuction enrich");
				failurelogger.process(payload);

				return false;
			}
		}

		if (mic == null) {
			if (!requireSuccess) {
				logger.warn("EXCHANGEID is not set, so cannot do an OpenAuction enrich");
				return skip(payload);
			} else {
				logger.error("EXCHANGEID is not set, so cannot do an OpenAuction enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"MIC is not set, so cannot do an OpenAuction enrich");
				failurelogger.process(payload);
				return false;
			}
		}

		// Markets generally use their own identifiers when doing static data,
		// check for the field
		String umic = (String) payload.getDataField("UMIC");
		// UMIC wins when present: business day D1 with UMIC XU gives key "D1_XU"; with no UMIC and
		// EXCHANGEID XM the key is "D1_XM".
		String marketCode = umic != null ? umic : mic;
		String datasetKey = businessDay + "_" + marketCode;

		// First check we have this day's data, as if not we may or may not need
		// to reload
		data = openAuctionStaticDataByBusinessDay_InstrumentId.get(datasetKey);

		// A cache miss loads the dataset; this runs before INSTRUMENTID is checked, so an event
		// lacking it still causes a load.
		if (data == null) {
			data = initMIC(businessDay, mic, umic, datasetKey);
		}

		String instrumentID = (String) payload.getDataField("INSTRUMENTID");
		if (instrumentID == null) {
			if (!requireSuccess) {
				logger.warn("INSTRUMENTID is not set, so cannot do an OpenAuction enrich");
				return skip(payload);
			} else {
				logger.error("INSTRUMENTID is not set, so cannot do an OpenAuction enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"INSTRUMENTID is not set, so cannot do an OpenAuction enrich");
				failurelogger.process(payload);
				return false;
			}
		}

		// A found record supplies both auction fields, and the listener's result becomes this
		// method's result.
		OpenAuctionStaticRecord ir = data.get(instrumentID);
		if (ir != null) {
			payload.setDataField("OPENAUCTIONPRICE", ir.auctionPrice);
			payload.setDataField("OPENAUCTIONQUANTITY", ir.auctionQuantity);
			return listener.process(payload);
		}

		String errorMsg = "No auction data was available for instrument " + instrumentID + " for business date "
				+ businessDay;
		// With requireSuccess false a missing record is only a warning and the event continues
		// unenriched.
		if (!requireSuccess) {
			logger.warn(errorMsg);
			return skip(payload);
		}

		// Reached only when requireSuccess is true: the message is stored in LAST_EXCEPTION, the
		// event goes to failurelogger and the method returns false.
		logger.error(errorMsg);
		payload.setHeaderField(HeaderFields.LAST_EXCEPTION, errorMsg);
		failurelogger.process(payload);

		return false;
	}

	/**
	 * Forwards the event unchanged; every tolerated failure uses it so the event still reaches the
	 * listener.
	 */
	private boolean skip(final DataEvent payload) throws Exception {
		return listener.process(payload);
	}
}
