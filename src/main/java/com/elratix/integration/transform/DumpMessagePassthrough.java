/*
 * Logs each event's pretty string, or a null marker, under its Spring bean name, then passes the
 * same event on to the listener and returns the listener's result.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

public class DumpMessagePassthrough implements DataEventProcessor, BeanNameAware {

  private static final Logger logger = LogManager.getLogger(DumpMessagePassthrough.class);

  private DataEventProcessor listener;
  /**
   * Stays UNKNOWN until Spring calls setBeanName.
   */
  private String beanName = "UNKNOWN";

  @Override
  public boolean process(DataEvent payload) throws Exception {
    if (payload == null) {
      logger.info(beanName + ": NULL DataEvent payload");
    } else {
      logger.info(beanName + ": " + payload.toPrettyString());
    }
    // A null payload is still forwarded, and the listener must be set.
    return listener.process(payload);
  }

  public void setListener(DataEventProcessor listener) {
    this.listener = listener;
  }

  @Override
  public void setBeanName(String name) {
    beanName = name;
  }

}
