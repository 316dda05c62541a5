package com.elratix.integration.listener;

import com.google.common.base.Preconditions;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.persistence.DataEventTransactionManager;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This implementation of a DataEventListener acts as a JMS MessageListener to
 * pick up DataEvents placed on a message queue. The only configuration required
 * is, of course, pointing to the right message queue, as the container will
 * simply take messages off the queue and pass them straight to the
 * DataEventProcessor.
 * 
 * In addition to acting as a "dumb pipe" between MQ and DataEventProcessor,
 * this implementation also populates a "originatorID" header field, which is a
 * pipe-delimited list of all the message IDs of the messages involved in
 * propagating the current message through the MQ system. So a message on its
 * first trip through will simply receive its ID as the ORIGINATOR_ID, but if it
 * is re-placed on the queue after a failure or for other processing purposes, a
 * pipe and the message ID will be appended to the ORIGINATOR_ID, building up a
 * history of where the message has been.
 * 
 * The DataEventTransactionManager is not used by this listener. Setting it only
 * logs a WARN; use LegacyMQDataEventListener if a transaction manager is needed.
 * 
 */
public class MQDataEventListener implements MessageListener {

  private static final Logger
          LOGGER = LogManager.getLogger(MQDataEventListener.class);

  private final DataEventConverter converter;

  protected DataEventProcessor dataEventProcessor;

  private static final String ACTIVE_MQ = "ActiveMQ";

  public MQDataEventListener() {
    this(null, new DefaultDataEventConverter());
  }
  
  public MQDataEventListener(final DataEventConverter converter) {
    this(null, converter);
  }

  public MQDataEventListener(final DataEventProcessor dataEventProcessor,
      final DataEventConverter converter) {
    this.dataEventProcessor = dataEventProcessor;
    this.converter = converter;
  }

  /**
   * Creates a builder for {@code MQDataEventListener} instances.
   *
   * @return the new builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * @param dataEventProcessor
   *          the dataEventProcessor to set
   */
  public void setDataEventProcessor(DataEventProcessor dataEventProcessor) {
    this.dataEventProcessor = dataEventProcessor;
  }

  /**
   * The transaction manager is ignored; only a warning is logged. Use
   * LegacyMQDataEventListener if a transaction manager is needed.
   *
   * @param ignored
   *          not used
   */
  public void setTransactionManager(
      DataEventTransactionManager ignored) {
    LOGGER.warn("This version of the MQDataEventListener does not use a separate "
                    + "transaction manager. You should consider if you really "
                    + "want one, since this duty is performed for you by MQ. "
                    + "If you would like to use one, please use the "
                    + "LegacyMQDataEventListener class instead. To remove this "
                    + "message, do not set the transactionmanager property.");
  }

  @Override
  public void onMessage(Message message) {
    if (!this.process(message)) {
      throw new IllegalStateException("Failed to process ActiveMQ message");
    }
  }

  boolean process(Message message) {
    boolean processed = false;
    try {
      final DataEvent dataEvent = converter.convert(message);
      dataEvent.setHeaderField(HeaderFields.FEED_CLIENT, ACTIVE_MQ);
      final String oldOriginatorID = (String)dataEvent.getHeaderField(HeaderFields.ORIGINATOR_ID);
      final StringBuilder newOriginatorID = new StringBuilder();
      
      if (oldOriginatorID != null) {
        newOriginatorID.append(oldOriginatorID).append('|');
      }
      
      newOriginatorID.append(message.getJMSMessageID());
      dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID, newOriginatorID.toString());
      
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(" Thread ID  " + Thread.currentThread().getName() + " is going to process message" + newOriginatorID);
      }
      
      processed = dataEventProcessor.process(dataEvent);
    } catch (Exception e) {
      LOGGER.error("Caught problem during ActiveMQ onMessage", e);
    }

    return processed;
  }

  /**
   * Builder for {@link MQDataEventListener} instances.
   */
  public static class Builder {
    DataEventProcessor processor = null;
    DataEventConverter extractor = null;

    Builder extractor(DataEventConverter extractor) {
      this.extractor = extractor;

      return this;
    }

    Builder processor(DataEventProcessor processor)
    {
      this.processor = processor;

      return this;
    }

    MQDataEventListener build() {
      return new MQDataEventListener(Preconditions.checkNotNull(processor),
                                     Preconditions.checkNotNull(extractor));
    }
  }
}
