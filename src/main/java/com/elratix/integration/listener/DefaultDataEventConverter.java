/*
 * Casts the message to an ObjectMessage and its deserialized payload to a DataEvent; any other
 * message or payload type fails with ClassCastException.
 */
package com.elratix.integration.listener;

import com.elratix.integration.data.DataEvent;

import javax.jms.Message;
import javax.jms.ObjectMessage;

class DefaultDataEventConverter implements DataEventConverter {

  @Override
  public DataEvent convert(Message msg) throws Exception {
    return (DataEvent) ((ObjectMessage) msg).getObject();
  }
}
