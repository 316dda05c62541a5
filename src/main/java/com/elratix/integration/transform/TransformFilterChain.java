package com.elratix.integration.transform;

import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

/**
 * This is the master transformer bean.
 * It will interpret incoming DataEvent objects and will either:
 * - ignore the object
 * - send the object on to its listener
 * 
 * Its behaviour is controlled by a set of filters, which are then applied to all incoming messages of type DataEvent. 
 * Each new message will be discarded as soon as it hits a filter that does not return 'true'.
 *
 */
public class TransformFilterChain implements DataEventProcessor, DataEventPushSource, BeanNameAware, Serializable {

	private static final Logger logger = LogManager.getLogger(TransformFilterChain.class);
	private DataEventProcessor listener;
	private boolean calculateBusinessDateFromCalendar = false; //If set to true then the system date will be used to validate the event, if false then the business date sent with the event will be used.
	private List<DataEventFilter> filterChain;
	private DataEventProcessor failurelogger;
	private String beanName = "";
	public static final String BUSINESS_DATE_FORMAT = "yyyyMMdd";

	private boolean propagateControlEvents = true;

	@Override
	public void setBeanName(String beanName){
		this.beanName = beanName;
	}

	/**
	 * Whether or not control events should be propagated on (after they have been processed) or not.  The default is to propagate.
	 * 
	 * @param propagateControlEvents
	 */
	public void setPropagateControlEvents(boolean propagateControlEvents){
		this.propagateControlEvents = propagateControlEvents;
	}

	public void setCalculateBusinessDateFromCalendar(boolean calculateBusinessDateFromCalendar){
		this.calculateBusinessDateFromCalendar = calculateBusinessDateFromCalendar;
	}

	/**
	 * Initialises the filter chain filters from a list.
	 */
	public void setFilterChain(List<DataEventFilter> filterChain) {
		// The list is copied, so later changes to the caller's list do not alter the chain.
		this.filterChain = new LinkedList<DataEventFilter>(filterChain);
	}

	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}



	/**
	 * All this does is calls processEvent, and forwards the result to the listener if it is valid.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception{
		Optional<DataEvent> res = processEvent(payload);
		if(res.isPresent()){
			// The listener must be set before any event passes the chain. A dropped event returns
			// false without reaching the listener.
			return listener.process(res.get());
		}
		return false;
	}

	/**
	 * Runs the payload through the filter chain and returns it if it should be passed on.
	 * @throws Exception 
	 */
	public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

		logger.debug(beanName + " has received a message");
		// The EVENTCATEGORY header must name an EventType constant. A missing header becomes
		// "null", and the exception from valueOf is thrown outside the try block, so it reaches
		// the caller.
		EventType thisEvent = EventType.valueOf((String.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY))));

		switch(thisEvent){
		case DATA_EVENT:
			try {
				// With no chain set, every data event passes unchanged apart from its encoding
				// header.
				if(filterChain != null) {
					for (DataEventFilter processor: filterChain) {
						// The first filter that returns false stops the chain; later filters never
						// see the event.
						if ( !processor.process(payload)) {
							fail(processor.toString(), payload);
							return Optional.empty();
						}
					}
				}
				payload.setHeaderField(HeaderFields.ENCODING, DataEventConstants.ENCODING_NORMAL);
				return Optional.of(payload);

			} catch (RetryException re) {
				String msg = re.getMessage();
				String originatorID = payload.getHeader().get(HeaderFields.ORIGINATOR_ID).toString();
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION, msg);
				logger.warn("Message " + originatorID + " will be retried due to : '" + msg + "'");
				return Optional.empty();

			} catch (Exception e) {
				String msg = e.getMessage();
				// Some exceptions carry no message, so toString() keeps the recorded reason
				// non-null.
				if(msg == null) {
					msg =  e.toString();
				}
				payload.getHeader().put(HeaderFields.LAST_EXCEPTION, msg );
				fail(getClass().getSimpleName(), payload);
				logger.error(HeaderFields.LAST_EXCEPTION,e);
				return Optional.empty();
			}

		case CONTROL_EVENT:
			// The EVENTTYPE data field must name a ControlEventTypeEnum constant.
			ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			if(!propagateControlEvents){
				logger.info("Got a Control Event - these may be proccessed but will not be propagated by this class");
			}
			
			switch (ce) {
			// Falls through, so NOT_A_BUSINESS_DAY is handled exactly like END_OF_DAY.
			case NOT_A_BUSINESS_DAY:
				
			case END_OF_DAY:
                // Filters run even when propagation is off. Here, exceptions thrown by filters are
                // not caught and reach the caller.
                if (filterChain != null)
                for (DataEventFilter processor: filterChain) {
                    if (!processor.process(payload)) {
                        fail(processor.toString(), payload);
                        return Optional.empty();
                    }
                }
                
				if(propagateControlEvents){
	                return Optional.of(payload);
				}else{
					return Optional.empty();
				}
			case START_OF_DAY:
				logger.info("got START OF DAY event.");
				DateFormat df = new SimpleDateFormat(BUSINESS_DATE_FORMAT);
				// From the calendar, the date applies to every market ("*") and is today's date in
				// the default time zone.
				String market = "*";
				String businessDay = df.format(new Date());
				if(! calculateBusinessDateFromCalendar) {
					// Otherwise the event must carry MARKET and BUSINESSDATE data fields.
					market = payload.getDataField("MARKET").toString();
					businessDay = payload.getDataField("BUSINESSDATE").toString();
				}
				logger.info("Setting validation business date for market " + market + " to be " + businessDay);
				// Every filter gets the new business day before the start-of-day event passes
				// through, so they check it against the new date.
				if(filterChain != null)
				for(DataEventFilter processor : filterChain) {
					processor.setBusinessDay(market, businessDay);
				}				
                                //We force any SOD processors to actually do something
                                if(propagateControlEvents){
                                    if (filterChain != null)
                                    for (DataEventFilter processor: filterChain) {
                                      if ( !processor.process(payload)) {
                                            fail(processor.toString(), payload);
                                            return Optional.empty();

                                      }
                                    }
                                    
                                    return Optional.of(payload);
                                }else{
                                        // With propagation off, filters receive only the business
                                        // day and never the start-of-day event itself.
                                        return Optional.empty();
                                }
			default:
				// Other control event types are dropped without reaching the filters.
				return Optional.empty();
			}

		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);


		}
	}

	@Override
	public void setListener(DataEventProcessor listener)
	{
		this.listener = listener;
	}

	private void fail(String errorDetails, DataEvent payload) throws Exception
	{
		try{
			// A missing ORIGINATOR_ID, or a NullPointerException from the failure logger, ends up
			// in the catch below. If the ID is missing, PROCESSING_STATE is not set and the
			// failure logger is not called.
			String originatorID = payload.getHeader().get(HeaderFields.ORIGINATOR_ID).toString();
			Object failureData = payload.getHeader().get(HeaderFields.LAST_EXCEPTION);

			String errorMessage =  errorDetails;
			if(failureData != null) {
				// The logged reason reads "<filter>:<last exception>" when an exception was
				// recorded.
				errorMessage += ":";
				errorMessage += failureData.toString();
			}
			payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_FAILED);
			logger.info("Message " + originatorID + " did not meet required transform criteria: '" + errorMessage + "'");
			if(failurelogger != null) {
				failurelogger.process(payload);
			}
		}catch(NullPointerException npe){
			logger.info("caught npe while failing item:", npe);
		}

	}

}
