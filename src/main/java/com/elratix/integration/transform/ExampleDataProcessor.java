/*
 * Passes each event straight to the listener and returns the listener's result, so setListener
 * must be called before the first process call.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;

public class ExampleDataProcessor implements DataEventProcessor,DataEventPushSource {

  private DataEventProcessor listener;

  @Override
  public void setListener(DataEventProcessor listener) {
    this.listener = listener;

  }

  @Override
  public boolean process(DataEvent payload) throws Exception {
    return listener.process(payload);
  }

}
