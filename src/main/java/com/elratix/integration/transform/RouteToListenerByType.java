/*
 * Picks a downstream processor for each event by reading one route value from either the header or
 * the data map. Its text is matched against the regular-expression keys of listenerMap, the first
 * matching key in the map's iteration order wins, and that processor's result is returned. A
 * missing route value or an unmatched one marks the event failed and hands it to failurelogger,
 * unless the corresponding flag is turned off. Header or data routing is chosen through its
 * setter, and switching to the other kind afterwards throws.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Routes payloads according to a configured header or data field, and passes each to the listener
 * whose key pattern matches the field value.
 */

public class RouteToListenerByType implements DataEventProcessor, BeanNameAware, Serializable  {
	protected static final Logger logger = LogManager.getLogger(RouteToListenerByType.class);

    /**
     * Holds a data field name when routing on data, or the HeaderFields value resolved from a name
     * when routing on the header.
     */
    protected Object routeField;
    protected  boolean routeOnData = false;  
    protected Map<String, DataEventProcessor> listenerMap;
    protected DataEventProcessor failurelogger;
    protected boolean failIfNoRouteField = true;
    protected boolean failIfNoRouteFound = true;
	private String beanName ="";
	
	@Override
	public boolean process(DataEvent payload) throws Exception {		
		logger.debug(beanName  + " processing payload");
		if(payload == null){
			logger.error("Received null DataEvent payload - cannot process");
			// A null payload throws instead of going through fail.
			throw new IllegalArgumentException("Received null DataEvent payload - cannot process");
		}else{
			Object routeValue = null;
			if(routeOnData) {
                routeValue = payload.getDataField(routeField);				
			}else{				
                routeValue = payload.getHeader().get(routeField);                
			}
			// With failIfNoRouteField off, a null value carries on, matches no key because of the
			// null check below, and then takes the no-route branch.
			if(routeValue == null && failIfNoRouteField){
				payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Routing field " + routeField + " is required by the configuration, but is missing from the message");
				fail(payload);
				return false;
			}			
			DataEventProcessor processor = null;
			Iterator<String> it = listenerMap.keySet().iterator();
			while(it.hasNext()) {
				String processorKey = it.next();
				// String.matches needs the whole value to match, so a key FX.* routes FXSPOT and a
				// key FX does not; with overlapping keys the result depends on the map's iteration
				// order.
				if (routeValue != null && routeValue.toString().matches(processorKey)) {
					processor = listenerMap.get(processorKey);
					break;
				}
			}
			if(processor == null ){
				if(failIfNoRouteFound){
					payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Routing field " + routeField + " value "+ routeValue +" is required to have a matching routing rule in the configuration, but none was supplied");
					fail(payload);
				}else{
					logger.debug("No matching route found for route value '"+routeValue+"' - discarding message.");
				}
				// Both unrouted paths return false, and only with failIfNoRouteFound does the
				// event reach failurelogger.
				return false;
			}else{
				return processor.process(payload);
			}
		}
	}
	/**
	 * Marks the payload failed, logs it, and passes it to failurelogger when set. An absent
	 * ORIGINATOR_ID or LAST_EXCEPTION is logged as "null"; a NullPointerException from
	 * failurelogger is logged as an error.
	 */
	private void fail(DataEvent payload) throws Exception {
		try {			
			String originatorID = String.valueOf(payload.getHeader().get(HeaderFields.ORIGINATOR_ID));
			String errorMessage  = String.valueOf(payload.getHeader().get(HeaderFields.LAST_EXCEPTION));
			payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_FAILED);
			logger.info("Message "+originatorID+" did not meet routing criteria: '"+errorMessage+"'");		
			// Exceptions from failurelogger other than NullPointerException reach the caller of
			// process.
			if(failurelogger != null)	failurelogger.process(payload);
		} catch (NullPointerException npe) {
			logger.error("NullPointerException while passing failed message to the failure logger", npe);
		}
	}	
	public void setFailurelogger(DataEventProcessor failurelogger) {
       this.failurelogger = failurelogger;
	}
	public void setFailIfNoRouteField(boolean failIfNoRouteField) {
       this.failIfNoRouteField = failIfNoRouteField;
	}	
	public void setFailIfNoRouteFound(boolean failIfNoRouteFound) {
        this.failIfNoRouteFound = failIfNoRouteFound;
	}	
	public void setRouteOnDataField(String routeOnDataField) {
        // Calling this twice just replaces the field name; only a switch away from an already set
        // header field is refused.
        if(routeField != null && !routeOnData) throw new IllegalArgumentException("Cannot route on data field to " + routeOnDataField + " - it was already set to route on header field '"+ routeField+"'. Please check the configuration.");
        this.routeOnData = true;
        this.routeField = routeOnDataField;
	}	
	public void setRouteOnHeaderField(String routeOnHeaderField) {
        if(routeField != null && routeOnData) throw new IllegalArgumentException("Cannot route on header field to " + routeOnHeaderField + " - it was already set to route on data field '"+ routeField+"'. Please check the configuration.");
        if(HeaderFields.valueOf(routeOnHeaderField) == null) logger.warn("We were asked to route on header field "+routeOnHeaderField+" but there is no such field defined. This is likely to result in messages being rejected, or in default routing being used.");                
        this.routeOnData = false;
        // The stored route field is the HeaderFields value for this name, so header lookups use
        // that constant and not the raw string.
        this.routeField = HeaderFields.valueOf(routeOnHeaderField);
	}
	public void setListenerMap(Map<String, DataEventProcessor> listenerMap) {
        this.listenerMap = listenerMap;
	}

	@Override
	public void setBeanName(String s) {
		// The bean name only labels the debug log in process.
		beanName = s;		
	}

	/**
	 * Returns the configured route field, either the data field name or the HeaderFields value.
	 */
	public Object getIndicator() {
		return routeField;
	}
}
