/*
 * Stand-in for the central market-data service library's instrument record (not available): the
 * identifying attributes of one listing.
 */
package com.nice.cts.mdservices.centralmdservice;

import com.elratix.generated.ListingDesc;
import com.elratix.generated.SecurityIdentifier;
import com.elratix.generated.SecurityType;

import java.io.Serializable;

public class InstrumentRecord implements Serializable {

    public String instrumentID;
    public String mic;
    public String umic;
    public String symbol;
    public String isin;
    public String currency;
    public String valoren;
    public String bourseCode;
    public String underlyingIsin;
    public String contractSize;
    public String exchangeName;
    public String nativeExchangeTicker;
    public boolean validInstrument;

    public InstrumentRecord(String mic, String umic, String symbol, String isin, String currency, String instrumentID,
                            String nativeExchangeTicker, String valoren, String bourseCode, boolean validInstrument,
                            String underlyingIsin, String contractSize, String exchangeName) {
        this.mic = mic;
        this.umic = umic;
        this.symbol = symbol;
        this.isin = isin;
        this.currency = currency;
        this.instrumentID = instrumentID;
        this.nativeExchangeTicker = nativeExchangeTicker;
        this.valoren = valoren;
        this.bourseCode = bourseCode;
        this.validInstrument = validInstrument;
        this.underlyingIsin = underlyingIsin;
        this.contractSize = contractSize;
        this.exchangeName = exchangeName;
    }

    /** A valid record of the listing; valoren and bourse code come from its xignite details. */
    public static InstrumentRecord fromThriftListingDesc(ListingDesc desc) {
        String valoren = null;
        String bourseCode = null;
        if (desc.getXigniteDetails() != null) {
            for (SecurityIdentifier id : desc.getXigniteDetails()) {
                if (id.getSecurityType() == SecurityType.VALOREN) {
                    valoren = id.getSecurityID();
                } else if (id.getSecurityType() == SecurityType.BOURSE_CODE) {
                    bourseCode = id.getSecurityID();
                }
            }
        }
        return new InstrumentRecord(desc.getMic(), desc.getUmic(), desc.getSymbol(), desc.getIsin(), desc.getCurrency(),
                desc.isSetCtsListingID() ? String.valueOf(desc.getCtsListingID()) : null, desc.getNativeExchangeTicker(),
                valoren, bourseCode, true, desc.getUnderlyingIsin(), desc.getContractSize(), desc.getExchangeName());
    }

    @Override
    public String toString() {
        return "InstrumentRecord{instrumentID=" + instrumentID + ", mic=" + mic + ", umic=" + umic + ", symbol=" + symbol
                + ", isin=" + isin + ", currency=" + currency + ", nativeExchangeTicker=" + nativeExchangeTicker
                + ", validInstrument=" + validInstrument + "}";
    }
}
