/*
 * Turns one swap DataEvent into UDM field values by overriding accessors of DefaultUdmMessage.
 * Most accessors read a named data field on every call, either as text or converted to the UDM
 * date format. Amount fields come from the injected value converter, and ISDA classification codes
 * come from the isda object. Product name and product key are built once through productKeyMaker
 * and then reused from two mutable cache fields, and the key is the compressed form of the name.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.google.common.base.Strings
import com.elratix.integration.data.DataEvent
import com.elratix.integration.transport.ConverterToBaseCurenncy.ValueToBaseCurrencyConverter
import com.elratix.integration.transport.isdaMappings.Isda
import com.elratix.integration.transport.productKeyCreation.ProductKeyMaker
import org.apache.commons.lang.ObjectUtils
import org.apache.logging.log4j.{LogManager, Logger}

import com.elratix.integration.util.TimeUtils

/**
 * Holds the logger in the companion so every instance shares a single logger.
 */
object SwapUdmMessage {
  private val LOGGER: Logger = LogManager.getLogger(classOf[SwapUdmMessage])
}
/**
  * Udm message for SWAP transactions.<br>
  * some of the methods are implemented in {DefaultUdmMessage}.<br>
  * You can over write them if needed.
  * */
class SwapUdmMessage(message: DataEvent, isda: Isda, productKeyMaker: ProductKeyMaker, notionalValueConverter: ValueToBaseCurrencyConverter) extends DefaultUdmMessage(message:DataEvent) {
  private val LOGGER = SwapUdmMessage.LOGGER
  /**
   * ObjectUtils.toString turns a null field into "", so a missing data field gives an empty string
   * rather than null; the plain field accessors below all rely on this.
   */
  override def OPP_Account_Key: String = ObjectUtils.toString(message.getDataField("COUNTERPARTY"))

  override def deskId: String = ObjectUtils.toString(message.getDataField("DESK"))

  /**
   * Execution time, original execution time and business date all read EXECUTIONDATETIME, so they
   * always produce the same UDM-formatted value.
   */
  override def ORIG_EXE_GLOBAL_DATE_TIME: String = TimeUtils.convertToUdmFormat(message.getDataField("EXECUTIONDATETIME"))

  override def executionGlobalDateTime: String = TimeUtils.convertToUdmFormat(message.getDataField("EXECUTIONDATETIME"))

  override def exchangeID: String = ObjectUtils.toString(message.getDataField("EXCHANGE"))

  override def PAYMENT_FREQUENCY_1: String = ObjectUtils.toString(message.getDataField("PAYMENTFREQUENCY1"))

  override def PAYMENT_FREQUENCY_2: String = ObjectUtils.toString(message.getDataField("PAYMENTFREQUENCY2"))

  override def DAY_COUNT_METHOD_IND: String = ObjectUtils.toString(message.getDataField("DAYCOUNTCONVENTION"))

  override def CONTRACT_START_DATE: String = TimeUtils.convertToUdmFormat(message.getDataField("EFFECTIVEDATE"))

  override def CONTRACT_END_DATE: String = TimeUtils.convertToUdmFormat(message.getDataField("MATURITYDATE"))

  override def PARENT_EXECUTION_ID: String = ObjectUtils.toString(message.getDataField("EXECUTIONPARENTID"))

  override def businessDate: String = TimeUtils.convertToUdmFormat(message.getDataField("EXECUTIONDATETIME"))

  def SETTLEMENT_CURRENCY: String = ObjectUtils.toString(message.getDataField("SETTLEMENTCURRENCY"))

  def NOTIONAL_VALUE_1: String = ObjectUtils.toString(message.getDataField("NOTIONALVALUE1"))

  def NOTIONAL_VALUE_2: String = ObjectUtils.toString(message.getDataField("NOTIONALVALUE2"))


  /**
   * Declared as vals, these constants are fixed when the object is built.
   */
  override val BASE_CURR_CD: String = ""

  /**
   * Because this is a val, notionalValue1 is read once at construction, while the def accessors
   * below ask the converter again on each call.
   */
  override val BASE_EXE_VOLUME: String = notionalValueConverter.notionalValue1

  override def BASE_CURR_NOTIONAL_AMOUNT: String = notionalValueConverter.getBASE_CURR_NOTIONAL_AMOUNT

  override def BASE_CURR_PRIN_AMOUNT: String = notionalValueConverter.getBASE_CURR_PRIN_AMOUNT

  override def exeQuantity: String = notionalValueConverter.getEXE_QUANTITY

  override def NOTIONAL_VALUE: String = notionalValueConverter.getNOTIONAL_VALUE

  override def ORIG_CURR_NOTIONAL_AMOUNT: String = notionalValueConverter.getORIG_CURR_NOTIONAL_AMOUNT

  override def NOTIONAL_VALUE2: String = notionalValueConverter.getNOTIONAL_VALUE2

  override def ORIG_CURR_NOTIONAL_AMOUNT2: String = notionalValueConverter.getORIG_CURR_NOTIONAL_AMOUNT2

  /**
   * A null OPTIONTYPE means the principal amount comes from the converter. Otherwise OPTIONPREMIUM
   * is used, and it must then be present because toString is called on it directly.
   */
  override def OPP_ORIG_CURR_PRIN_AMOUNT: String = {
    if (message.getDataField("OPTIONTYPE") == null)
      notionalValueConverter.getOPP_ORIG_CURR_PRIN_AMOUNT
    else {
      message.getDataField("OPTIONPREMIUM").toString()
    }
  }

  /**
   * Unlike the ObjectUtils lookups, this calls toString directly, so EXECUTIONID must be present;
   * executionKey returns the same value.
   */
  override def executionID: String = {
    message.getDataField("EXECUTIONID").toString
  }

  override def executionKey: String = executionID

  override def ORIG_EXECUTION_ID: String = ObjectUtils.toString(message.getDataField("ORIGINALEXECUTIONID"))

  override def previousTransactionKey: String = ObjectUtils.toString(message.getDataField("PREVIOUSEXECUTIONID"))

  /**
   * When no ISDA mapping was supplied (isda is null), each ISDA-derived code falls back to "".
   */
  override def PRODUCT_CLASS_TYPE_CD: String = if (isda == null) "" else isda.getProductClassType

  override def PRODUCT_CLASS_SUB_TYPE_CD: String = if (isda == null) "" else isda.getProductClassSubtype

  override def INSTRUMENT_SUB_TYPE_CD: String = if (isda == null) "" else isda.getInstrumentSubtype

  override def SETTLEMENT_METHOD_CD: String = if (isda == null) "" else isda.getSettlementMethod

  override def INVESTMENT_GRADE_CD: String = if (isda == null) "" else isda.getInvestmentGrade

  override def FLOATING_RATE_INDEX_KEY: String = ObjectUtils.toString(message.getDataField("UNDERLYINGASSET1"))

  override def FLOATING_RATE_INDEX_KEY_2: String = ObjectUtils.toString(message.getDataField("UNDERLYINGASSET2"))

  override def contractSize: String = ObjectUtils.toString(message.getDataField("CONTRACTSIZE"))

  override def CONTRACT_PERIODS: String = ObjectUtils.toString(message.getDataField("TENOR"))

  override def BASE_CURR_STRIKE_PRICE: String = ObjectUtils.toString(message.getDataField("OPTIONSTRIKEPRICE"))

  override def OPTION_EXERCISE_TYPE_CD: String = ObjectUtils.toString(message.getDataField("OPTIONFAMILY"))

  override def NOTIONAL_CURRENCY: String = ObjectUtils.toString(message.getDataField("NOTIONALCURRENCY1"))

  override def NOTIONAL_CURRENCY2: String = ObjectUtils.toString(message.getDataField("NOTIONALCURRENCY2"))

  override def RESET_FREQUENCY_1: String = ObjectUtils.toString(message.getDataField("RESETFREQUENCY1"))

  override def RESET_FREQUENCY_2: String = ObjectUtils.toString(message.getDataField("RESETFREQUENCY2"))

  /**
   * Shares cachedProductName with productName, so the maker runs only while the name is still
   * empty. For example, productKey builds and caches the name, then a later productName returns it
   * without calling the maker. An empty result from the maker or compress is recomputed on the
   * next call.
   */
  override def productKey: String = {
    if (Strings.isNullOrEmpty(cachedProductKey)) {
      if (Strings.isNullOrEmpty(cachedProductName)) {
        cachedProductName = productKeyMaker.createProductKey(message, this)
      }
      cachedProductKey = ProductKeyMaker.compress(cachedProductName)
    }
    cachedProductKey
  }

  /**
   * Starts empty, and productKey fills it on first use. productKeyMaker receives this message, so
   * it can read any accessor above.
   */
  var cachedProductKey: String = ""

  override def productName: String = {
    if (Strings.isNullOrEmpty(cachedProductName)) {
      cachedProductName = productKeyMaker.createProductKey(message, this)
    }
    cachedProductName
  }

  override val NOTIONAL_CURRENCY_CD: String = ""

  override val NOTIONAL_CURRENCY2_CD: String = ""
  var cachedProductName: String = ""
}
