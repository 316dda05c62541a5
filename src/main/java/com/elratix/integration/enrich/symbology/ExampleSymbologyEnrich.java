/*
 * Copies the fixed SYMBOL_IN data field to SYMBOL_OUT with ".L" appended, so "VOD" becomes
 * "VOD.L". A missing input sets LAST_EXCEPTION and makes process return false; no setters change
 * these field names.
 */
package com.elratix.integration.enrich.symbology;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class ExampleSymbologyEnrich implements DataEventFilter {



    public boolean process(DataEvent payload) throws Exception {


        Object symbol = payload.getDataField("SYMBOL_IN");
        if (symbol == null) {
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "SYMBOL field was not populated, cannot continue)");

            return false;
        }
        payload.setDataField("SYMBOL_OUT",symbol.toString() + ".L");



        return true;
    }

    public void setBusinessDay(String market, String IsoDate) {
        //Do nothing we don't use this here
    }




}
