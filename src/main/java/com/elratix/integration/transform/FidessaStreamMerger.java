/*
 * Forwards the inherited buffered events in comparator order, withholding top-level orders that
 * other events name as their parent. A first pass over the sorted list collects every
 * PARENT_ORDER_ID and strips that field. The second pass strips TOP_LEVEL, sends withheld parents
 * to failurelogger when one is set, and passes the rest to the listener, retrying while
 * checkIfProcessed is on and the event stays live, then commits when a transaction manager exists.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.FidessaDataFields;
import com.elratix.integration.data.HeaderFields;

import java.util.Collections;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FidessaStreamMerger extends EventTimeStreamMerger
{
	static Logger logger = LogManager.getLogger(FidessaStreamMerger.class);

	private long messageRetryPeriodMS = 100l;
	private DataEventProcessor failurelogger;
	
	public FidessaStreamMerger() 
	{ 
	}
	
	@Override
	public void setMessageRetryPeriodMS(long messageRetryPeriodMS) {
		this.messageRetryPeriodMS = messageRetryPeriodMS;
	}
	
	@Override
	public void processEnqueuedEvents() 
	{
		
		Collections.sort(list, comparator);
		HashSet<String> parentOrderIDs = new HashSet<String>();
		// All parent ids must be known before the second pass, because a child may sort after its
		// parent.
		for (DataEvent event : list)
		{
			Object parentOrderID = event.getDataField(FidessaDataFields.PARENT_ORDER_ID.name());
			if (parentOrderID != null) {
				parentOrderIDs.add(parentOrderID.toString());
				event.getData().remove(FidessaDataFields.PARENT_ORDER_ID.name());
			}
		}
		
		
		// Then process the events
		
		for (DataEvent event : list)
		{
			// Top level orders that are parents of other orders are not processed
			Object topLevel = event.getDataField(FidessaDataFields.TOP_LEVEL.name());
			// TOP_LEVEL is removed before the check, so neither withheld nor forwarded events
			// still carry it.
			event.getData().remove(FidessaDataFields.TOP_LEVEL.name());
			if (topLevel != null && "Y".equalsIgnoreCase(topLevel.toString())) 
			{
				Object orderID = event.getDataField(DataFields.CLIENTORDERID.name());
				if (orderID != null && parentOrderIDs.contains(orderID.toString())) {
						logger.info("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID) + " because it is a parent order with a child");

					if (failurelogger != null)
					try {
						failurelogger.process(event);
					}
					catch (Exception e) {
						logger.error("Failure trying to log ignored message " + event);
					}
					continue;
				}
			}
			
			try 
			{
				listener.process(event);
				if (checkIfProcessed) {
					// The listener is called again every messageRetryPeriodMS until
					// PROCESSING_STATE leaves PROCESSING_LIVE; an interrupted sleep ends the loop
					// through the catch below, which restores the interrupt flag.
					while (event.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE))
					{
						logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID) + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
						Thread.sleep(messageRetryPeriodMS);
						listener.process(event);
					}
				}
				if (transactionManager != null)
					transactionManager.commitTransaction(event);
			}
			catch (Exception e)
			{
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
				logger.error("Caught an exception " + e + " while processing event " + event);
				e.printStackTrace();
			}
		}
		
	}

	public void setFailurelogger(DataEventProcessor failurelogger)
	{
		this.failurelogger = failurelogger;
	}
}
