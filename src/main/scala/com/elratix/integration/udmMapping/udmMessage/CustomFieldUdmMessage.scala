/*
 * Maps the custom fields of a DataEvent onto the order and execution custom-field accessors
 * inherited from AbstractUdmMessage. Each accessor looks up one data field by key on every call,
 * with nothing cached, and turns it into a String. Booleans, doubles and small strings go through
 * ObjectUtils.toString, which yields "" for a missing (null) field, while dates go through
 * TimeUtils.convertToUdmFormat. Order and execution accessors with the same suffix read the same
 * key, so ORDER_CUSTOM_DOUBLE_01 and EXECUTION_CUSTOM_DOUBLE_01 return the same value for one
 * event. Every override is final, so subclasses such as DefaultUdmMessage can fill only the slots
 * left open here.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.elratix.integration.data.DataEvent
import com.elratix.integration.util.TimeUtils
import org.apache.commons.lang.ObjectUtils

/**
 * Wraps one event: the constructor argument is passed up to AbstractUdmMessage and is also read
 * directly by every accessor below, so both levels work on the same event.
 */
class CustomFieldUdmMessage(message: DataEvent) extends AbstractUdmMessage(message) {

  /**
   * Order booleans cover only 01 and 02, while the execution side adds 03. A field holding Boolean
   * true comes out as "true", and an absent field comes out as "".
   */
  final override def ORDER_CUSTOM_BOOLEAN_01: String = {
    ObjectUtils.toString(message.getDataField("customBoolean01"))
  }

  final override def ORDER_CUSTOM_BOOLEAN_02: String = {
    ObjectUtils.toString(message.getDataField("customBoolean02"))
  }

  /**
   * Dates skip ObjectUtils and hand the raw field, which may be null, straight to
   * TimeUtils.convertToUdmFormat, so both null handling and the output format depend on that
   * helper.
   */
  final override def ORDER_CUSTOM_DATE_01: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate01"))
  }

  final override def ORDER_CUSTOM_DATE_02: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate02"))
  }

  final override def ORDER_CUSTOM_DATE_03: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate03"))
  }

  /**
   * Double fields are rendered by the value's own toString, with no rounding or formatting here. A
   * Double 1.5 becomes "1.5", and a missing field becomes "".
   */
  final override def ORDER_CUSTOM_DOUBLE_01: String = {
    ObjectUtils.toString(message.getDataField("customDouble01"))
  }

  final override def ORDER_CUSTOM_DOUBLE_02: String = {
    ObjectUtils.toString(message.getDataField("customDouble02"))
  }

  final override def ORDER_CUSTOM_DOUBLE_03: String = {
    ObjectUtils.toString(message.getDataField("customDouble03"))
  }

  final override def ORDER_CUSTOM_DOUBLE_04: String = {
    ObjectUtils.toString(message.getDataField("customDouble04"))
  }

  final override def ORDER_CUSTOM_DOUBLE_05: String = {
    ObjectUtils.toString(message.getDataField("customDouble05"))
  }

  final override def ORDER_CUSTOM_DOUBLE_06: String = {
    ObjectUtils.toString(message.getDataField("customDouble06"))
  }

  final override def ORDER_CUSTOM_DOUBLE_07: String = {
    ObjectUtils.toString(message.getDataField("customDouble07"))
  }

  final override def ORDER_CUSTOM_DOUBLE_08: String = {
    ObjectUtils.toString(message.getDataField("customDouble08"))
  }

  /**
   * Order small strings in this class start at 07, and slots 01 to 06 are left to subclasses;
   * DefaultUdmMessage fills them from keys such as CLIENTDATA1 and UMIC. No length limit is
   * applied here, unlike the 50-character cut DefaultUdmMessage makes on some of its slots.
   */
  final override def ORDER_CUSTOM_SMALL_STRING_07: String = {
    ObjectUtils.toString(message.getDataField("customSmallString07"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_08: String = {
    ObjectUtils.toString(message.getDataField("customSmallString08"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_09: String = {
    ObjectUtils.toString(message.getDataField("customSmallString09"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_10: String = {
    ObjectUtils.toString(message.getDataField("customSmallString10"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_11: String = {
    ObjectUtils.toString(message.getDataField("customSmallString11"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_12: String = {
    ObjectUtils.toString(message.getDataField("customSmallString12"))
  }

  final override def ORDER_CUSTOM_SMALL_STRING_13: String = {
    ObjectUtils.toString(message.getDataField("customSmallString13"))
  }

  /**
   * This is the last order slot, so higher customSmallString keys are read only by execution
   * accessors.
   */
  final override def ORDER_CUSTOM_SMALL_STRING_14: String = {
    ObjectUtils.toString(message.getDataField("customSmallString14"))
  }

  /**
   * Execution accessors mirror the order ones key for key, so changing a key on one side without
   * the other makes the two records carry different values for the same event.
   */
  final override def EXECUTION_CUSTOM_BOOLEAN_01: String = {
    ObjectUtils.toString(message.getDataField("customBoolean01"))
  }

  final override def EXECUTION_CUSTOM_BOOLEAN_02: String = {
    ObjectUtils.toString(message.getDataField("customBoolean02"))
  }

  /**
   * customBoolean03 is read only on the execution side, and no order accessor here uses it.
   */
  final override def EXECUTION_CUSTOM_BOOLEAN_03: String = {
    ObjectUtils.toString(message.getDataField("customBoolean03"))
  }

  final override def EXECUTION_CUSTOM_DATE_01: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate01"))
  }

  final override def EXECUTION_CUSTOM_DATE_02: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate02"))
  }

  final override def EXECUTION_CUSTOM_DATE_03: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate03"))
  }

  /**
   * customDate04 feeds only the execution record, as do customDouble09 to 18 and
   * customSmallString15 to 24 below.
   */
  final override def EXECUTION_CUSTOM_DATE_04: String = {
    TimeUtils.convertToUdmFormat(message.getDataField("customDate04"))
  }

  /**
   * customDouble01 to 08 are shared with the order side, so one event gives identical strings in
   * both records.
   */
  final override def EXECUTION_CUSTOM_DOUBLE_01: String = {
    ObjectUtils.toString(message.getDataField("customDouble01"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_02: String = {
    ObjectUtils.toString(message.getDataField("customDouble02"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_03: String = {
    ObjectUtils.toString(message.getDataField("customDouble03"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_04: String = {
    ObjectUtils.toString(message.getDataField("customDouble04"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_05: String = {
    ObjectUtils.toString(message.getDataField("customDouble05"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_06: String = {
    ObjectUtils.toString(message.getDataField("customDouble06"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_07: String = {
    ObjectUtils.toString(message.getDataField("customDouble07"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_08: String = {
    ObjectUtils.toString(message.getDataField("customDouble08"))
  }

  /**
   * From customDouble09 onward, these keys have no order counterpart in this class.
   */
  final override def EXECUTION_CUSTOM_DOUBLE_09: String = {
    ObjectUtils.toString(message.getDataField("customDouble09"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_10: String = {
    ObjectUtils.toString(message.getDataField("customDouble10"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_11: String = {
    ObjectUtils.toString(message.getDataField("customDouble11"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_12: String = {
    ObjectUtils.toString(message.getDataField("customDouble12"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_13: String = {
    ObjectUtils.toString(message.getDataField("customDouble13"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_14: String = {
    ObjectUtils.toString(message.getDataField("customDouble14"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_15: String = {
    ObjectUtils.toString(message.getDataField("customDouble15"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_16: String = {
    ObjectUtils.toString(message.getDataField("customDouble16"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_17: String = {
    ObjectUtils.toString(message.getDataField("customDouble17"))
  }

  final override def EXECUTION_CUSTOM_DOUBLE_18: String = {
    ObjectUtils.toString(message.getDataField("customDouble18"))
  }

  /**
   * Execution small strings also begin at 07. DefaultUdmMessage supplies 01 to 04 and 06, while 05
   * is overridden in neither class.
   */
  final override def EXECUTION_CUSTOM_SMALL_STRING_07: String = {
    ObjectUtils.toString(message.getDataField("customSmallString07"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_08: String = {
    ObjectUtils.toString(message.getDataField("customSmallString08"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_09: String = {
    ObjectUtils.toString(message.getDataField("customSmallString09"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_10: String = {
    ObjectUtils.toString(message.getDataField("customSmallString10"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_11: String = {
    ObjectUtils.toString(message.getDataField("customSmallString11"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_12: String = {
    ObjectUtils.toString(message.getDataField("customSmallString12"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_13: String = {
    ObjectUtils.toString(message.getDataField("customSmallString13"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_14: String = {
    ObjectUtils.toString(message.getDataField("customSmallString14"))
  }

  /**
   * Keys from customSmallString15 onward appear only in execution output.
   */
  final override def EXECUTION_CUSTOM_SMALL_STRING_15: String = {
    ObjectUtils.toString(message.getDataField("customSmallString15"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_16: String = {
    ObjectUtils.toString(message.getDataField("customSmallString16"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_17: String = {
    ObjectUtils.toString(message.getDataField("customSmallString17"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_18: String = {
    ObjectUtils.toString(message.getDataField("customSmallString18"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_19: String = {
    ObjectUtils.toString(message.getDataField("customSmallString19"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_20: String = {
    ObjectUtils.toString(message.getDataField("customSmallString20"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_21: String = {
    ObjectUtils.toString(message.getDataField("customSmallString21"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_22: String = {
    ObjectUtils.toString(message.getDataField("customSmallString22"))
  }

  final override def EXECUTION_CUSTOM_SMALL_STRING_23: String = {
    ObjectUtils.toString(message.getDataField("customSmallString23"))
  }

  /**
   * This is the last execution slot. Adding a new one needs a matching member in
   * AbstractUdmMessage, since every method here is an override.
   */
  final override def EXECUTION_CUSTOM_SMALL_STRING_24: String = {
    ObjectUtils.toString(message.getDataField("customSmallString24"))
  }
}
