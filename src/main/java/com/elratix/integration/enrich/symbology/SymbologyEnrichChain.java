/*
 * Routes each DataEvent to one symbology filter chosen by the value of a configured key field,
 * then forwards successful events to a downstream listener. filterMap, keyfield and listener must
 * be set before process is called; failurelogger is optional. A data event that fails is marked
 * PROCESSING_FAILED by fail and handed to the failure logger. Control events are passed straight
 * through or dropped according to propagateControlEvents.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SymbologyEnrichChain implements DataEventProcessor,
		DataEventPushSource {
	private static final Logger logger = LogManager.getLogger(SymbologyEnrichChain.class);

	private DataEventProcessor listener;

	private Map<String, DataEventFilter> filterMap;

	private DataEventProcessor failurelogger;

	
	/**
	 * Defaults to true, so control events reach the listener unless this is turned off.
	 */
	private boolean propagateControlEvents = true;

	public void setPropagateControlEvents(boolean propagateControlEvents) {
		this.propagateControlEvents = propagateControlEvents;
	}

	
	private String keyfield;

	
	public void setFilterMap(Map<String, DataEventFilter> filterMap) {
		this.filterMap = filterMap;
	}

	public void setKeyField(String fieldname) {
		this.keyfield = fieldname;
	}

	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {
		// The category header is cast to EventType; if it is missing, the switch on null throws
		// NullPointerException instead of reaching the default branch.
		EventType thisEvent = (EventType) payload
				.getHeaderField(HeaderFields.EVENTCATEGORY);

		switch (thisEvent) {
			case DATA_EVENT: {
				try {

					Object filterValue = payload.getDataField(keyfield);
					if (filterValue == null) {
						fail("Unable to apply Symbology filter because the key field "
								+ keyfield + " was not populated", payload);
						return false;
					}
					// The raw key value is the lookup key, so it must equal a String key exactly;
					// a non-String value such as an Integer never matches and ends in the
					// no-mapping failure.
					DataEventFilter processor = filterMap.get(filterValue);
					if (processor == null) {
						fail("Unable to apply Symbology filter because no mapping is provided for symbology of type '"
								+ filterValue + "'", payload);
						return false;
					} else {// If we had a mapping we should process it
						// The filters here write their reason to LAST_EXCEPTION before returning
						// false, and fail appends that reason after the filter's toString text.
						if (!processor.process(payload)) {
							// the filter rejected the event
							fail(processor.toString(), payload);
							return false;
						}

						// record the fact that everything really did go ok
						payload.setHeaderField(HeaderFields.ENCODING,
								DataEventConstants.ENCODING_NORMAL);

						// ENCODING is set to normal only after the filter succeeds, and the
						// listener's result becomes this method's result.
						return listener.process(payload);

					}

				} catch (RetryException re) {
					// A RetryException from the filter or the listener is only logged at warn and
					// returned as false. fail is not called, so the event is not marked failed and
					// the failure logger never sees it.
					String msg = re.getMessage();
					String originatorID = payload.getHeader()
							.get(HeaderFields.ORIGINATOR_ID).toString();

					payload.setHeaderField(HeaderFields.LAST_EXCEPTION, msg);
					
					logger.warn("Message " + originatorID
							+ " will be retried due to : '" + msg + "'");

					return false;
				} catch (Exception e) {
					// if another bug causes an unexpected exception to be
					// thrown,
					// this shouldn't take down the message flow
					String msg = e.getMessage();
					// An exception without a message falls back to toString, so the text handed to
					// fail is not null.
					if (msg == null) {
						msg = e.toString();
					}
					payload.getHeader().put(HeaderFields.LAST_EXCEPTION, msg);
					fail(this.getClass().getSimpleName(), payload);
					return false;
				}
		}		
			case CONTROL_EVENT: {
				if (propagateControlEvents) {
					return listener.process(payload);
				} else {
					// With propagation off, control events are swallowed and reported as not
					// processed.
					return false;
				}
			}
			default:
				throw new UnsupportedOperationException(
						"Cannot handle an event of type " + thisEvent);
				
			}
			
	}

	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	/**
	 * Builds "details:lastException", or just the details when that header is empty, marks
	 * PROCESSING_FAILED, logs at info and passes the event to failurelogger if one is set. A
	 * NullPointerException raised anywhere inside is logged and swallowed; other exceptions,
	 * including those from the failure logger, propagate to the caller.
	 */
	private void fail(String errorDetails, DataEvent payload) throws Exception {

		try {

			String originatorID = payload.getHeader()
					.get(HeaderFields.ORIGINATOR_ID).toString();

			Object failureData = payload.getHeader().get(
					HeaderFields.LAST_EXCEPTION);

			String errorMessage = errorDetails;
			if (failureData != null) {
				errorMessage += ":";
				errorMessage += failureData.toString();
			}

			payload.setHeaderField(HeaderFields.PROCESSING_STATE,
					DataEventConstants.PROCESSING_FAILED);

			logger.info("Message " + originatorID
					+ " did not meet required common criteria: '" + errorMessage
					+ "'");

			if (failurelogger != null) {
				failurelogger.process(payload);
			}

		} catch (NullPointerException npe) {
			logger.info("caught npe while failing item:", npe);
		}
	}
}
