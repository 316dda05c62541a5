/*
 * Maps the named data fields of a wrapped DataEvent onto the UdmMessage accessors, each returning
 * a String that is computed again on every call. Most accessors read one field and pass it through
 * ObjectUtils.toString, which turns a missing (null) field into an empty string. Others try
 * several field names in a fixed order and take the first non-null one, or turn numeric or textual
 * codes into fixed codes for order type, time in force, side, transaction action and call/put.
 * Date-time fields go through TimeUtils.convertToUdmFormat, except the business date, which is
 * reformatted here. Apart from the event, no state is kept, so accessors may be called in any
 * order and any number of times.
 */
package com.elratix.integration.udmMapping.udmMessage

import java.text.SimpleDateFormat
import java.util.Calendar

import com.google.common.base.Strings
import com.elratix.integration.data.DataEvent
import com.elratix.integration.util.TimeUtils
import org.apache.commons.lang
import org.apache.commons.lang.ObjectUtils
import org.apache.logging.log4j.LogManager

/**
 * The companion holds one logger for the class, so instances share it instead of each looking one
 * up.
 */
object AbstractUdmMessage{
  private val LOGGER = LogManager.getLogger(classOf[AbstractUdmMessage])
}
/**
 * The wrapped event is the only source of data, and nothing is cached, so any change to the event
 * shows up in later calls. Members marked final keep their field mapping fixed for subclasses; the
 * rest may be overridden.
 */
abstract protected class AbstractUdmMessage (message: DataEvent) extends UdmMessage {
  private val LOGGER = AbstractUdmMessage.LOGGER
  /**
   * For a field that is absent or null, ObjectUtils.toString gives an empty string, never null;
   * every plain accessor below follows this pattern.
   */
  override def ASSET_CLASS_CD: String = ObjectUtils.toString(message.getDataField("ASSET_CLASS"))
  override def INSTRUMENT_TYPE_CD: String = ObjectUtils.toString(message.getDataField("INSTRUMENT_TYPE"))
  override def ORDER_VERSION_KEY: String = ObjectUtils.toString(message.getDataField("CLIENTORDERID"))
  override def price: String = ObjectUtils.toString(message.getDataField("PRICE"))
  override def originalCurrencyCd: String = ObjectUtils.toString(message.getDataField("CURRENCY"))
  /**
   * Tries EXCHANGEID, then EXCHANGE, then SECURITYEXCHANGE, and only a null moves on to the next
   * name. An EXCHANGEID holding an empty string is returned as it is, even if SECURITYEXCHANGE has
   * a value.
   */
  override def exchangeCd: String = ObjectUtils.toString(Option(Option(message.getDataField("EXCHANGEID")).getOrElse(message.getDataField("EXCHANGE"))).getOrElse(message.getDataField("SECURITYEXCHANGE")))
  override def orderGlobalDateTime: String = TimeUtils.convertToUdmFormat(message.getDataField("ORDERDATETIME"))
  override def EXECUTION_LOCAL_DATE_TIME: String = TimeUtils.convertToUdmFormat(message.getDataField("LOCALTRANSACTTIME"))
  /**
   * Both local date-times read LOCALTRANSACTTIME, so the execution and order local times are
   * always the same value.
   */
  override def ORDER_LOCAL_DATE_TIME: String = TimeUtils.convertToUdmFormat(message.getDataField("LOCALTRANSACTTIME"))
  /**
   * Translates numeric ORDERTYPE codes into letters: "1" gives "M" and "4" gives "SL". Any other
   * value, including the empty string for a missing field, passes through unchanged.
   */
  override def orderTypeCd: String ={
    val orderType = ObjectUtils.toString(message.getDataField("ORDERTYPE"))
    orderType match {
      case "1" => "M"
      case "2" => "L"
      case "3" => "S"
      case "4" => "SL"
      case other => other
    }
  }
  /**
   * Takes the first non-null of EXECUTIONPRICE, TRADEPRICE and PRICE. BASE_CURR_EXE_PRICE on the
   * next line repeats the same chain, so a change to one should be made to both.
   */
  override def origCurrExePrice: String = ObjectUtils.toString(Option(Option(message.getDataField("EXECUTIONPRICE")).getOrElse(message.getDataField("TRADEPRICE"))).getOrElse(message.getDataField("PRICE")))
  override def BASE_CURR_EXE_PRICE: String = ObjectUtils.toString(Option(Option(message.getDataField("EXECUTIONPRICE")).getOrElse(message.getDataField("TRADEPRICE"))).getOrElse(message.getDataField("PRICE")))
  override def origCurrLimitPrice: String = ObjectUtils.toString(message.getDataField("PRICE"))
  /**
   * Delegates to origCurrLimitPrice, so an override of that method in a subclass also changes this
   * value.
   */
  override def BASE_CURR_LIMIT_PRICE: String = origCurrLimitPrice
  override def BASE_CURR_STOP_PRICE: String = ObjectUtils.toString(message.getDataField("STOPPRICE"))
  override def origExeVolume: String = ObjectUtils.toString(message.getDataField("QUANTITY"))
  override def QUANTITY: String = ObjectUtils.toString(message.getDataField("QUANTITY"))
  override def ORIG_VOLUME: String = ObjectUtils.toString(message.getDataField("QUANTITY"))
  override def NOTIONAL_CURRENCY_CD: String = ObjectUtils.toString(message.getDataField("CURRENCY"))
  /**
   * Falls back to ROOTORDID only when ORIGINALCLIENTORDERID is null, not when it is empty.
   */
  override def parentOrderID: String = ObjectUtils.toString(Option(message.getDataField("ORIGINALCLIENTORDERID")).getOrElse(message.getDataField("ROOTORDID")))
  /**
   * Turns numeric TIMEINFORCE codes "0" to "7" into mnemonics: "0" gives "DAY" and "3" gives
   * "IOC". Unknown codes and the empty string pass through unchanged.
   */
  override def orderTermCd: String ={
    val timeInForce = ObjectUtils.toString(message.getDataField("TIMEINFORCE"))
    timeInForce match {
      case "0" => "DAY"
      case "1" => "GTC"
      case "2" => "OPG"
      case "3" => "IOC"
      case "4" => "FOK"
      case "5" => "GTX"
      case "6" => "GTD"
      case "7" => "ATC"
      case others => others
    }
  }
  /**
   * SIDE is preferred over BUYSELL. "1" maps to "B" and "2" maps to "S", while values that are
   * already letters, or anything else, are returned unchanged.
   */
  override def directionCd: String = {
    val buySell = ObjectUtils.toString(Option(message.getDataField("SIDE")).getOrElse(message.getDataField("BUYSELL")))
    buySell match {
      case "1" => "B"
      case "2" => "S"
      case others => others
    }
  }
  /**
   * Prefers EXEC_DISPLAY_ORDERID whenever it is non-null, even when empty, and otherwise falls
   * back to CLIENTORDERID, the same field that ORDER_VERSION_KEY reads.
   */
  override def orderID: String = if (message.getDataField("EXEC_DISPLAY_ORDERID") != null) ObjectUtils.toString(message.getDataField("EXEC_DISPLAY_ORDERID")) else ObjectUtils.toString(message.getDataField("CLIENTORDERID"))
  override def executionID: String = ObjectUtils.toString(message.getDataField("EXECUTIONID"))
  override def executionKey: String = ObjectUtils.toString(message.getDataField("EXECUTIONID"))
  /**
   * An empty or missing MARKETBUSINESSDAY is returned as the empty string without any parsing.
   */
  override def businessDate: String = {
    val fullDate = ObjectUtils.toString(message.getDataField("MARKETBUSINESSDAY"))
    if(lang.StringUtils.isEmpty(fullDate)) {
      fullDate
    }else{
      // yyyyMMdd -> dd/MM/yyyy 00:00:00.000
      val year = fullDate.substring(0,4)
      val month = fullDate.substring(4,6)
      val date = fullDate.substring(6)

      date + "/" + month + "/" + year + " 00:00:00.000"
    }
  }
  /**
   * The capacity comes from the first non-null of TRADECAPACITY, ORDERCAPACITY and CAPACITY.
   */
  override def CAPACITY_CD: String = ObjectUtils.toString(Option(Option(message.getDataField("TRADECAPACITY")).getOrElse(message.getDataField("ORDERCAPACITY"))).getOrElse(message.getDataField("CAPACITY")))
  override def origCurrencyCd: String = ObjectUtils.toString(message.getDataField("CURRENCY"))
  override def exeQuantity: String =  ObjectUtils.toString(message.getDataField("QUANTITY"))
  /**
   * Delegates to exchangeCd, so it follows the same three-name fallback, as primaryExchangeCd does
   * below.
   */
  override def exchangeID: String = exchangeCd
  override def tradingServiceCd: String = ObjectUtils.toString(message.getDataField("UMIC"))
  override def recordTypeCd: String = ObjectUtils.toString(message.getDataField("MESSAGETYPE"))
  override def productKey: String = ObjectUtils.toString(message.getDataField("INSTRUMENTID"))
  override def accountKey: String = ObjectUtils.toString(message.getDataField("CLIENT"))
  override def symbol: String = ObjectUtils.toString(message.getDataField("SYMBOL"))
  override def productTypeCd: String = ObjectUtils.toString(message.getDataField("SECURITYTYPE"))
  override def primaryExchangeCd: String = exchangeCd
  override def maturityRate: String = ObjectUtils.toString(message.getDataField("COUPON"))
  /**
   * The product name is the same value as productKey, the INSTRUMENTID field.
   */
  override def productName: String = productKey
  /**
   * MATURITYMONTHYEAR is used only when MATURITYDATE is null, and whichever value wins is passed
   * to TimeUtils for formatting.
   */
  override def maturityDate: String = TimeUtils.convertToUdmFormat(Option(message.getDataField("MATURITYDATE")).getOrElse(message.getDataField("MATURITYMONTHYEAR")))
  override def accountName: String = ObjectUtils.toString(message.getDataField("CLIENTLONGNAME"))
  override def xrefType: String = ObjectUtils.toString(message.getDataField("SECURITYIDTYPE"))
  /**
   * Because xrefType is never null, toUpperCase cannot fail here. SECURITYIDTYPE "1" or "cusip"
   * returns SECURITYID, and any other type gives "". sedolId and isinId below follow the same
   * pattern with "2"/SEDOL and "3"/ISIN.
   */
  override def cusipId: String =
    ObjectUtils.toString(xrefType.toUpperCase() match {
      case "1" => message.getDataField("SECURITYID")
      case "CUSIP" => message.getDataField("SECURITYID")
      case _ => ""
    })

  override def sedolId: String =
    ObjectUtils.toString(xrefType.toUpperCase() match {
      case "2" => message.getDataField("SECURITYID")
      case "SEDOL" => message.getDataField("SECURITYID")
      case _ => ""
    })
  override def isinId: String = ObjectUtils.toString(xrefType.toUpperCase() match {
    case "3" => message.getDataField("SECURITYID")
    case "ISIN" => message.getDataField("SECURITYID")
    case _ => ""
  })
  override def xrefID: String =  ObjectUtils.toString(message.getDataField("SECURITYID"))
  override def TRANSACTION_ACTION_CD: String ={
    // Takes the first non-null of EVENTTYPE, EXECUTIONACTION, MSGTYPE and MESSAGETYPE. An empty
    // but non-null earlier field stops the search and yields "".
    val transAction  = ObjectUtils.toString(Option(Option(Option(message.getDataField("EVENTTYPE")).getOrElse(message.getDataField("EXECUTIONACTION"))).getOrElse(message.getDataField("MSGTYPE"))).getOrElse(message.getDataField("MESSAGETYPE")))
    if(transAction.isEmpty) {
      transAction
    }else {
      // The match ignores case because the value is upper-cased first. Several inputs collapse to
      // three codes: "amend", "G" and "correct" all give "MOD", and "D", "ORDER" and "ex" give
      // "NEW".
      transAction.toUpperCase() match {
        case "NEW" => "NEW"
        case "ORDER" => "NEW"
        case "D" => "NEW"
        case "EXEC" => "NEW"
        case "EX" => "NEW"
        case "MOD" => "MOD"
        case "CORRECT" => "MOD"
        case "AMEND" => "MOD"
        case "G" => "MOD"
        case "CAN" => "CAN"
        case "CANCEL" => "CAN"
        case "F" => "CAN"
        // An unrecognised action is logged with its original spelling and becomes an empty string,
        // so callers cannot tell it apart from a missing field by the return value alone.
        case other => {
          LOGGER.error(s"unsupported transaction action: $transAction")
          ""
        }
      }
    }
  }
  override def CALL_PUT_CD: String =
    // OPTIONTYPE is preferred over PUTORCALL, and the value is upper-cased before matching. "1"
    // and "C" give "CALL", "0" and "P" give "PUT", a missing field stays "", and any other
    // non-empty value becomes "OTHER".
    ObjectUtils.toString(Option(message.getDataField("OPTIONTYPE")).getOrElse(message.getDataField("PUTORCALL"))).toUpperCase() match {
      case "CALL" => "CALL"
      case "C" => "CALL"
      case "1" => "CALL"
      case "PUT" => "PUT"
      case "P" => "PUT"
      case "0" => "PUT"
      case "" => ""
      case _ => "OTHER"
    }
  override def ORIG_CURR_STRIKE_PRICE: String =  ObjectUtils.toString(Option(message.getDataField("OPTIONSTRIKEPRICE")).getOrElse(message.getDataField("STRIKEPRICE")))
  /**
   * When REPORTEDDATE converts to null or empty, the current system time is used instead, so the
   * result can differ between two calls on the same event.
   */
  override def REPORTED_DATE: String = {
    val msg = TimeUtils.convertToUdmFormat(message.getDataField("REPORTEDDATE"))
    if(Strings.isNullOrEmpty(msg)){
      // A new SimpleDateFormat is built on each call because instances of that class are not safe
      // to share between threads.
      val formmater = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
      formmater.format(Calendar.getInstance.getTime)
    }else {
      msg
    }
  }
  override def ORIG_EXE_GLOBAL_DATE_TIME: String = TimeUtils.convertToUdmFormat(message.getDataField("TRADEDATETIME"))
  override def executionGlobalDateTime: String = TimeUtils.convertToUdmFormat(message.getDataField("TRADEDATETIME"))

  override def UNDERLYING_SEC_PRODUCT_KEY: String = ObjectUtils.toString(message.getDataField("UNDERLYINGISIN"))
  override def PRODUCT_CUSTOM_DOUBLE_01: String = ObjectUtils.toString(message.getDataField("ADV30"))
  /**
   * A null CONTRACTSIZE defaults to the integer 1, which ObjectUtils.toString renders as "1". An
   * empty string is kept as it is.
   */
  override def contractSize: String = ObjectUtils.toString(Option(message.getDataField("CONTRACTSIZE")).getOrElse(1))
  override def EXECUTION_SOURCE_ID: String = ObjectUtils.toString(message.getDataField("DISPLAYEXECID"))
  override def MARKET_ORDER_ID: String = ObjectUtils.toString(message.getDataField("DISPLAYORDERID"))
  /**
   * From here on each accessor is final and maps one fixed field, and several of them read the
   * same field. For example, both VALUEOFSECURITYSECCCY readers, this one and BASE_CURR_PAR_VALUE,
   * always return equal values.
   */
  final override def BASE_CURR_ORDER_PRIN_AMOUNT: String = ObjectUtils.toString(message.getDataField("VALUEOFSECURITYSECCCY"))
  final override def ORDER_BASE_DELTA_VOLUME: String = ObjectUtils.toString(message.getDataField("SECURITYTOPORTFOLIOFX"))
  final override def EXEC_BASE_DELTA_VOLUME: String = ObjectUtils.toString(message.getDataField("STANDARDDEVIATION30"))
  final override def BASE_LIMIT_HIGH_PRICE: String = ObjectUtils.toString(message.getDataField("LASTTRADEDPRICE"))
  final override def BASE_LIMIT_LOW_PRICE: String = ObjectUtils.toString(message.getDataField("OPENPRICE"))
  final override def BASE_PROFILE_AVG_DAILY_VOLUME: String = ObjectUtils.toString(message.getDataField("PREVIOUSDAYTRADEDVOLUME"))
  final override def BASE_VOLUME: String = ObjectUtils.toString(message.getDataField("VSSC"))
  final override def CONTRACT_DATA_TYPE_ID: String = ObjectUtils.toString(message.getDataField("PORTFOLIOCURRENCY"))
  final override def DELTA: String = ObjectUtils.toString(message.getDataField("FXRATE"))
  final override def DISPLAY_QUANTITY: String = ObjectUtils.toString(message.getDataField("VPSC"))
  final override def FX_COUNTER_CURR_PRIN_AMOUNT: String = ObjectUtils.toString(message.getDataField("STANDARDDEVIATION30"))
  final override def IS_CONTINUOUS: String = ObjectUtils.toString(message.getDataField("CURRENCY"))
  final override def LEAVES_QUANTITY: String = ObjectUtils.toString(message.getDataField("CONSIDERATION"))
  final override def LIMIT_HIGH_PRICE: String = ObjectUtils.toString(message.getDataField("PREVIOUSCLOSEPRICE"))
  /**
   * BOOK is preferred, and CLIENTBOOK is used only when BOOK is null. MEMBER_CD repeats the same
   * chain.
   */
  final override def ORDER_COMMENT: String = ObjectUtils.toString(Option(message.getDataField("BOOK")).getOrElse(message.getDataField("CLIENTBOOK")))
  final override def ORIG_CURR_ORDER_PRIN_AMOUNT: String = ObjectUtils.toString(message.getDataField("VALUEOFPORTFOLIOPORTCCY"))
  final override def ORIG_DELTA_VOLUME: String = ObjectUtils.toString(message.getDataField("VALUEOFPORTFOLIOSECCCY"))
  final override def ORIG_PROFILE_AVG_DAILY_VOLUME: String = ObjectUtils.toString(message.getDataField("ADV30"))
  final override def LIMIT_LOW_PRICE: String = ObjectUtils.toString(message.getDataField("INTERNALMARK"))
  final override def PORTFOLIO_MANAGER_KEY: String = ObjectUtils.toString(message.getDataField("CLIENT"))
  final override def STRATEGY_TYPE_CD: String = ObjectUtils.toString(message.getDataField("SENDERLOCATIONID"))
  final override def MAX_ORDER_QUANTITY_SHOW: String = ObjectUtils.toString(message.getDataField("VALUEOFSECURITYPORTCCY"))
  final override def CONTRACT_DATA_TYPE_IND: String = ObjectUtils.toString(message.getDataField("ORDERBOOK"))
  final override def OPP_TYPE_CD: String = ObjectUtils.toString(message.getDataField("COUNTERPARTY"))
  final override def BASE_BROKERAGE_COMMISSION: String = ObjectUtils.toString(message.getDataField("PREVIOUSCLOSEPRICE"))
  final override def BASE_CURR_PRICE_LIMIT1: String = ObjectUtils.toString(message.getDataField("LASTTRADEDPRICE"))
  final override def BASE_CURR_PRICE_LIMIT2: String = ObjectUtils.toString(message.getDataField("OPENPRICE"))
  final override def BASE_CURR_PRICE_PRESENT_VALUE: String = ObjectUtils.toString(message.getDataField("VPSC"))
  final override def BASE_MAX_EXE_VOLUME: String = ObjectUtils.toString(message.getDataField("VSSC"))
  final override def SPREAD: String = ObjectUtils.toString(message.getDataField("SECURITYTOPORTFOLIOFX"))
  final override def ADDITIONAL_PRICE: String = ObjectUtils.toString(message.getDataField("VALUEOFPORTFOLIOPORTCCY"))
  final override def ORIG_CURR_PRICE_LIMIT1: String = ObjectUtils.toString(message.getDataField("INTERNALMARK"))
  final override def STRATEGY_PRODUCT_KEY: String = ObjectUtils.toString(message.getDataField("SENDSUBID"))
  final override def COVERED_CD: String = ObjectUtils.toString(message.getDataField("COUNTERPARTY"))
  final override def BASE_CURR_NET_AMOUNT: String = ObjectUtils.toString(message.getDataField("VALUEOFSECURITYPORTCCY"))
  final override def BASE_CURR_PAR_VALUE: String = ObjectUtils.toString(message.getDataField("VALUEOFSECURITYSECCCY"))
  final override def MEMBER_CD: String = ObjectUtils.toString(Option(message.getDataField("BOOK")).getOrElse(message.getDataField("CLIENTBOOK")))
  final override def ORIG_CURR_BROKERAGE_COMM_CD: String = ObjectUtils.toString(message.getDataField("ORDERBOOK"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_01: String = ObjectUtils.toString(message.getDataField("BOURSECODE"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_02: String = ObjectUtils.toString(message.getDataField("CFICODE"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_03: String = ObjectUtils.toString(message.getDataField("CLASSIFICATION"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_04: String = ObjectUtils.toString(message.getDataField("UNDERLYINGISIN"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_05: String = ObjectUtils.toString(message.getDataField("UNDERLYINGVALOREN"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_06: String = ObjectUtils.toString(message.getDataField("MICNAME"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_07: String = ObjectUtils.toString(message.getDataField("ISSUERID"))
  final override def PRODUCT_CUSTOM_SMALL_STRING_08: String = ObjectUtils.toString(message.getDataField("ASSETCLASS"))
  final override def OPTION_CLASS_ID: String = ObjectUtils.toString(message.getDataField("ASSETCLASSCODE"))
  final override def OPTION_DESIGNATION: String = ObjectUtils.toString(message.getDataField("CLASSIFICATIONCODE"))
  final override def OPTION_SERIES_ID: String = ObjectUtils.toString(message.getDataField("MIC"))
  final override def PRODUCT_DESC_LINE_1: String = ObjectUtils.toString(message.getDataField("NAME"))
  final override def UNDERLYING_SEC_PRODUCT_KEY2: String = ObjectUtils.toString(message.getDataField("VALOREN"))
  final override def ACCOUNT_NUMBER: String = ObjectUtils.toString(message.getDataField("ACCOUNT"))

}
