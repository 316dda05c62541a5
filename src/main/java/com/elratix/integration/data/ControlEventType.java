/*
 * Names the three control events: start of day, end of day, and a day that is not a business day.
 */
package com.elratix.integration.data;

public enum ControlEventType {
    START_OF_DAY, END_OF_DAY, NOT_A_BUSINESS_DAY
}
