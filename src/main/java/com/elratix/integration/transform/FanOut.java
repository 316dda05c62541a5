/*
 * Sends each event to every listener in the injected list, in list order, and ignores what each
 * one returns.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FanOut implements DataEventProcessor, Serializable {

  private final static Logger           logger = LogManager.getLogger(FanOut.class);

  private List<DataEventProcessor> listeners;

  /**
   * Returns true once all listeners finish. An exception from one listener propagates, and the
   * listeners after it are not called. The list must be set before use.
   */
  @Override
  public boolean process(DataEvent payload) throws Exception {
    if (payload == null) {
      logger.error("Received null DataEvent payload - cannot process");
      throw new IllegalArgumentException("Received null DataEvent payload - cannot process");
    }
    
    for (DataEventProcessor listener : listeners) {
      listener.process(payload);
    }
    return true;
  }

  public void setListeners(List<DataEventProcessor> listeners) {
    this.listeners = listeners;
  }
}
