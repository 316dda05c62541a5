/*
 * Holds the attributes of one order and copies them onto later cancel and amend events for that
 * order, so those events carry the same client, instrument and side details. The constructor sets
 * the fields, and the enrich methods only read them. The class is Serializable, so records can be
 * stored or passed in serialized form.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;

import java.io.Serializable;

public class AttachedDataRecord implements Serializable {
    /**
     * Stored, but neither enrich method below copies it onto an event.
     */
    Object clientOrderID;
    Object orderType;
    Object client ;
    Object securityType;
    Object symbol;
    Object securityID;
    Object orderCapacity;
    Object side;
    Object exchangeID;
    Object currency;
    Object instrumentID;


    public AttachedDataRecord(
            Object clientOrderID, Object orderType, Object client ,
            Object securityType,
            Object symbol,
            Object securityID,
            Object orderCapacity,
            Object side,
            Object exchangeID,
            Object currency,
            Object instrumentID) {
        this.clientOrderID = clientOrderID;
        this.orderType = orderType;
        this.client = client;
        this.securityType = securityType;
        this.symbol = symbol;
        this.securityID = securityID;
        this.orderCapacity = orderCapacity;
        this.side = side;
        this.exchangeID = exchangeID;
        this.currency = currency;
        this.instrumentID = instrumentID;
    }


    /**
     * Sets each of the ten order fields on the cancel event to the stored value, replacing
     * whatever the cancel carried under those keys.
     */
    public void enrichCancelFields(DataEvent cancelEvent) {
        cancelEvent.setDataField("ORDERTYPE", orderType);
        cancelEvent.setDataField("CLIENT", client);
        cancelEvent.setDataField("SECURITYTYPE", securityType);
        cancelEvent.setDataField("SYMBOL", symbol);
        cancelEvent.setDataField("SECURITYID", securityID);
        cancelEvent.setDataField("ORDERCAPACITY", orderCapacity);
        cancelEvent.setDataField("SIDE", side);
        cancelEvent.setDataField("EXCHANGEID", exchangeID);
        cancelEvent.setDataField("CURRENCY", currency);
        cancelEvent.setDataField("INSTRUMENTID", instrumentID);
    }

    public void enrichAmendFields(DataEvent amendEvent) {
        // An amend may change the order type, so a type already on the event is kept and the
        // stored one only fills the gap. Every other field is overwritten as for a cancel.
        if (amendEvent.getDataField("ORDERTYPE") == null) {
            amendEvent.setDataField("ORDERTYPE", orderType);
        }

        amendEvent.setDataField("CLIENT", client);
        amendEvent.setDataField("SECURITYTYPE", securityType);
        amendEvent.setDataField("SYMBOL", symbol);
        amendEvent.setDataField("SECURITYID", securityID);
        amendEvent.setDataField("ORDERCAPACITY", orderCapacity);
        amendEvent.setDataField("SIDE", side);
        amendEvent.setDataField("EXCHANGEID", exchangeID);
        amendEvent.setDataField("CURRENCY", currency);
        amendEvent.setDataField("INSTRUMENTID", instrumentID);
    }
}
