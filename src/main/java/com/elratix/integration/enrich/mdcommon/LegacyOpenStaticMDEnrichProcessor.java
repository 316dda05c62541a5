/*
 * Enriches data events with an open price and a previous close price looked up by business day,
 * market and instrument ID, and passes selected control events through. process dispatches on the
 * event category: START_OF_DAY and END_OF_DAY control events are forwarded to the listener,
 * NOT_A_BUSINESS_DAY events are dropped, and data events go to processDataEvent. That method reads
 * MARKETBUSINESSDAY, EXCHANGEID, an optional UMIC and INSTRUMENTID, fetches the day's record map
 * from a static cache or, when absent, from the MarketDataService via initMIC, and copies the
 * matching record onto the event. requireSuccess decides whether each missing input or record
 * forwards the event unenriched or sends it to failurelogger.
 */
package com.elratix.integration.enrich.mdcommon;

import com.nice.cts.mdservices.centralmdservice.MarketDataService;
import com.nice.cts.mdservices.centralmdservice.OpenStaticRecord;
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
 * Allows enrichment with open price and previous close price from open static data.
 * </pre>
 * Configuration:
 * <pre>
 *  &lt;bean id=&quot;openStaticMdEnrichProcessor&quot; class=&quot;com.elratix.integration.enrich.mdcommon.LegacyOpenStaticMDEnrichProcessor&quot;&gt;
    &lt;jee:property name=&quot;listener&quot; ref=&quot;stream.terminator&quot; /&gt;
    &lt;jee:property name=&quot;enforceDeprecation&quot; value=&quot;true&quot; /&gt;
    &lt;jee:property name=&quot;marketDataService&quot; ref=&quot;marketDataService&quot; /&gt;
    &lt;jee:property name=&quot;requireSuccess&quot; value=&quot;true&quot; /&gt;
    &lt;jee:property name=&quot;failurelogger&quot; ref=&quot;stream.terminator.quarantine&quot; /&gt;
    &lt;/bean&gt;
 * </pre>
 * 
 */
public class LegacyOpenStaticMDEnrichProcessor implements DataEventProcessor, DataEventPushSource {
	private static final Logger logger = LogManager.getLogger(LegacyOpenStaticMDEnrichProcessor.class);

	/**
	 * Gets events that fail while requireSuccess is true, with LAST_EXCEPTION already set; it
	 * needs to be configured whenever requireSuccess is true.
	 */
	private DataEventProcessor failurelogger;
	/**
	 * Defaults to false, so gaps in input or data are tolerated unless configured otherwise; the
	 * flag is also passed to the MarketDataService on each load.
	 */
	private boolean requireSuccess;
	private DataEventProcessor listener;
	private MarketDataService mdService;

	/**
	 * Defaults to true, in which case setListener reports a fatal configuration failure rather
	 * than keeping the listener; set it to false before setListener is called.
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
		// With enforcement on, the listener field is never assigned.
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
	 * Static, so one cache serves all instances of this class; outer keys are dataset keys
	 * (business day, "_", market code) and inner keys are instrument IDs.
	 */
	private static ConcurrentMap<String, ConcurrentMap<String, OpenStaticRecord>> openStaticDataByBusinessDay_InstrumentId = new ConcurrentHashMap<String, ConcurrentMap<String, OpenStaticRecord>>();

	/*
	 * Recall that java will not pass a variable by reference, so instead we
	 * return one into the underlying variable
	 */
	private synchronized ConcurrentMap<String, OpenStaticRecord> initMIC(final String businessDay, final String mic,
			final String umic, final String datasetKey) {
		// Synchronized on this instance so it runs one load at a time; the service receives the
		// shared cache and the dataset key, and the map it returns serves this event's lookup.
		return mdService.getOpenStaticRecordsMap(businessDay, mic, umic,
				datasetKey, openStaticDataByBusinessDay_InstrumentId, requireSuccess);
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {

		// EVENTCATEGORY must name an EventType constant exactly; an unknown name throws
		// IllegalArgumentException from valueOf and a missing header throws NullPointerException
		// at toString.
		EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
		switch (thisEvent) {
		case CONTROL_EVENT:
			ControlEventType ce = ControlEventType
					.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			switch (ce) {
			// Not-a-business-day events stop here and are not forwarded.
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
			// Every handled control event yields true regardless of the listener's result.
			return true;
		case DATA_EVENT:
			return processDataEvent(payload);
		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
		}
	}

	private boolean processDataEvent(DataEvent payload) throws Exception {

		ConcurrentMap<String, OpenStaticRecord> data;

		// Both fields must be Strings or the cast throws ClassCastException.
		String businessDay = (String) payload.getDataField("MARKETBUSINESSDAY");
		String mic = (String) payload.getDataField("EXCHANGEID");

		if (businessDay == null) {
			if (!requireSuccess) {
				logger.warn("MARKETBUSINESSDAY is not set, so cannot do an OpenStatic enrich");

				return skip(payload);
			} else {
				logger.error("MARKETBUSINESSDAY is not set, so cannot do an OpenStatic enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"MARKETBUSINESSDAY is not set, so cannot do an OpenStatic enrich");
				failurelogger.process(payload);

				return false;
			}
		}

		if (mic == null) {
			if (!requireSuccess) {
				logger.warn("EXCHANGEID is not set, so cannot do an OpenStatic enrich");
				return skip(payload);
			} else {
				logger.error("EXCHANGEID is not set, so cannot do an OpenStatic enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"MIC is not set, so cannot do an OpenStatic enrich");
				failurelogger.process(payload);
				return false;
			}
		}

		// Markets generally use their own identifiers when doing static data,
		// check for the field
		String umic = (String) payload.getDataField("UMIC");
		// UMIC overrides EXCHANGEID: day D1 with UMIC XU builds "D1_XU"; without UMIC and with
		// EXCHANGEID XM it builds "D1_XM".
		String marketCode = umic != null ? umic : mic;
		String datasetKey = businessDay + "_" + marketCode;

		// First check we have this day's data, as if not we may or may not need
		// to reload
		data = openStaticDataByBusinessDay_InstrumentId.get(datasetKey);

		// On a miss the dataset is loaded, before INSTRUMENTID is checked, so even an event
		// without one triggers the load.
		if (data == null) {
			data = initMIC(businessDay, mic, umic, datasetKey);
		}

		String instrumentID = (String) payload.getDataField("INSTRUMENTID");
		if (instrumentID == null) {
			if (!requireSuccess) {
				logger.warn("INSTRUMENTID is not set, so cannot do an OpenStatic enrich");
				return skip(payload);
			} else {
				logger.error("INSTRUMENTID is not set, so cannot do an OpenStatic enrich");
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION,
						"INSTRUMENTID is not set, so cannot do an OpenStatic enrich");
				failurelogger.process(payload);
				return false;
			}
		}

		// A matching record sets both price fields, and the listener's result is returned.
		OpenStaticRecord ir = data.get(instrumentID);
		if (ir != null) {
			payload.setDataField("OPENPRICE", ir.openPrice);
			payload.setDataField("PREVIOUSCLOSEPRICE", ir.prevClosePrice);
			return listener.process(payload);
		}

		String errorMsg = "No open static data was available for instrument " + instrumentID + " for business date "
				+ businessDay;
		// When requireSuccess is false a missing record is logged as a warning and the event
		// passes on unenriched.
		if (!requireSuccess) {
			logger.warn(errorMsg);
			return skip(payload);
		}

		// Only reached with requireSuccess true: the message goes into LAST_EXCEPTION, the event
		// is handed to failurelogger and false is returned.
		logger.error(errorMsg);
		payload.setHeaderField(HeaderFields.LAST_EXCEPTION, errorMsg);
		failurelogger.process(payload);

		return false;
	}

	/**
	 * Passes the event on unchanged; all tolerated failures go through here so the listener still
	 * sees the event.
	 */
	private boolean skip(DataEvent payload) throws Exception {
		return listener.process(payload);
	}
}
