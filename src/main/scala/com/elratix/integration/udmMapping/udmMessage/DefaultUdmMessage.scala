/*
 * Fills the small-string slots that CustomFieldUdmMessage leaves open, plus two account fields and
 * the trader key, using fixed upper-case keys of the DataEvent. CLIENTDATA1 to 3 and DISPLAYEXECID
 * are cut to their first 50 characters, while the other keys pass through whole. Order and
 * execution slots with the same number read the same key.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.elratix.integration.data.DataEvent
import org.apache.commons.lang.ObjectUtils

/**
 * traderKey is the only accessor in this class that is not final.
 */
class DefaultUdmMessage(message: DataEvent) extends CustomFieldUdmMessage(message) {

  /**
   * The field is converted twice per call. A 60-character CLIENTDATA1 returns its first 50
   * characters, a 50-character one comes back whole, and a null field gives "" because its length
   * 0 is not over 50.
   */
  final override def ORDER_CUSTOM_SMALL_STRING_01: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA1")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA1")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA1"))
    }
  }

  final override def ORDER_CUSTOM_SMALL_STRING_02: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA2")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA2")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA2"))
    }
  }

  final override def ORDER_CUSTOM_SMALL_STRING_03: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA3")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA3")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA3"))
    }
  }

  final override def ORDER_CUSTOM_SMALL_STRING_04: String = {
    if (ObjectUtils.toString(message.getDataField("DISPLAYEXECID")).length > 50) {
      ObjectUtils.toString(message.getDataField("DISPLAYEXECID")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("DISPLAYEXECID"))
    }
  }

  /**
   * UMIC and BUSINESSUNITIDENTIFIER are not length-checked, so longer values pass through uncut.
   */
  final override def ORDER_CUSTOM_SMALL_STRING_05: String = {
    ObjectUtils.toString(message.getDataField("UMIC"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_06: String = {
    ObjectUtils.toString(message.getDataField("BUSINESSUNITIDENTIFIER"))
  }

  /**
   * This slot uses the same 50-character cut as order slot 01, so keep the two in step when
   * changing the limit.
   */
  final override def EXECUTION_CUSTOM_SMALL_STRING_01: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA1")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA1")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA1"))
    }
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_02: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA2")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA2")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA2"))
    }
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_03: String = {
    if (ObjectUtils.toString(message.getDataField("CLIENTDATA3")).length > 50) {
      ObjectUtils.toString(message.getDataField("CLIENTDATA3")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("CLIENTDATA3"))
    }
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_04: String = {
    if (ObjectUtils.toString(message.getDataField("DISPLAYEXECID")).length > 50) {
      ObjectUtils.toString(message.getDataField("DISPLAYEXECID")).substring(0, 50)
    } else {
      ObjectUtils.toString(message.getDataField("DISPLAYEXECID"))
    }
  }

  /**
   * Execution slot 05 has no override here, unlike order slot 05, which reads UMIC.
   */
  final override def EXECUTION_CUSTOM_SMALL_STRING_06: String = {
    ObjectUtils.toString(message.getDataField("BUSINESSUNITIDENTIFIER"))
  }

  final override def ACCOUNT_CUSTOM_MEDIUM_STRING_01: String = {
    ObjectUtils.toString(message.getDataField("MASTERACCOUNT"))
  }

  final override def ACCOUNT_CUSTOM_MEDIUM_STRING_02: String = {
    ObjectUtils.toString(message.getDataField("SERIES"))
  }

  /**
   * Uses TRADER unless it is null, and then falls back to TRADERID. An empty-string TRADER still
   * wins because Option rejects only null, and if both fields are null the result is "".
   */
  override def traderKey: String = {
    ObjectUtils.toString(Option(message.getDataField("TRADER")).getOrElse(message.getDataField("TRADERID")))
  }

}
