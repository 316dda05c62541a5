/*
 * Enumerates the custom field slots open to executions and trades.
 */
package com.elratix.integration.data.customFields;

/**
 * The custom field names a configuration may fill.
 */
public enum ExecutionAndTradeFields {
    /**
     * There are 43 slots: booleans 01 to 03, dates 01 to 04, doubles 01 to 18 and small strings 07
     * to 24. valueOf matches these names exactly as written, so a configured name must keep this
     * lower-camel spelling and two-digit number.
     */
    customBoolean01, customBoolean02, customBoolean03, customDate01, customDate02, customDate03, customDate04, customDouble01, customDouble02, customDouble03, customDouble04, customDouble05, customDouble06, customDouble07, customDouble08, customDouble09, customDouble10, customDouble11, customDouble12, customDouble13, customDouble14, customDouble15, customDouble16, customDouble17, customDouble18, customSmallString07, customSmallString08, customSmallString09, customSmallString10, customSmallString11, customSmallString12, customSmallString13, customSmallString14, customSmallString15, customSmallString16, customSmallString17, customSmallString18, customSmallString19, customSmallString20, customSmallString21, customSmallString22, customSmallString23, customSmallString24
}
