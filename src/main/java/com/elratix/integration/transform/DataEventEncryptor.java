/*
 * Encrypts chosen data fields of each event in place and passes the event on to the listener when
 * one is set. Settings are loaded from EncryptionHelper on an instance's first processEvent call
 * and kept in static fields, so every instance in the JVM shares the most recently loaded values,
 * and the protected setters write those same statics. With encryption off or the field list being
 * the shared empty-list constant, the event passes through unchanged.
 */
package com.elratix.integration.transform;

import com.actimize.fmc.msc.security.EncryptionHelper;
import com.actimize.fmc.msc.security.IEncryption;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataEventEncryptor implements DataEventProcessor, Serializable {

  private static final Logger LOGGER = LogManager.getLogger(DataEventEncryptor.class);
  /**
   * Per instance, so each new instance reloads the shared statics on first use, overwriting values
   * given through setEncryptor or setDoEncrypt.
   */
  private boolean initFlag = true;

  private static boolean doEncrypt;
  private static IEncryption encryptor;
  private static List<String> fieldsToEncrypt;

  private DataEventProcessor failurelogger;
  private DataEventProcessor listener;
  FatalConfigurationFailureHandler fatalConfigurationFailureHandler;

  public void setFailurelogger(DataEventProcessor failurelogger) {
    this.failurelogger = failurelogger;
  }

  public void setListener(DataEventProcessor listener) {
    this.listener = listener;
  }

  protected void setEncryptor(IEncryption encryptor) {
    DataEventEncryptor.encryptor = encryptor;
  }

  protected void setDoEncrypt(boolean b) {
    DataEventEncryptor.doEncrypt = b;
  }
  

  /**
   * Every call reports a fatal failure through the handler, the system-exit handler unless one was
   * set; the given list is never stored.
   */
  public void setFieldsToEncrypt(List<String> fieldsToEncrypt) {
    if (fatalConfigurationFailureHandler == null) {
      fatalConfigurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;
    }
    fatalConfigurationFailureHandler.handleFailure(this.getClass(),
        "The fieldsToEncrypt property has been deprecated.",
        "Please set PAYLOAD_FIELDS_TO_ENCRYPT property in the ApplicationParameters DB table as a comma separated list of fields to encrypt (if not specified it will default to [CLIENT,TRADERID]). Then REMOVE this property from the spring configuration and restart.");
  }

  private void initV2() {
    doEncrypt = EncryptionHelper.getDoDecrypt();
    encryptor = EncryptionHelper.getEncryptor();
    fieldsToEncrypt = EncryptionHelper.getPayloadFieldsToEncrypt();
    fatalConfigurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;
    this.initFlag = false;
  }

  @Override
  public boolean process(DataEvent payload) throws Exception {
    Optional<DataEvent> res = processEvent(payload);
    if (res.isPresent()) {
      if (listener != null) {
        // With no listener the event counts as handled and true is returned.
        return listener.process(res.get());
      } else {
        return true;
      }
    } else {
      return false;
    }
  }


  public Optional<DataEvent> processEvent(DataEvent dataEvent) throws Exception {
    if (initFlag == true) {
      this.initV2();
    }
    
    if (!doEncrypt) {
      LOGGER.debug("Encryption has not been set in GlobalConfig.properties.");
      return Optional.of(dataEvent);
    }
    // An identity check: only the shared constant matches, while any other empty list just runs
    // the loop below zero times with the same result.
    if(fieldsToEncrypt == Collections.EMPTY_LIST) {
      LOGGER.warn("List of fields to encrypt has not been set.");
      return Optional.of(dataEvent);
    }
    for (String field : fieldsToEncrypt) {
      // Fields that are absent or null are skipped; others are replaced by the encryption of their
      // toString() value.
      if (dataEvent.getDataField(field) != null) {
        dataEvent.setDataField(field, encryptor.encrypt(dataEvent.getDataField(field).toString()));
      } else {
        LOGGER.debug("Could not encrypt field '" + field + "', as it does not exist in this payload.");
      }
    }
    return Optional.of(dataEvent);
  }
}
