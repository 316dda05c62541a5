/*
 * Repeatedly looks up one instrument through the market data service and logs the outcome,
 * sleeping between attempts, while its event-processing method accepts every event and does
 * nothing with it. init blocks the calling thread in this loop until that thread is interrupted,
 * so the service and instrument ID setters must be called first.
 */
package com.elratix.integration.test;

import com.nice.cts.mdservices.centralmdservice.MarketDataCAService;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.redeye.entity.interfaces.IInstrumentsymbol;
import com.elratix.redeye.infra.exception.DBOperationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDSTestBean_1Hour implements DataEventProcessor {

    private final static Logger LOGGER = LogManager.getLogger(MDSTestBean_1Hour.class);

    private MarketDataCAService mdService = null;
    /**
     * Default pause is one hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private int millisecondsToSleep = 60 * 60 * 1000;
    private int instrumentIDToQuery = 0;

    public void setMdService(MarketDataCAService mdService) {
        this.mdService = mdService;
    }

    public void setMillisecondsToSleep(int millisecondsToSleep) {
        this.millisecondsToSleep = millisecondsToSleep;
    }

    public void setInstrumentIDToQuery(int instrumentIDToQuery) {
        this.instrumentIDToQuery = instrumentIDToQuery;
    }

    public void init() {
        boolean keepGoing = true;
        while(keepGoing) {
            getDisplayName(instrumentIDToQuery);
            // Minutes come from integer division, so 3,600,000 ms logs 60 while 90,000 ms logs 1.
            LOGGER.error("Sleeping for " + (millisecondsToSleep/1000/60) + "minutes, then will try again.");
            try {
                Thread.sleep(millisecondsToSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag that the exception cleared before the loop ends, so
                // callers can still see the interruption.
                Thread.currentThread().interrupt();
                keepGoing = false;
            }
        }
    }

    @Override
    public boolean process(DataEvent dataEvent) throws Exception {
        return true;
    }


    private String getDisplayName(Integer instrumentId) {
        LOGGER.info("Getting display name for instrument " + instrumentId);
        IInstrumentsymbol instrument = null;
        try {
            // A missing service or a null lookup result both reach the not-found branch and return
            // null.
            if (mdService != null && (instrument = mdService.getInstrumentById(instrumentId)) != null) {
                LOGGER.info("Got instrument from mds");
                return instrument.getDisplayName();
            }
            LOGGER.info("Couldn't find instrument from mds");
            return null;
        } catch (DBOperationException e) {
            LOGGER.warn("DBOperationException thrown fetching display name for instrument: " + instrumentId,e);
            return null;
        }
    }
}
