/*
 * Holds data events in arrival order inside a sliding time window so that, of several executions
 * sharing a key built from configured fields, only one reaches the listener and the rest go to an
 * optional failure logger. process sends executions through addToMapOfExecutions, which queues
 * them in orderedDataEventList and, when they qualify, groups them by key in uniqueExecutionsMap;
 * other data events are only queued. Before anything is queued, checkWindowAndRemoveMessages
 * flushes aged entries from the head, and an exec leaving the window triggers deduplication of its
 * whole key group. END_OF_DAY deduplicates every group and flushes the queue; a dropped exec must
 * leave both collections together.
 */
package com.elratix.integration.transform.filters;

import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class expects all incoming messages to be in time order - if not, chaos will ensue.
 * It also expects the field indicated by 'EPOCH_TIMESTAMP_FIELD' to be set with a long
 * representing the timestamp of the message in milliseconds since epoch.
 * 
 * If there's anything it cannot filter, then whatever it doesn't know what to do with, then it 
 * will be sent on to the listener.
 *
 */
public class DuplicateExecutionFilter implements DataEventProcessor, DataEventPushSource{
	
	private static final Logger LOGGER = LogManager.getLogger(DuplicateExecutionFilter.class);
	/**
	 * Data field read by process; only the string EXEC marks an execution, and any other value or
	 * a missing field is treated as an order/amend/cancel.
	 */
	public static final String MESSAGE_TYPE_FIELD = "EVENTTYPE";
	public enum MessageType{EXEC,ORDER}

	/**
	 * Field names read in this order by getKeyFromDataEvent, so reordering the list changes every
	 * key; init rejects an empty list.
	 */
	private List<String> fieldsWhichDefineDuplicateExec = new ArrayList<String>();
	/**
	 * A held message leaves the window once a newer message arrives more than this many
	 * milliseconds after it; the default is 30 seconds.
	 */
	private long windowSizeInMilliseconds = 30000;
	/**
	 * listener receives everything forwarded; failurelogger, when set, receives dropped
	 * duplicates, which are otherwise only logged.
	 */
	private DataEventProcessor listener, failurelogger;
	/**
	 * Name of the data field holding the epoch-millisecond timestamp as a Long; init rejects the
	 * initial value, so it must be set before init runs.
	 */
	public String EPOCH_TIMESTAMP_FIELD = "";
	/**
	 * Only FIRST changes behaviour; every other value, unknown ones included, keeps the last
	 * include of a key.
	 */
	private String executionToKeep = "LAST";
	/**
	 * An exec matching every pair here is an exclude: it is dropped whenever its key group also
	 * holds an include at deduplication time.
	 */
	private Map<String,String> excludeDuplicateTransactionsFromFilterWhenTheseValuesFound = new HashMap<String,String>();
	/**
	 * An exec matching every pair here, or any exec when the map is empty, is an include and
	 * competes to be the one exec kept per key.
	 */
	private Map<String,String> includeDuplicateTransactionsInFilterWhenTheseValuesFound = new HashMap<String,String>();
	/**
	 * Execs held per key in arrival order, filled only with includes and excludes; groups shrink
	 * as their execs leave the window, and the whole map is cleared at START_OF_DAY and
	 * END_OF_DAY.
	 */
	private Map<AggregateKey,List<DataEvent>> uniqueExecutionsMap = new ConcurrentHashMap<AggregateKey,List<DataEvent>>();
	/**
	 * Every held message, orders and execs alike, oldest first; the head's timestamp is what the
	 * window check compares against.
	 */
	private LinkedList<DataEventAndType> orderedDataEventList = new LinkedList<DataEventAndType>();
	private long latestTimestamp = 0, latestTimeoutTimestampdone = 0;
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	private FatalConfigurationFailureHandler fatalConfigurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;
	
	/**
	 * Must run after the setters: it reports a missing timestamp field or empty key list through
	 * fatalConfigurationFailureHandler and logs the keep policy in force.
	 */
	public void init() {
		if("".equals(EPOCH_TIMESTAMP_FIELD)){
			fatalConfigurationFailureHandler.handleFailure(this.getClass(), "No EPOCH_TIMESTAMP_FIELD field is specified.", "Please specify a field header which contains the epoch timestamp of the execution for the property 'EPOCH_TIMESTAMP_FIELD'");
		}
		LOGGER.info("Will look for epoch timestamp in the field '" + EPOCH_TIMESTAMP_FIELD + "'");
		if(fieldsWhichDefineDuplicateExec.size() == 0){
			fatalConfigurationFailureHandler.handleFailure(this.getClass(), "No fields to filter have been specified.", "Please specify a list of fields for the property 'fieldsWhichDefineDuplicateExec' and restart.");
		}
		LOGGER.info("Will look for duplicate executions based on the following fields: " + fieldsWhichDefineDuplicateExec.toString());	
		if("FIRST".equals(executionToKeep)){
			LOGGER.info("Will keep the first occurence of each duplicate execution");
		}
		else if("LAST".equals(executionToKeep)){
			LOGGER.info("Will keep the last occurence of each duplicate execution");
		}
		else{
			LOGGER.info("Unknown value: '" + executionToKeep + "'. Will default to keep the last occurence of each duplicate execution.");
		}
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception {
		
		LOGGER.debug("Received message");
		
		// The header must hold an EventType; if it is missing, the switch throws
		// NullPointerException.
		EventType thisEvent = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);
		switch(thisEvent){
			case DATA_EVENT:
				Object messageType = payload.getDataField(MESSAGE_TYPE_FIELD);
				boolean exec = (messageType!=null && messageType.toString().equals("EXEC"));
				if(exec){
					// false means the exec is older than the head of the window, so it is
					// forwarded at once without deduplication.
					if(!addToMapOfExecutions(payload)){
						return listener.process(payload);
					}
				}
				else{ // means its an order/amend/cancel and we stick it in our list of messages		
					// As with execs, an out-of-order message is forwarded unfiltered; otherwise
					// older entries have already been flushed before this one is queued.
					if(!checkWindowAndRemoveMessages(payload))
						return listener.process(payload);
					LOGGER.debug("Adding order/amend/cancel to list without filterting");
					orderedDataEventList.add(new DataEventAndType(payload, MessageType.ORDER));
				}
				// Held data events return true even though the listener has not seen them yet.
				return true;
			case CONTROL_EVENT:
				// The control type comes from a data field, not a header; a value with no matching
				// ControlEventType makes valueOf throw IllegalArgumentException.
				ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
				switch(ce){
				// Swallowed here; the listener never receives it.
				case NOT_A_BUSINESS_DAY:
					return true;
				case START_OF_DAY:
					LOGGER.info("Received a START OF DAY message - clearing map");
					// Only the key map is cleared; messages already in orderedDataEventList stay
					// queued and are flushed by the window later.
					uniqueExecutionsMap.clear();
					return listener.process(payload);
				case END_OF_DAY:
					LOGGER.info("Received a DONE FOR DAY message - will empty map and filter executions we have");
					// Deduplication must come first because it removes dropped execs from
					// orderedDataEventList; the control event is forwarded only after every held
					// message.
					removeDuplicatesFromAllKeys();
					for(DataEventAndType det : orderedDataEventList){
						sendToListener(det);
					}
					orderedDataEventList.clear();
					uniqueExecutionsMap.clear();
					return listener.process(payload);
				default:
					throw new IllegalArgumentException("Cannot process a control event of type " + ce);
				}
			default:
				LOGGER.warn("Unsupported Event Type");
				return listener.process(payload);
		}
		
			
	}
	
	protected boolean addToMapOfExecutions(DataEvent payload) {
		
		if(!checkWindowAndRemoveMessages(payload))
			return false;
		
		// Add to our ordered list in case its the first message we've seen with this key
		AggregateKey aggKey = getKeyFromDataEvent(payload);
		// Every exec is queued for ordered output, whether or not it joins the key map below.
		orderedDataEventList.add(new DataEventAndType(payload, MessageType.EXEC, aggKey));
		
		// With no include mappings configured, isIncludeExec is always true, so every exec is held
		// in the map.
		if(isExcludeExec(payload) || isIncludeExec(payload)){// only add the execution to our map of unique execs
			LOGGER.debug("Adding execution to our hashmap");
			List<DataEvent> execsList = uniqueExecutionsMap.get(aggKey);
			if(execsList==null){ // first exec we've seen with this key within this window
				execsList = new ArrayList<DataEvent>();
				uniqueExecutionsMap.put(aggKey, execsList);
			}
			execsList.add(payload);	
		}
		
		return true;
	}

	private boolean checkWindowAndRemoveMessages(DataEvent payload) {
		LOGGER.debug("Checking window");
		long newEndOfWindow = getTimestampFromDataEvent(payload);
		if(orderedDataEventList.size()==0) return true; // nothing to check then
		DataEventAndType det = orderedDataEventList.getFirst();
		long firstPayloadTimestamp = getTimestampFromDataEvent(det.payload);
		if(newEndOfWindow<firstPayloadTimestamp){
			LOGGER.error("This message has a timestamp of " + newEndOfWindow + " which is before our window!! Sending to listener, without filtering. This bean expects all messages to come in time order");
			return false;
		}
		// Example with a 30000 ms window and a head at 1000: a new message at 31000 gives 1000,
		// not greater, so the head stays; at 31001 it gives 1001 and the head is flushed.
		while(newEndOfWindow-windowSizeInMilliseconds>firstPayloadTimestamp){ // the oldest message has fallen outside the window
			LOGGER.debug(newEndOfWindow + " - " + windowSizeInMilliseconds + " = (" + (newEndOfWindow-windowSizeInMilliseconds) + ") > " + firstPayloadTimestamp);
			sendOrDiscardMessagesOutsideWindow();
			// Stop once the list is empty, as getFirst on an empty LinkedList throws
			// NoSuchElementException.
			if(orderedDataEventList.size()==0) break;;
			firstPayloadTimestamp = getTimestampFromDataEvent(orderedDataEventList.getFirst().payload);
		}
		
		return true;
	}

	/**
	 * Handles the head entry: an order is forwarded and removed, while for an exec the whole key
	 * group is deduplicated first, which may drop the head itself, and the head is forwarded only
	 * if it survived.
	 */
	private void sendOrDiscardMessagesOutsideWindow() {
		DataEventAndType det = orderedDataEventList.getFirst();
		DataEvent remainingExecForKey = null;
		
		if(det.type==MessageType.ORDER){
			sendToListener(det);
			orderedDataEventList.removeFirst();
			return;
		}				
		if(det.type==MessageType.EXEC){
			List<DataEvent> listOfDuplicates = uniqueExecutionsMap.get(det.key);
			if(listOfDuplicates!=null){ // null if no executions are held for this key
				remainingExecForKey = removeDuplicatesFromLinkedList(listOfDuplicates, det.key);
			}
			// check that our nice clean execution is at the head of the list of messages
			// (an exclude head may have left it, and with it the whole list)
			if(!orderedDataEventList.isEmpty() && orderedDataEventList.getFirst().payload.equals(det.payload)){
				LOGGER.debug("Sending message to listener");
				DataEventAndType detToSend = orderedDataEventList.removeFirst();
				sendToListener(detToSend);	
				if(listOfDuplicates!=null){
					listOfDuplicates.remove(det.payload);
					// The key leaves the map only when the exec just sent was the one chosen to
					// keep and nothing else remains in its group.
					if(det.payload.equals(remainingExecForKey) && listOfDuplicates.size()==0){
						LOGGER.debug("Removing key " + det.key.toString() + " from our map");
						uniqueExecutionsMap.remove(det.key);
					}
				}
			}
		}
		
	}

	private void removeDuplicatesFromAllKeys() {
		for(Entry<AggregateKey, List<DataEvent>> entry : uniqueExecutionsMap.entrySet()){
			removeDuplicatesFromLinkedList(entry.getValue(),entry.getKey());
		}
	}
	
	/**
	 * Returns the include chosen to keep, or null when the group is empty or holds no include.
	 * Example with LAST: includes A and B plus exclude X for one key send A and X to the failure
	 * logger and return B; with FIRST, A is returned.
	 */
	private DataEvent removeDuplicatesFromLinkedList(List<DataEvent> listOfExecs, AggregateKey key){
		
		LOGGER.debug("Removing duplicates for executions with key: " + key.toString() + " - found " + listOfExecs.size() + " executions");
		
		if(listOfExecs.size()<1) return null;
		boolean isAnInclude = false;
		DataEvent execToKeep = null;		
		List<DataEvent> finalListOfExecsToFilter = new ArrayList<DataEvent>(); 
		
		// The loops below iterate over a copy because they remove from listOfExecs as they go.
		List<DataEvent> copy = new ArrayList<DataEvent>(listOfExecs);
		
		for(DataEvent exec : copy){
			if(isIncludeExec(exec)){ // we only want to remove duplicates 
				isAnInclude = true;
				finalListOfExecsToFilter.add(exec);
				// Any value other than FIRST takes the latest include, matching the LAST default.
				if(executionToKeep.equals("FIRST")){
					if(execToKeep==null){
						execToKeep = exec;
					}
				}
				else{
					execToKeep = exec;
				}
			}
		}
		
		if(isAnInclude){
			// get rid of any excludeDuplicatesFromFilter ones
			for(DataEvent exec : copy){
				if(isExcludeExec(exec)){
					// sendToFailureLogger also takes the exec out of orderedDataEventList, so it
					// is never forwarded.
					sendToFailureLogger(key,exec);
					listOfExecs.remove(exec);
				}
			}
			
			// now filter any duplicate executions
			for(DataEvent exec : finalListOfExecsToFilter){
				if(!exec.equals(execToKeep)){
					sendToFailureLogger(key,exec);
					listOfExecs.remove(exec);
				}	
			}
		}
		else{
			// Nothing is removed here, so these excludes stay queued and reach the listener as
			// they leave the window.
			LOGGER.error("Couldn't find any executions to include in our filtering, just excludes. Will therefore send all excludes to listener");
		}
		return execToKeep;
	}

	/**
	 * Listener failures are logged without the exception and otherwise ignored, so one failing
	 * message does not stop a flush loop.
	 */
	private void sendToListener(DataEventAndType det) {
		try{
			listener.process(det.payload);
		}
		catch(Exception e){
			LOGGER.error("Exception sending to listener");
		}
	}

	private long getTimestampFromDataEvent(DataEvent payload) {
		// A missing field yields 0, which is earlier than any positive head timestamp, so such a
		// message is forwarded unfiltered whenever anything is held.
		Object timeobj = payload.getDataField(EPOCH_TIMESTAMP_FIELD);
		if(timeobj==null){
			LOGGER.error("Timestamp field '" + EPOCH_TIMESTAMP_FIELD + "' is NULL. Please check field name and configure correctly using the EPOCH_TIMESTAMP_FIELD property of this bean");
			return 0;
		}
		// The cast unboxes a Long; a value of any other type throws ClassCastException.
		return (long)timeobj;
	}

	private boolean isExcludeExec(DataEvent exec) {	
		if(excludeDuplicateTransactionsFromFilterWhenTheseValuesFound.isEmpty()) return false; // none configured, so no exec is an exclude
		for(Entry<String,String> excludeMapping : excludeDuplicateTransactionsFromFilterWhenTheseValuesFound.entrySet()){
			Object fieldValue = exec.getDataField(excludeMapping.getKey());
			// Every configured pair must match, compared as strings.
			if(fieldValue==null || !fieldValue.toString().equals(excludeMapping.getValue())){ // this is not an exclude
				return false;
			}
		}	
		return true; // every configured exclude mapping matched
	}
	
	private boolean isIncludeExec(DataEvent exec) {	
		for(Entry<String,String> includeMapping : includeDuplicateTransactionsInFilterWhenTheseValuesFound.entrySet()){
			Object fieldValue = exec.getDataField(includeMapping.getKey());
			if(fieldValue==null || !fieldValue.toString().equals(includeMapping.getValue())){ // this is not an include exec
				return false;
			}
		}	
		return true; // every configured include mapping matched (or none are configured)
	}

	
	/**
	 * Drops a duplicate: removes it from orderedDataEventList by building a matching
	 * DataEventAndType, then either forwards it to failurelogger with a LAST_EXCEPTION reason or,
	 * with none set, only logs it. Failure-logger errors are logged, not rethrown.
	 */
	protected void sendToFailureLogger(AggregateKey key, DataEvent payload){
		if(!orderedDataEventList.remove(new DataEventAndType(payload, MessageType.EXEC, key))){
			LOGGER.error("Couldn't remove from ordered list of data events");
		}
		if(failurelogger==null){
			LOGGER.info("Execution with key " + key.toString() + " has been marked as a duplicate and will be discarded.");
			return;
		}
		payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Execution with key " + key.toString() + " has been marked as a duplicate. Sending to failure logger.");
		try{
			failurelogger.process(payload);
		}
		catch(Exception e){
			LOGGER.error("Couldn't send to failure logger.", e);
		}
	}
	
		
	/**
	 * Example with key fields [ORDERID, QTY]: values "A1" and 100 give [A1, 100], and a missing
	 * QTY gives [A1, null], the same key as a QTY whose string form is "null".
	 */
	private AggregateKey getKeyFromDataEvent(DataEvent payload) {
		AggregateKey key = new AggregateKey();
		for(String keyField : fieldsWhichDefineDuplicateExec){
			Object value = payload.getDataField(keyField);
			key.addKeyField(value!=null ? value.toString() : "null");
		}
		return key;
	}

	public void setFieldsWhichDefineDuplicateExec(List<String> fieldsWhichDefineDuplicateExec) {
		this.fieldsWhichDefineDuplicateExec = fieldsWhichDefineDuplicateExec;
	}

	/**
	 * process calls the listener directly, so it must be set before the first message arrives.
	 */
	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener=listener;
	}

	public void setWindowSizeInMilliseconds(long windowSizeInMilliseconds) {
		this.windowSizeInMilliseconds = windowSizeInMilliseconds;
	}

	public void setEPOCH_TIMESTAMP_FIELD(String EPOCH_TIMESTAMP_FIELD) {
		this.EPOCH_TIMESTAMP_FIELD = EPOCH_TIMESTAMP_FIELD;
	}
	
	public void setFailurelogger(DataEventProcessor failurelogger) {
		this.failurelogger = failurelogger;
	}
	
	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}
	
	public void setFatalConfigurationFailureHandler(
			FatalConfigurationFailureHandler fatalConfigurationFailureHandler) {
		this.fatalConfigurationFailureHandler = fatalConfigurationFailureHandler;
	}

	public void setExecutionToKeep(String executionToKeep) {
		this.executionToKeep = executionToKeep;
	}

	public void setExcludeDuplicateTransactionsFromFilterWhenTheseValuesFound(
			Map<String, String> excludeDuplicateTransactionsFromFilterWhenTheseValuesFound) {
		this.excludeDuplicateTransactionsFromFilterWhenTheseValuesFound = excludeDuplicateTransactionsFromFilterWhenTheseValuesFound;
	}
	
	public void setIncludeDuplicateTransactionsInFilterWhenTheseValuesFound(
			Map<String, String> includeDuplicateTransactionsInFilterWhenTheseValuesFound) {
		this.includeDuplicateTransactionsInFilterWhenTheseValuesFound = includeDuplicateTransactionsInFilterWhenTheseValuesFound;
	}
	
}
