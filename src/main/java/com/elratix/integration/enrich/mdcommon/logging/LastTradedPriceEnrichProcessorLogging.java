/*
 * Wraps the last-traded-price enrich processor, timing processEvent through logTime. Each
 * last-traded-price lookup is timed with its own call count and cumulative milliseconds. Each
 * lookup is logged with a query-style request string built from the listing's BOURSE_CODE and
 * VALOREN identifiers and fixed parameters, followed by the traded price and observation time, or
 * NODATA. The looked-up tick is returned unchanged.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.tick.TickDataType;

import com.elratix.generated.SecurityType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.LastTradedPriceEnrichProcessor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class LastTradedPriceEnrichProcessorLogging extends LastTradedPriceEnrichProcessor {

    /**
     * Count and total time of the lookups made through this instance.
     */
    private final AtomicInteger totalMdServiceGetLastTradedPrice = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByMdServiceGetLastTradedPrice = new AtomicInteger(0);

    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload) throws Exception {
        long startTime = System.currentTimeMillis();
        Optional<DataEvent> res = super.processEvent(payload);
        long endTime = System.currentTimeMillis();
        super.logTime((int) (endTime - startTime));
        return res;
    }

    /**
     *  Info: Custom implementation of callMdServiceGetLastTradedPrice method. This method is set with logging functionality.
     */
    @Override
    public SingletonTick callMdServiceGetLastTradedPrice(long instrumentID, TickDataType tickDataType, long asOfTime) {
        int totalCalls = totalMdServiceGetLastTradedPrice.incrementAndGet();
        long startTime = System.currentTimeMillis();
        // Timing covers only the delegated lookup; building the log string below is not included.
        SingletonTick lastData = super.callMdServiceGetLastTradedPrice( instrumentID, tickDataType, asOfTime);
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByMdServiceGetLastTradedPrice.addAndGet((int) (endTime - startTime));

        // Log the request and response
        String str = "MDS getLastTradedPrice call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. ";

        StringBuilder xigniteStr = new StringBuilder();
        // Keeps BOURSE_CODE and VALOREN identifiers in listing order and writes each as name=value
        // followed by "&". The tick and its listing are dereferenced without a null check, so the
        // delegated call must return a tick that has a listing.
        lastData.getListing().toThriftListingDesc().getXigniteDetails().stream().filter(i -> i.securityType.equals(SecurityType.BOURSE_CODE)||i.securityType.equals(SecurityType.VALOREN)).collect(Collectors.toList()).forEach((i) -> {
            if(i.securityType.equals(SecurityType.BOURSE_CODE)) {
                xigniteStr.append("boursecode=").append(i.securityID.toString()).append("&");
            } else if (i.securityType.equals(SecurityType.VALOREN)) {
                xigniteStr.append("VALOREN=").append(i.securityID.toString()).append("&");
            }
        });
        xigniteStr.append("IdentifierAsOfDate=0&MaxTicks=1&");
        // EndTime is asOfTime times 1000; for example, asOfTime 42 becomes "EndTime=42000".
        xigniteStr.append("EndTime="+(asOfTime*1000L));
        str += "Xignite request: - " + xigniteStr.toString() + ".";
        // The price and observation epoch millis are logged only when the status is not REJECT,
        // NO_DATA or TRY_LATER and both the tick and its point tick are non-null. Otherwise the
        // line ends in NODATA.
        if (!(lastData.getResponseStatus()==ResponseStatus.REJECT) && !(lastData.getResponseStatus()==ResponseStatus.NO_DATA) && !(lastData.getResponseStatus()==ResponseStatus.TRY_LATER) && lastData.getTick()!=null && lastData.getTick().getPointTick()!=null){
            str += " Response:- price="+lastData.getTick().getPointTick().getTradedPrice() + " & Timestamp= " + lastData.getTick().getObservationInstant().toEpochMillis();
            super.logString(str);
        } else {
            str += " Response:- NODATA";
            super.logString(str);
        }
        return lastData;
    }
}
