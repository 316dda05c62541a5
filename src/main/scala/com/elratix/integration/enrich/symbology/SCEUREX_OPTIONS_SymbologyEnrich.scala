/*
 * Builds an options symbol from a data event's symbol, maturity month-year, put/call flag and
 * strike fields, and writes it to the configured output field. Input field names default to
 * standard fields and can be changed by the setters before process runs. Each input is parsed
 * lazily into a Try and the results are chained, so the first failure stops the chain, is stored
 * in the event's last-exception header, and makes process return false.
 */
package com.elratix.integration.enrich.symbology

import java.text.DecimalFormat

import com.elratix.integration.data.{DataEvent, DataFields, HeaderFields}
import com.elratix.integration.transform.filters.DataEventFilter

import scala.util.{Failure, Success, Try}

class SCEUREX_OPTIONS_SymbologyEnrich extends DataEventFilter {

  private var inputSymbolFieldName = DataFields.SYMBOL.name
  private var inputMonthYearDateFieldName = DataFields.MATURITYMONTHYEAR.name
  private var putOrCallFieldName = DataFields.PUTORCALL.name
  private var strikePriceFieldName = DataFields.STRIKEPRICE.name
  /**
   * Stays null until setOutputSymbolFieldName is called.
   */
  private var outputSymbolFieldName: String = null

  val start = 'A'
  /**
   * An offset of 12 puts one flag value's month codes in 'A'..'L' and the other's in 'M'..'X'.
   */
  val offset = 'M' - start

  private var df = new DecimalFormat("#.00")

  override def process(data:DataEvent): Boolean = {

    lazy val symbol:Try[String] = Try(data.getDataField(inputSymbolFieldName).toString.trim)
    lazy val monthYear:Try[String] = Try(data.getDataField(inputMonthYearDateFieldName).toString.trim)
    // Year keeps only the fourth character, so "202403" gives "4"; month takes characters five and
    // six as a zero-based index, so "03" gives 2.
    lazy val year:Try[String] = monthYear.map(x => x.substring(3,4))
    lazy val month:Try[Int] = monthYear.map(x => x.substring(4,6).toInt - 1).flatMap (i => if (i >= 0 && i <= 11) Success(i) else  Failure(new Exception("Supplied month code is invalid.")))
    // An input of 1 becomes 0 and an input of 0 becomes 1; any other value fails.
    lazy val putOrCall:Try[Int] = Try(1 - data.getDataField(putOrCallFieldName).toString.trim.toInt).flatMap (i => if (i >= 0 && i <= 1) Success(i) else  Failure(new Exception("Supplied put or call value is invalid.")))
    lazy val strikePrice:Try[String] = Try(df.format(data.getDataField(strikePriceFieldName).toString.trim.toDouble))

    // For month index 2, flag input 1 gives 'C' and flag input 0 gives 'O'.
    lazy val pcmCode:Try[Char] = for {
      pc <- putOrCall
      m <- month
    } yield (m + start.toChar + (pc * offset)).toChar

    // For example, symbol "ABC", code 'C', year "4" and strike 12.5 give ABC\C412.50, joined by a
    // single backslash.
    lazy val newSymbol:Try[String] = for {
      s <- symbol
      p <- pcmCode
      y <- year
      sp <- strikePrice
    } yield s + "\\" + p + y + sp

    newSymbol match {
      case Success(sucVal) => {
        data.setDataField(outputSymbolFieldName, sucVal)
        true
      }
      case Failure(e) => {
        data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Exception doing EUREX_OPTIONS_Symbology_Enrich: " + e.getMessage)
        false
      }
    }
  }

  def setInputSymbolFieldName(inputSymbolFieldName: String): Unit = this.inputSymbolFieldName = inputSymbolFieldName
  def setInputMonthYearDateFieldName(inputMonthYearDateFieldName: String): Unit = this.inputMonthYearDateFieldName = inputMonthYearDateFieldName
  def setOutputSymbolFieldName (outputSymbolFieldName: String): Unit = this.outputSymbolFieldName = outputSymbolFieldName
  def setPutOrCallFieldName(putOrCallFieldName: String): Unit = this.putOrCallFieldName = putOrCallFieldName
  def setStrikePriceFieldName(strikePriceFieldName: String): Unit = this.strikePriceFieldName = strikePriceFieldName

  override def setBusinessDay(market: String, IsoDate: String): Unit = ???
}
