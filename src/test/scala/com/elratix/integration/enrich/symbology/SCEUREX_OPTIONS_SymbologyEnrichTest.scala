/*
 * Tests an option symbology filter that turns a root symbol, maturity month, put/call flag and
 * strike into one symbol string in a configured output field. Each test builds events with the
 * helper, runs process, then checks the return value, the output field and, on failure, the
 * header's last-exception text.
 */
package com.elratix.integration.enrich.symbology

import com.elratix.integration.data.{DataEvent, HeaderFields}
import org.junit.Assert.{assertEquals, assertFalse, assertNull, assertTrue}
import org.junit.Test

class SCEUREX_OPTIONS_SymbologyEnrichTest {

  private val filter = new SCEUREX_OPTIONS_SymbologyEnrich
  // The assertions read IDCSYMBOL, so this name must be set before process runs.
  filter.setOutputSymbolFieldName("IDCSYMBOL")

  private def option(fields: (String, Any)*): DataEvent = {
    val event = new DataEvent
    fields.foreach { case (name, value) => event.setDataField(name, value) }
    event
  }

  @Test
  def callsTakeMonthLettersAToLAndPutsMToX(): Unit = {
    val januaryCall = option("SYMBOL" -> " ODAX ", "MATURITYMONTHYEAR" -> "202501", "PUTORCALL" -> "1", "STRIKEPRICE" -> "18000")
    assertTrue(filter.process(januaryCall))
    // Worked: the root is trimmed, call month 01 gives A, 2025 gives 5, and strike 18000 gives
    // 18000.00.
    assertEquals("ODAX\\A518000.00", januaryCall.getDataField("IDCSYMBOL"))

    val decemberPut = option("SYMBOL" -> "OESX", "MATURITYMONTHYEAR" -> 202412, "PUTORCALL" -> 0, "STRIKEPRICE" -> 4875.125)
    assertTrue(filter.process(decemberPut))
    // Put month 12 gives X, the twelfth letter from M, and 4875.125 gives 4875.12.
    assertEquals("OESX\\X44875.12", decemberPut.getDataField("IDCSYMBOL"))
  }

  @Test
  def badOrMissingInputFailsWithTheReasonInTheHeader(): Unit = {
    val month13 = option("SYMBOL" -> "ABC", "MATURITYMONTHYEAR" -> "202413", "PUTORCALL" -> "1", "STRIKEPRICE" -> "1")
    assertFalse(filter.process(month13))
    assertNull(month13.getDataField("IDCSYMBOL"))
    // Month 13 has no letter, so the output field stays unset.
    assertTrue(month13.getHeaderField(HeaderFields.LAST_EXCEPTION).toString.endsWith("Supplied month code is invalid."))

    val noStrike = option("SYMBOL" -> "ABC", "MATURITYMONTHYEAR" -> "202403", "PUTORCALL" -> "1")
    assertFalse(filter.process(noStrike))
    assertNull(noStrike.getDataField("IDCSYMBOL"))
    // A missing strike gives this prefixed message, not a specific reason.
    assertTrue(noStrike.getHeaderField(HeaderFields.LAST_EXCEPTION).toString.startsWith("Exception doing EUREX_OPTIONS_Symbology_Enrich"))
  }
}
