/*
 * Stand-in for the central market-data service library's key generator interface (not
 * available): builds the key an instrument record is stored under in the bulk instrument map.
 */
package com.nice.cts.mdservices.centralmdservice;

public interface InstrumentRecordKeyGenerator {

    String returnMapKey(InstrumentRecord instrumentRecord);
}
