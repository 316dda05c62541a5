/*
 * Replaces the end-of-day step of EventTimeStreamMerger with a batch pass. It first waits for the
 * queue to stop growing, then sorts it and forwards each event to the listener. Top-level orders
 * that are the parent of another queued event are skipped and handed to the optional failure
 * logger. Cancel events can first be sent as an order copy, and are then rewritten with a prefixed
 * client order id and the cancellation timestamp. The queue is emptied afterwards.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.FidessaConstants;
import com.elratix.integration.data.HeaderFields;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FidessaBatchStreamMerger extends EventTimeStreamMerger {

  static Logger          logger            = LogManager.getLogger(FidessaBatchStreamMerger.class);
  /**
   * Separate from the parent's field of the same name; the overriding setter fills only this one,
   * which the retry loops below read.
   */
  private long           messageRetryPeriodMS = 100l;                                         
  /**
   * Initial wait before end-of-day processing, 180000 ms unless set.
   */
  private long           sleepTimeOnEodFileMS = 180000l;                                         
  private DataEventProcessor     failurelogger;
  private boolean        generateOrderForCancels   = true;

  public void setGenerateOrderForCancels(boolean generateOrderForCancels) {
    this.generateOrderForCancels = generateOrderForCancels;
  }

  @Override
  public void setMessageRetryPeriodMS(long messageRetryPeriodMS) {
    this.messageRetryPeriodMS = messageRetryPeriodMS;
  }

  public void setSleepTimeOnEodFileMS(long sleepTimeOnEodFileMS) {
    this.sleepTimeOnEodFileMS = sleepTimeOnEodFileMS;
  }

  @Override
  public void processEnqueuedEvents() {
    logger.info("Going to sleep for 3 mins before starting eod processing");
    int prevSize = list.size();
    try {
      Thread.sleep(sleepTimeOnEodFileMS);
    } catch (InterruptedException e) {
      logger.warn("Error Sleeping " + e.getMessage());
    }
    int currSize = list.size();

    // keep waiting while the queue is still growing
    while (prevSize < currSize) {
      try {
        logger
            .info("Going to sleep for a minute for orders and executions to assemble, before triggering eod.: "
                + currSize + " previous: " + prevSize);
        Thread.sleep(60000l);
      } catch (InterruptedException e) {
        logger.warn("Error Sleeping " + e.getMessage());
      }
      prevSize = currSize;
      currSize = list.size();
    }

    logger.info("Slept for some time so that all the pending messages are added to queue");
    Collections.sort(list, comparator);
    // Collects every PARENT_ORDER_ID in the batch, so top-level orders with children can be found
    // in the next pass.
    HashSet<String> parentOrderIDs = new HashSet<>();
    for (DataEvent event : list) {
      Object parentOrderID = event.getDataField(FidessaConstants.PARENT_ORDER_ID.name());
      if (parentOrderID != null) {
        parentOrderIDs.add(parentOrderID.toString());
      }
    }
    for (DataEvent event : list) {
      Object topLevel = event.getDataField(FidessaConstants.TOP_LEVEL.name());
      // Only events flagged TOP_LEVEL "Y" (any case) whose CLIENTORDERID is another event's parent
      // are dropped. Errors from the failure logger are logged and ignored.
      if (topLevel != null && "Y".equalsIgnoreCase(topLevel.toString())) {
        Object orderID = event.getDataField(DataFields.CLIENTORDERID.name());
        if (orderID != null && parentOrderIDs.contains(orderID.toString())) {
          String failureMessage = "Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID)
              + " because it is a parent order with a child";
          logger.info(failureMessage);
          event.setHeaderField(HeaderFields.LAST_EXCEPTION, failureMessage);
          if (failurelogger != null) {
            try {
              failurelogger.process(event);
            } catch (Exception e) {
              logger.error("Failure trying to log ignored message " + event);
            }
          }
          continue;
        }
      }
      try {
        if (event.getDataField("EVENTTYPE") != null
            && event.getDataField("EVENTTYPE").toString().equalsIgnoreCase("CANCEL")) {
          // emit a copy of the cancel as an order before the cancel itself
          if (generateOrderForCancels) {
            // The copy is sent with EVENTTYPE ORDER and retried on its own processing state; it
            // gets no commit.
            DataEvent dataEvent = this.createCopyOfDataEvent(event);
            dataEvent.setDataField("EVENTTYPE", "ORDER");
            listener.process(dataEvent);
            if (checkIfProcessed) {
              while (dataEvent.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE)) {
                logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID)
                    + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
                Thread.sleep(messageRetryPeriodMS);
                listener.process(dataEvent);
              }
            }
          }
          // Runs after the order copy is sent. A cancel without CLIENTORDERID throws here, so the
          // catch below logs it, and neither the cancel nor its commit follows.
          event.setDataField("CLIENTORDERID", "C:" + event.getDataField("CLIENTORDERID").toString());
          event.setDataField("EVENTTYPE", "CANCEL");
          if (event.getDataField("CANCELLATION_TIME") != null) {
            event.setDataField("ORDERTIMESTAMP", event.getDataField("CANCELLATION_TIME"));
          }
          if (event.getDataField("QUANTITY") != null) {
            event.getData().remove("QUANTITY");
          }

        }
        listener.process(event);
        if (checkIfProcessed) {
          while (event.getHeaderField(HeaderFields.PROCESSING_STATE).equals(DataEventConstants.PROCESSING_LIVE)) {
            logger.warn("Did not process event " + event.getHeaderField(HeaderFields.ORIGINATOR_ID)
                + " on first attempt - will retry after " + messageRetryPeriodMS + "ms");
            Thread.sleep(messageRetryPeriodMS);
            listener.process(event);
          }
        }
        if (transactionManager != null) {
          transactionManager.commitTransaction(event);
        }
      } catch (Exception e) {
        if (e instanceof InterruptedException)
          Thread.currentThread().interrupt();
        logger.error("Caught an exception " + e + " while processing event " + event);
        e.printStackTrace();
      }
    }
    // The whole batch is cleared here, including events that failed or were skipped.
    list.clear();
  }

  /**
   * Builds a new event entry by entry. Header keys are cast to HeaderFields, so any other key type
   * throws ClassCastException.
   */
  private DataEvent createCopyOfDataEvent(DataEvent payload) {
    DataEvent newpayload = new DataEvent();
    for (Map.Entry<Object,Object> entry : payload.getHeader().entrySet()) {
      newpayload.setHeaderField((HeaderFields)entry.getKey(), entry.getValue());
    }
    for (Map.Entry<Object,Object> entry : payload.getData().entrySet()) {
      newpayload.setDataField(entry.getKey(), entry.getValue());
    }
    return newpayload;
  }

  public void setFailurelogger(DataEventProcessor failurelogger) {
    this.failurelogger = failurelogger;
  }
}
