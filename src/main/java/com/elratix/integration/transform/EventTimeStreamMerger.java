/*
 * Holds data events in an in-memory list until an end-of-day control event arrives. It then sorts
 * the list with the configured comparator and hands each event to the listener, followed by the
 * end-of-day event itself. A start-of-day event empties the list and is forwarded, while a
 * not-a-business-day event is consumed. Optional retries on the processing state, and optional
 * commits, apply to each forwarded data event.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.persistence.DataEventTransactionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

public class EventTimeStreamMerger implements DataEventProcessor, DataEventPushSource, BeanNameAware, Serializable {

  /**
   * Each instance holds its own queue.
   */
  protected List<DataEvent>              list  = new ArrayList<DataEvent>(1024);
  static Logger                           logger       = LogManager.getLogger(EventTimeStreamMerger.class);
  DataEventProcessor                                      listener;
  DataEventTransactionManager                             transactionManager;
  /**
   * Order used to sort the queue at end of day; a null comparator makes Collections.sort fall back
   * to natural ordering.
   */
  protected Comparator<? super DataEvent>                            comparator;
  /**
   * When true, an event whose PROCESSING_STATE header is still live after the listener returns is
   * sent again until it is not.
   */
  protected boolean             checkIfProcessed     = false;
  private int                   count                = 0;
  private String                beanName             = "";

  public void setCheckIfProcessed(boolean checkIfProcessed) {
    this.checkIfProcessed = checkIfProcessed;
  }

  public void setTransactionManager(DataEventTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
  }

  public void setComparator(Comparator<DataEvent> comparator) {
    this.comparator = comparator;
  }

  /**
   * Pause between resubmissions of an event that is still live, 100 ms unless set.
   */
  private long   messageRetryPeriodMS     = 100l;

  public void setMessageRetryPeriodMS(long messageRetryPeriodMS) {
    this.messageRetryPeriodMS = messageRetryPeriodMS;
  }

  /**
   * Sorts the queue in place and forwards events in that order. Each event has its own try block,
   * so one failure is logged and the loop moves on. The list is not emptied here; START_OF_DAY
   * does that.
   */
  protected void processEnqueuedEvents() {
    if (logger.isDebugEnabled()) {
      logger.debug(this.getClass() + " Processing list containing " + list.size() + " items");
    }
    Collections.sort(list, comparator);
    for (DataEvent event : list) {
      try {
        listener.process(event);
        if (checkIfProcessed) {
          // keep resubmitting until the listener has moved the event out of the live state
          while (event.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE)) {
            logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID)
                + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
            Thread.sleep(messageRetryPeriodMS);
            listener.process(event);
          }
        }
        // The commit happens only after the listener call and any retries succeed; an exception
        // skips it.
        if (transactionManager != null) {
          transactionManager.commitTransaction(event);
        }
      } catch (Exception e) {
        // Sets the interrupt flag again after the sleep consumed it, so code further up can still
        // see it.
        if (e instanceof InterruptedException)
          Thread.currentThread().interrupt();
        logger.error("Caught an exception " + e + " while processing event " + event);
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Returns true for handled control events and false for data events, which are only queued.
   * Category and control type come from enum valueOf, so an unknown name throws
   * IllegalArgumentException.
   */
  @Override
  public boolean process(DataEvent payload) throws Exception {
    count++;
    logger.debug("Received " + count + " messages for " + beanName);
    EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
    switch (thisEvent) {
    case CONTROL_EVENT:
      ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
      switch (ce) {
      case NOT_A_BUSINESS_DAY:
      {
        return true;
      }
      case START_OF_DAY: {
        logger.info(this.getClass() + " got a START OF DAY message - clearing map");
        // Emptied before forwarding, so events queued earlier never reach the listener once the
        // new day starts.
        list.clear();
        listener.process(payload);
        return true;
      }
      case END_OF_DAY: {
        logger.info(this.getClass() + " got a DONE FOR DAY message - processing");
        // Queued events go out first, so the listener sees the whole day before the END_OF_DAY
        // event.
        processEnqueuedEvents();
        listener.process(payload);
        return true;
      }
      default: {
        throw new IllegalArgumentException("Cannot process a control event of type " + ce);
      }
      }
    case DATA_EVENT: {
      if (logger.isDebugEnabled()) {
        logger.debug(this.getClass() + " adding a data message to the queue "
            + payload.getHeaderField(HeaderFields.ORIGINATOR_ID));
      }
      list.add(payload);
      return false;
    }
    default:
      throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
    }
  }

  @Override
  public void setListener(DataEventProcessor listener) {
    this.listener = listener;
  }

  public void setBeanName(String name) {
    beanName = name;
  }

}
