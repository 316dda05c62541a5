/*
 * Enumerates the custom field slots open to orders.
 */
package com.elratix.integration.data.customFields;

/**
 * The custom field names a configuration may fill.
 */
public enum OrderFields {
    /**
     * There are 21 slots: booleans 01 to 02, dates 01 to 03, doubles 01 to 08 and small strings 07
     * to 14.
     */
    customBoolean01, customBoolean02, customDate01, customDate02, customDate03, customDouble01, customDouble02, customDouble03, customDouble04, customDouble05, customDouble06, customDouble07, customDouble08, customSmallString07, customSmallString08, customSmallString09, customSmallString10, customSmallString11, customSmallString12, customSmallString13, customSmallString14
}
