/*
 * Serializable, mutable holder for a tick reply: an act string, a price and three separate long
 * timestamps, filled either by the full constructor or field by field through setters after the
 * no-argument constructor.
 */
package com.elratix.integration.enrich.mdcommon.session.model;

import java.io.Serializable;

public class TickDataResponse implements Serializable {
	private String act;
	private double price;
	private long priceTimestamp;
	private long requestTimestamp;
	private long timestamp;
	
	/**
	 * Leaves act null and the price and all timestamps at zero until the setters run.
	 */
	public TickDataResponse()
	{}
	
	/**
	 * The last three parameters are all longs, so passing priceTimestamp, requestTimestamp and
	 * timestamp in the wrong order still compiles; keep this order.
	 */
	public TickDataResponse(String act, double price, long priceTimestamp, long requestTimestamp, long timestamp) {
		super();
		this.act = act;
		this.price = price;
		this.priceTimestamp = priceTimestamp;
		this.requestTimestamp = requestTimestamp;
        this.timestamp = timestamp;
	}

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

	public String getAct() {
		return act;
	}
	
	public void setAct(String act) {
		this.act = act;
	}
	
	public double getPrice() {
		return price;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public long getPriceTimestamp() {
		return priceTimestamp;
	}
	
	public void setPriceTimestamp(long priceTimestamp) {
		this.priceTimestamp = priceTimestamp;
	}
	
	public long getRequestTimestamp() {
		return requestTimestamp;
	}
	
	public void setRequestTimestamp(long requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

}
