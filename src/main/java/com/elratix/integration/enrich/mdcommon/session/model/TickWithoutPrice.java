/*
 * Serializable, mutable record that identifies a tick by instrument id, valoren and bourse code,
 * with its timestamp and request timestamp, and has no price field.
 */
package com.elratix.integration.enrich.mdcommon.session.model;

import java.io.Serializable;

public class TickWithoutPrice implements Serializable {
    private long instrumentID;
    private long timestamp;
	private long requestTimestamp;
    private String valoren;
    private String bourseCode;

    public void setRequestTimestamp(long requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    /**
     * This is the only constructor, so every field must be supplied; instrumentID, timestamp and
     * requestTimestamp are all longs, so the compiler cannot catch them passed in the wrong order.
     */
    public TickWithoutPrice(long instrumentID, long timestamp, long requestTimestamp, String valoren, String bourseCode)
    {
        this.instrumentID = instrumentID;
        this.timestamp = timestamp;
		this.requestTimestamp = requestTimestamp;
        this.valoren = valoren;
        this.bourseCode = bourseCode;
    }

    public long getInstrumentID() {
        return instrumentID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Every field, the identifier included, can be replaced after construction through these
     * setters.
     */
    public void setInstrumentID(long instrumentID) {
        this.instrumentID = instrumentID;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getValoren() {
        return valoren;
    }

    public void setValoren(String valoren) {
        this.valoren = valoren;
    }

    public String getBourseCode() {
        return bourseCode;
    }

    public void setBourseCode(String bourseCode) {
        this.bourseCode = bourseCode;
    }
}
