/*
 * Stand-in for the central market-data service library's market timing record (not available): a
 * market's zone and market-data delay.
 */
package com.nice.cts.mdservices.centralmdservice;

import java.io.Serializable;

import org.joda.time.DateTimeZone;

public class MarketTimingRecordDateRoll implements Serializable {

    public String mic;
    public String micumic;
    public DateTimeZone timezone;
    public long delayMS;

    public MarketTimingRecordDateRoll(String mic, String micumic, DateTimeZone timezone, long delayMS) {
        this.mic = mic;
        this.micumic = micumic;
        this.timezone = timezone;
        this.delayMS = delayMS;
    }
}
