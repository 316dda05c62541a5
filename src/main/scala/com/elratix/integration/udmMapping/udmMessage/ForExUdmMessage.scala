/*
 * Extends the DefaultUdmMessage mapping with final overrides that read NOTIONALVALUE2 and
 * CURRENCY2 from the event. A null field yields an empty string.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.elratix.integration.data.DataEvent
import org.apache.commons.lang.ObjectUtils

class ForExUdmMessage(message: DataEvent) extends DefaultUdmMessage(message) {

  final override def NOTIONAL_VALUE2: String = {
    ObjectUtils.toString(message.getDataField("NOTIONALVALUE2"))
  }

  final override def NOTIONAL_CURRENCY2_CD: String = {
    ObjectUtils.toString(message.getDataField("CURRENCY2"))
  }
}
