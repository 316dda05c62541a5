/*
 * Turns one received JMS message into the DataEvent it carries.
 */
package com.elratix.integration.listener;

import com.elratix.integration.data.DataEvent;

import javax.jms.Message;

interface DataEventConverter {
  DataEvent convert(Message msg) throws Exception;
}
