/*
 * Maps a fixed-income trade event onto the UDM accessors of DefaultUdmMessage by overriding each
 * accessor to read one named field of the wrapped DataEvent. No state is kept, so each call reads
 * the event again. ObjectUtils.toString turns a null field into an empty string. Date and time
 * accessors send that text through TimeUtils.convertToUdmFormat. Several source fields feed more
 * than one accessor: VENUEID feeds five, TRADEQUANTITY four and TRADEID three.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.elratix.integration.data.DataEvent
import com.elratix.integration.util.TimeUtils
import org.apache.commons.lang.ObjectUtils

class FixedIncomeUdmMessage(message: DataEvent) extends DefaultUdmMessage(message) {

  override def executionID: String = {
    // TRADEID also backs EXECUTION_SOURCE_ID and executionKey, so a change of source field here
    // should be made in all three.
    ObjectUtils.toString(message.getDataField("TRADEID"))
  }

  override def EXECUTION_SOURCE_ID: String = {
    ObjectUtils.toString(message.getDataField("TRADEID"))
  }

  override def accruedInterest: String = {
    ObjectUtils.toString(message.getDataField("ACCRUEDINTEREST"))
  }

  override def deskId: String = {
    ObjectUtils.toString(message.getDataField("DEPARTMENT"))
  }

  override def traderKey: String = {
    // Only a null TRADER falls back to TRADERID, so a TRADER holding an empty string is returned
    // as it is. If both fields are null, the result is an empty string.
    ObjectUtils.toString(Option(message.getDataField("TRADER")).getOrElse(message.getDataField("TRADERID")))
  }

  override def origCurrPrincipalAmt: String = {
    ObjectUtils.toString(message.getDataField("TRADEDPRINCIPLE"))
  }

  override def previousTransactionKey: String = {
    ObjectUtils.toString(message.getDataField("PREVTRADEID"))
  }

  override def accountName: String = {
    ObjectUtils.toString(message.getDataField("CLIENTLONGNAME"))
  }

  override def maturityRate: String = {
    ObjectUtils.toString(message.getDataField("COUPON"))
  }

  override def settleDate: String = {
    // A missing SETTLEDATE reaches convertToUdmFormat as an empty string, not as null.
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(message.getDataField("SETTLEDATE")), true)
  }

  override def executionGlobalDateTime: String = {
    // For example, with TRADETIMESTAMP null and TRADEMONTHYEAR set, the month-year value is
    // converted instead. The same expression is repeated in ORIG_EXE_GLOBAL_DATE_TIME,
    // REPORTED_DATE, orderGlobalDateTime and businessDate, so these five must be changed together.
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("TRADETIMESTAMP")).getOrElse(message.getDataField("TRADEMONTHYEAR"))), true)
  }

  override def venueCd: String = {
    // VENUEID is also returned by exchangeCd, exchangeID, tradingServiceCd and primaryExchangeCd.
    ObjectUtils.toString(message.getDataField("VENUEID"))
  }

  override def ORIG_EXE_GLOBAL_DATE_TIME: String = {
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("TRADETIMESTAMP")).getOrElse(message.getDataField("TRADEMONTHYEAR"))), true)
  }

  override def CAPACITY_CD: String = {
    ObjectUtils.toString(message.getDataField("CAPACITY"))
  }

  override def TRANSACTION_ACTION_CD: String = {
    // MSGTYPE is passed through unmapped, and recordTypeCd returns the same value.
    ObjectUtils.toString(message.getDataField("MSGTYPE"))
  }

  override def REPORTED_DATE: String = {
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("TRADETIMESTAMP")).getOrElse(message.getDataField("TRADEMONTHYEAR"))), true)
  }

  override def QUANTITY: String = {
    // TRADEQUANTITY also backs ORIG_VOLUME, origExeVolume and exeQuantity.
    ObjectUtils.toString(message.getDataField("TRADEQUANTITY"))
  }

  override def ORIG_VOLUME: String = {
    ObjectUtils.toString(message.getDataField("TRADEQUANTITY"))
  }

  override def origCurrExePrice: String = {
    ObjectUtils.toString(message.getDataField("TRADEPRICE"))
  }

  override def originalCurrencyCd: String = {
    ObjectUtils.toString(message.getDataField("CURRENCY"))
  }

  override def exchangeCd: String = {
    ObjectUtils.toString(message.getDataField("VENUEID"))
  }

  override def orderGlobalDateTime: String = {
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("TRADETIMESTAMP")).getOrElse(message.getDataField("TRADEMONTHYEAR"))), true)
  }

  override def origExeVolume: String = {
    ObjectUtils.toString(message.getDataField("TRADEQUANTITY"))
  }

  override def executionKey: String = {
    ObjectUtils.toString(message.getDataField("TRADEID"))
  }

  override def businessDate: String = {
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("TRADETIMESTAMP")).getOrElse(message.getDataField("TRADEMONTHYEAR"))), true)
  }

  override def exeQuantity: String = {
    ObjectUtils.toString(message.getDataField("TRADEQUANTITY"))
  }

  override def exchangeID: String = {
    ObjectUtils.toString(message.getDataField("VENUEID"))
  }

  override def tradingServiceCd: String = {
    ObjectUtils.toString(message.getDataField("VENUEID"))
  }

  override def recordTypeCd: String = {
    ObjectUtils.toString(message.getDataField("MSGTYPE"))
  }

  override def productKey: String = {
    // ISIN also backs isinId, so productKey and isinId always hold the same string.
    ObjectUtils.toString(message.getDataField("ISIN"))
  }

  override def accountKey: String = {
    ObjectUtils.toString(message.getDataField("MASTERACCOUNT"))
  }

  override def symbol: String = {
    ObjectUtils.toString(message.getDataField("TICKER"))
  }

  override def primaryExchangeCd: String = {
    ObjectUtils.toString(message.getDataField("VENUEID"))
  }

  override def productName: String = {
    ObjectUtils.toString(message.getDataField("SECURITYNAME"))
  }

  override def xrefID: String = {
    ObjectUtils.toString(message.getDataField("SECURITYID"))
  }

  override def isinId: String = {
    ObjectUtils.toString(message.getDataField("ISIN"))
  }

  override def EXECUTION_CUSTOM_SMALL_STRING_05: String = {
    ObjectUtils.toString(message.getDataField("SERIES"))
  }

  override def EXECUTION_LOCAL_DATE_TIME: String = {
    // Unlike the trade timestamp accessors, this one has no fallback field, so a null
    // LOCALTRADETIMESTAMP goes to conversion as an empty string.
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(message.getDataField("LOCALTRADETIMESTAMP")), true)
  }

  override def maturityDate: String = {
    // A null MATURITYDATE falls back to MATURITYMONTHYEAR, in the same way as the trade timestamp
    // fallback.
    TimeUtils.convertToUdmFormat(ObjectUtils.toString(Option(message.getDataField("MATURITYDATE")).getOrElse(message.getDataField("MATURITYMONTHYEAR"))), true)
  }

}
