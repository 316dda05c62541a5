/*
 * Receives JMS object messages and extends each event's pipe-delimited originator ID with the
 * message's JMS ID. It then processes the event between a transaction start and a commit made
 * through the transaction manager. Both collaborators are injected through setters and must be set
 * before the first message arrives. Any failure is logged and rethrown as an
 * IllegalStateException.
 */
package com.elratix.integration.listener;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.persistence.DataEventTransactionManager;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyMQDataEventListener implements MessageListener {

  private DataEventProcessor dataEventProcessor;

  private DataEventTransactionManager transactionManager;

  private static final Logger
      mqDataEventListenerLogger
      = LogManager.getLogger(LegacyMQDataEventListener.class);

  /**
   * @param dataEventProcessor the dataEventProcessor to set
   */
  public void setDataEventProcessor(DataEventProcessor dataEventProcessor) {
    this.dataEventProcessor = dataEventProcessor;
  }

  /**
   * @param transactionManager the transactionManager to set
   */
  public void setTransactionManager(DataEventTransactionManager transactionManager) {
    this.transactionManager = transactionManager;
  }

  @Override
  public void onMessage(Message message) {
    try {
      final DataEvent dataEvent = (DataEvent) ((ObjectMessage) message).getObject();
      final String oldOriginatorID = (String)dataEvent.getHeaderField(HeaderFields.ORIGINATOR_ID);
      StringBuilder newOriginatorID = new StringBuilder();
      // Example: an existing ID "A" with JMS ID "ID:2" becomes "A|ID:2"; on a first pass the
      // result is just "ID:2".
      if (oldOriginatorID != null) newOriginatorID.append(oldOriginatorID + "|");
      newOriginatorID.append(message.getJMSMessageID());
      dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID, newOriginatorID.toString());
      // The transaction starts after the header update, so the transaction manager receives the
      // event with the extended originator ID.
      transactionManager.startTransaction(dataEvent);
      mqDataEventListenerLogger.info(" Thread ID  " + Thread.currentThread().getName() + " is going to process message" + newOriginatorID);
      dataEventProcessor.process(dataEvent);
      transactionManager.commitTransaction(dataEvent);
    } catch (Exception e) {
      mqDataEventListenerLogger.error("Caught problem during ActiveMQ onMessage", e);
      // Rethrowing lets the failure leave onMessage; when process throws, the commit is skipped.
      throw new IllegalStateException("Failed to process ActiveMQ message", e);
    }

  }

}
