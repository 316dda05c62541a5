/*
 * Buffers order and execution data events through the day and, when an END_OF_DAY control event
 * arrives, reduces them to one batch that is sorted and forwarded to the listener. process()
 * routes control events, with START_OF_DAY clearing the buffers and END_OF_DAY triggering
 * processEnqueuedEvents, and appends data events to orderList or execList. processEnqueuedEvents
 * drops repeated order id and version pairs, keeps only the highest version of each execution, and
 * drops executions whose kept state is "C". It then sorts the rest with the inherited comparator,
 * turns later order versions with changed parameters into amendments, and forwards each event,
 * retrying while it stays live and committing it when a transaction manager is set. Rejected
 * events go to failurelogger with the reason written to LAST_EXCEPTION.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.FidessaConstants;
import com.elratix.integration.data.HeaderFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A merger for Fidessa data that can contain several versions of the same order or execution.
 * Orders and executions are accumulated as they arrive and only processed as a single batch
 * when the END_OF_DAY control event is received.
 * 
 * Duplicate order versions and superseded or cancelled executions are passed to the failure logger,
 * the remaining events are sorted, and later versions of an order whose parameters changed are
 * sent on as amendments.
 */
public class FidessaIntradayBatchStreamMerger extends EventTimeStreamMerger
{
	static Logger logger = LogManager.getLogger(FidessaIntradayBatchStreamMerger.class);
	
	/**
	 * Pause between redelivery attempts while an event's PROCESSING_STATE stays PROCESSING_LIVE;
	 * it is used only when checkIfProcessed is set.
	 */
	private long messageRetryPeriodMS = 100l;
	/**
	 * Receives the events rejected during batch processing, with the reason already written to
	 * LAST_EXCEPTION. Most rejection paths call it without a null check, so it needs to be set
	 * before an END_OF_DAY event is processed.
	 */
	private DataEventProcessor failurelogger;
	/**
	 * When true, each CANCEL event is preceded by a copy of itself sent as an ORDER.
	 */
	private boolean generateOrderForCancels = true;
	
	/**
	 * Each instance holds its own day; START_OF_DAY empties these two lists.
	 */
	protected List<DataEvent> orderList = new ArrayList<DataEvent>(1024);
	protected List<DataEvent> execList = new ArrayList<DataEvent>(1024);
	
	public FidessaIntradayBatchStreamMerger() 
	{}
	
	@Override
	public void setMessageRetryPeriodMS(long messageRetryPeriodMS)
	{
		this.messageRetryPeriodMS = messageRetryPeriodMS;
	}
	
	/**
	 * Returns true for control events and false for data events, which are only buffered here.
	 * EVENTCATEGORY must name an EventType constant, or valueOf throws IllegalArgumentException.
	 */
	@Override
	public boolean process(DataEvent  payload) throws Exception 
	{
	
		EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
		switch (thisEvent) 
		{
		case CONTROL_EVENT:
			
			// Control events carry their ControlEventType name in the EVENTTYPE data field; an
			// unknown name throws from valueOf, and a type without a case here throws below.
			ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			switch(ce) 
			{
				case NOT_A_BUSINESS_DAY:
					return true;
				case START_OF_DAY:
					logger.info(this.getClass() + " got a START OF DAY message - clearing maps");
					// list is the inherited buffer. Clearing all three drops any events left over
					// from a day that never received END_OF_DAY, so they are not merged into this
					// one.
					list.clear();
					orderList.clear();
					execList.clear();
					listener.process(payload);
					break;
				case END_OF_DAY:
					logger.info(this.getClass() + " got a DONE FOR DAY message - processing");
					// The whole batch is forwarded before the END_OF_DAY event itself, so the
					// listener sees that event after every event of the day.
					processEnqueuedEvents();
					listener.process(payload);
					break;
				default:
					throw new IllegalArgumentException("Cannot process a control event of type " + ce);
			}
			return true;
			
		case DATA_EVENT:
					
			// Determine the Event Type, and whether we should pass the event up
			Object eventType = payload.getDataField(DataFields.EVENTTYPE.name());
			// Only ORDER and EXEC events are kept; any other event type is logged and dropped.
			if (DataEventConstants.ORDER.name().equals(eventType)) 
				orderList.add(payload);
				
			else if (DataEventConstants.EXEC.name().equals(eventType)) 
				execList.add(payload);
			else
				logger.info(this.getClass() + " disregarding a business event of type " + eventType);
			
			return false;
			
		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
		}
	}
	
	@Override
	public void processEnqueuedEvents() {
		
		// Ids named as a parent by some kept order; a top-level order whose own id is in this set
		// is withheld at the end.
		HashSet<String> parentOrderIDs = new HashSet<String>();
		HashSet<String> uniqueOrderIDPlusVersions = new HashSet<String>();
		
		
		/*
		 * Orders that repeat an order id + version combination already seen are not processed;
		 * they are passed to the failure logger instead.
		 */
		LinkedList<DataEvent> filteredList = new LinkedList<DataEvent>();
		
		// First up, go through and eliminate duplicates based on the order ID and version combination
		for (DataEvent order : orderList)
		{
			Object version = order.getDataField(FidessaConstants.VERSION.name());
			Object orderID = order.getDataField(DataFields.CLIENTORDERID.name());
			// The key joins id and version with "R", so id 123 at version 2 gives "123R2". Only
			// the first order with each key is kept, in arrival order.
			String uniqueOrderIDPlusVersion = orderID + "R" + version ;
			if (!uniqueOrderIDPlusVersions.contains(uniqueOrderIDPlusVersion))
			{
				filteredList.add(order);
				uniqueOrderIDPlusVersions.add(uniqueOrderIDPlusVersion);
				
				// check if this order has a parent order with an order id
				Object parentOrderID = order.getDataField(FidessaConstants.PARENT_ORDER_ID.name());
				// Only kept orders contribute parent ids, because duplicates take the else branch.
				if (parentOrderID != null)
					parentOrderIDs.add(parentOrderID.toString());
			}
			// Log the failure if there are multiple copies of an order with the same version
			else
			{	
				try {
					order.setHeaderField(HeaderFields.LAST_EXCEPTION, "Did not process because previous copies of order " + orderID + " exist with the same version " + version) ;
					failurelogger.process(order);
				}
				catch (Exception e)
				{
					logger.error("Failure trying to log ignored message " + order);
				}
			}
		}
		// The first map holds the highest version seen per execution id, the second the event with
		// that version. A LinkedHashMap keeps the position of a key's first insertion when its
		// value is replaced, so executions keep the order in which their ids first arrived.
		HashMap<String, Integer> latestExecutionsByVersion = new HashMap<String, Integer>();
		LinkedHashMap<String, DataEvent> orderedExecutions = new LinkedHashMap<String, DataEvent>();
		
		// check through the list of executions, to ensure no duplicates of versions exist
		for (DataEvent exec : execList)
		{
			String execID= exec.getDataField(DataFields.EXECUTIONID.name()).toString();
			// EXECUTIONID must be present and VERSION must parse as an integer; otherwise this
			// throws out of processEnqueuedEvents and the rest of the batch is not processed.
			Integer version = Integer.valueOf(exec.getDataField(FidessaConstants.VERSION.name()).toString());
			Integer existingVersion= latestExecutionsByVersion.get(execID);
			if (existingVersion == null)
			{
					latestExecutionsByVersion.put(execID, version);
					orderedExecutions.put(execID, exec);
			}			
			// we already have an execution, so we should be checking versions carefully
			else if (version >= existingVersion)
			{
				// An equal or higher version replaces the held event, which is logged as
				// superseded. For versions 1, 3, 2 arriving in that order, 1 is stored, 3 replaces
				// it and logs 1, and 2 is lower than 3, so 2 is logged and 3 is kept. For equal
				// versions the later arrival wins.
				DataEvent oldVersion = orderedExecutions.get(execID);
				try {
					oldVersion.setHeaderField(HeaderFields.LAST_EXCEPTION, "Did not process because another version of the execution exists with a higher version " + version);
					failurelogger.process(oldVersion);
				}
				catch (Exception e)
				{
					logger.error("Failure trying to log ignored message " + oldVersion);
				}
				latestExecutionsByVersion.put(execID, version);
				orderedExecutions.put(execID, exec);
			}
			else
			{
				try {
					exec.setHeaderField(HeaderFields.LAST_EXCEPTION, "Did not process because another version of the execution exists with a higher version " + existingVersion);
					failurelogger.process(exec);
				}
				catch (Exception e)
				{
					logger.error("Failure trying to log ignored message " + exec);
				}
			}
		}
		
		// OK, processing the executions - basically if they have a last state of CANCEL, they can be ignored
		for (DataEvent event : orderedExecutions.values())
		{
			// Only the surviving version is checked, so an execution whose latest version has
			// STATE "C" is dropped even when earlier versions were not cancelled.
			if ("C".equals(event.getDataField(FidessaConstants.STATE.name())))
			{
				try {
					event.setHeaderField(HeaderFields.LAST_EXCEPTION, "Did not process because final state of the execution was cancelled");
					failurelogger.process(event);	
				}
				catch (Exception e)
				{
					logger.error("Failure trying to log ignored message " + event);		
				}
			}
			else
			{
					filteredList.add(event);
			}
		}
		
		
		// Orders and executions are now in one list, so the amendment tracking below sees each
		// id's versions and executions in comparator order.
		Collections.sort(filteredList, comparator);


		/**
		 * watch out for multiple orders that actually represent one order, updated in intra-day as an amendment
		 */
	
		class FidessaOrderParameters {
			
			/**
			 * The six fields compared by equals decide whether a later order version is a genuine
			 * amendment. version is not part of equals; it is set only when a version is issued as
			 * an amendment.
			 */
			final Object quantity;
			final Object securityID;
			final Object price;
			final Object orderType;
			final Object book;
			final Object orderCapacity;
			Object version;

			public FidessaOrderParameters(DataEvent event)
			{
				this.quantity = event.getDataField(DataFields.QUANTITY.name());
				this.securityID = event.getDataField(DataFields.SECURITYID.name());
				this.price = event.getDataField(DataFields.PRICE.name());
				this.orderType = event.getDataField(DataFields.ORDERTYPE.name());
				this.book = event.getDataField(DataFields.BOOK.name());
				this.orderCapacity = event.getDataField(DataFields.ORDERCAPACITY.name());
			}
			
			public void setVersion(Object version)
			{
				this.version = version;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				FidessaOrderParameters that = (FidessaOrderParameters) o;

				if (book != null ? !book.equals(that.book) : that.book != null) return false;
				if (orderCapacity != null ? !orderCapacity.equals(that.orderCapacity) : that.orderCapacity != null)
					return false;
				if (orderType != null ? !orderType.equals(that.orderType) : that.orderType != null) return false;
				if (price != null ? !price.equals(that.price) : that.price != null) return false;
				if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null) return false;
				if (securityID != null ? !securityID.equals(that.securityID) : that.securityID != null) return false;
			   return true;
			}
		}
		
		// Keyed by the raw client order id; holds the parameters of the latest version forwarded
		// for that id, with a null version while that is still the first one.
		Map<String, FidessaOrderParameters> parametersInForceForThisID = new HashMap<String, FidessaOrderParameters>();
	
		LinkedList<DataEvent> consolidatedList = new LinkedList<DataEvent>();
		for (DataEvent event : filteredList) {
			if (DataEventConstants.EXEC.name().equals(event.getDataField(DataFields.EVENTTYPE.name()))) {
				Object clientOrderID = event.getDataField(DataFields.CLIENTORDERID.name());
				if (clientOrderID != null) {
					FidessaOrderParameters thatOrderParams = parametersInForceForThisID.get(clientOrderID);
					// An execution against an amended order is re-pointed to the amended id. After
					// version 2 of order 123 is issued as an amendment, later executions for 123
					// get "123R2"; executions sorted before the amendment keep the plain id.
					if ((thatOrderParams != null) && (thatOrderParams.version != null)){
						event.setDataField(DataFields.CLIENTORDERID.name(), clientOrderID + "R" + thatOrderParams.version );
					}
				}
				consolidatedList.add(event);	
			}
			else if (DataEventConstants.ORDER.name().equals(event.getDataField(DataFields.EVENTTYPE.name()))) {
				// String.valueOf turns a missing id or version into "null", so such orders still
				// group under that string.
				String clientOrderID = String.valueOf(event.getDataField(DataFields.CLIENTORDERID.name()));
				String version = String.valueOf(event.getDataField(FidessaConstants.VERSION.name()));
				FidessaOrderParameters thisOrderParams = new FidessaOrderParameters(event);
				FidessaOrderParameters thatOrderParams = parametersInForceForThisID.get(clientOrderID);
				if (thatOrderParams == null){
					parametersInForceForThisID.put(clientOrderID, thisOrderParams);
					consolidatedList.add(event);
				} else if (!thisOrderParams.equals(thatOrderParams)){
					// For example, order 123 version 1 is forwarded unchanged. Version 3 with a
					// new price becomes an AMEND with CLIENTORDERID "123R3" and
					// ORIGINALCLIENTORDERID "123". A later version 4 with another change becomes
					// "123R4", replacing "123R3".
					thisOrderParams.setVersion(version);
					String newOrderID = clientOrderID + "R" + version;
					String replacesOrderID = clientOrderID;
					if (thatOrderParams.version != null){
						replacesOrderID = replacesOrderID + "R" + thatOrderParams.version.toString();
					}
					event.setDataField(DataFields.CLIENTORDERID.name(), newOrderID);
					event.setDataField(DataFields.ORIGINALCLIENTORDERID.name(), replacesOrderID);
					event.setDataField(DataFields.EVENTTYPE.name(), DataEventConstants.AMEND.name());
					// Amended orders have new transaction times
					event.setDataField(FidessaConstants.TRANSACTTIME.name(), event.getDataField(FidessaConstants.AMENDEDTRANSACTTIME.toString()));
					consolidatedList.add(event);
					parametersInForceForThisID.put(clientOrderID, thisOrderParams);
				}
				else {
					try {
						// A later version with identical parameters is not forwarded, and the map
						// keeps the earlier entry, so later executions still point to the earlier
						// id.
						event.setHeaderField(HeaderFields.LAST_EXCEPTION, "Discarding order " + clientOrderID + " version " + version + " as it is not a genuine amendment");
						failurelogger.process(event);
					}
					catch (Exception e) {
						logger.error("Failure trying to log ignored message " + event);
					}
				}
			}
		}
		
		for (DataEvent event : consolidatedList)
		{
			// Top level orders that are parents of other orders are not processed
			Object topLevel = event.getDataField(FidessaConstants.TOP_LEVEL.name());
			// Withholding needs both TOP_LEVEL "Y", in any case, and the event's current client
			// order id in parentOrderIDs.
			if (topLevel != null && "Y".equalsIgnoreCase(topLevel.toString()))
			{
				Object orderID = event.getDataField(DataFields.CLIENTORDERID.name());
				if (orderID != null && parentOrderIDs.contains(orderID.toString())) {
					if (failurelogger != null)
						try {
							event.setHeaderField(HeaderFields.LAST_EXCEPTION, "Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID) + " because it is a parent order with a child") ;
							failurelogger.process(event);
						}
						catch (Exception e)
						{
							logger.error("Failure trying to log ignored message " + event);
						}
					continue;
				}
				
			}
			try {
				if (event.getDataField("EVENTTYPE")!=null && event.getDataField("EVENTTYPE").toString().equalsIgnoreCase("CANCEL")) {
					if (generateOrderForCancels) {
						// The copy is made before the rewrite below, so the ORDER copy keeps the
						// plain id, timestamp and quantity, while the cancel itself gets the "C:"
						// id, ORDERTIMESTAMP from CANCELLATION_TIME when present, and no QUANTITY.
						DataEvent dataEvent = createCopyOfDataEvent(event);
						dataEvent.setDataField("EVENTTYPE", "ORDER");
						listener.process(dataEvent);
						if (checkIfProcessed) {
							// The listener is called again every messageRetryPeriodMS until
							// PROCESSING_STATE leaves PROCESSING_LIVE; the loop ends only then or
							// when the sleep is interrupted.
							while (dataEvent.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE))
							{
								logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID) + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
								Thread.sleep(messageRetryPeriodMS);
								listener.process(dataEvent);
							}
						}
					}
					event.setDataField("CLIENTORDERID", "C:"+event.getDataField("CLIENTORDERID").toString());
					event.setDataField("EVENTTYPE", "CANCEL");
					if (event.getDataField("CANCELLATION_TIME")!=null) {
						event.setDataField("ORDERTIMESTAMP", event.getDataField("CANCELLATION_TIME"));
					}
					if (event.getDataField("QUANTITY")!=null) {
						event.getData().remove("QUANTITY");
					}
				}
				// otherwise, process the event
				listener.process(event);
				
				if (checkIfProcessed) 
				{
					while (event.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE))
					{
						logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID) + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
						Thread.sleep(messageRetryPeriodMS);
						listener.process(event);
					}
				}
				// Each event is committed on its own, and only after it has left the live state
				// when checking is on.
				if (transactionManager != null)
					transactionManager.commitTransaction(event);
			}
			catch (Exception e)
			{
				// Restores the interrupt flag that Thread.sleep cleared; the loop then moves on to
				// the next event, so one failure does not stop the rest of the batch.
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("Caught an exception " + e + " while processing event " + event);
				e.printStackTrace();
			}
		}

		
		// clear the processed events
		list.clear();
		filteredList.clear();
	}

	/**
	 * Builds a new event holding every header and data entry of payload. Header keys are cast to
	 * HeaderFields, so a header keyed by any other type throws ClassCastException.
	 */
	private DataEvent createCopyOfDataEvent(DataEvent payload) {
		DataEvent newpayload = new DataEvent();
		for (Map.Entry<Object, Object> entry : payload.getHeader().entrySet()) {
			newpayload.setHeaderField((HeaderFields) entry.getKey(), entry.getValue());
		}
		for (Map.Entry<Object, Object> entry : payload.getData().entrySet()) {
			newpayload.setDataField(entry.getKey(), entry.getValue());
		}
		return newpayload;
	}

	public void setGenerateOrderForCancels(boolean generateOrderForCancels) {
		this.generateOrderForCancels = generateOrderForCancels;
	}

	public void setFailurelogger(DataEventProcessor failurelogger)
	{
		this.failurelogger = failurelogger;
	}
	
}
