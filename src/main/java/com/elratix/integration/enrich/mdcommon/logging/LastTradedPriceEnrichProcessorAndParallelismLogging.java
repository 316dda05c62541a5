/*
 * Wraps the parallel last-traded-price enrich processor with timing logs for processEvent, the
 * parallel batch call and each last-traded-price lookup. Each timed method counts the call,
 * measures wall-clock milliseconds around the delegated call, adds them to its own total and logs
 * one line through the inherited logString; processEvent reports through logTime instead. Each
 * lookup's line also carries a query-style request string built from the listing's BOURSE_CODE and
 * VALOREN identifiers plus fixed parameters. It ends with either the traded price and observation
 * time, or NODATA.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import client.api.service.TickDataServiceClient;
import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.tick.TickDataType;

import com.elratix.generated.SecurityType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.LastTradedPriceEnrichProcessorAndParallelism;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class LastTradedPriceEnrichProcessorAndParallelismLogging extends LastTradedPriceEnrichProcessorAndParallelism {

    /**
     * Each timed method has its own count and cumulative-time pair, so batch totals and lookup
     * totals stay separate.
     */
    private final AtomicInteger totalCallMdServiceInParallel = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByCallMdServiceInParallel = new AtomicInteger(0);

    private final AtomicInteger totalMdServiceGetLastTradedPrice = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByMdServiceGetLastTradedPrice = new AtomicInteger(0);

    public LastTradedPriceEnrichProcessorAndParallelismLogging(List<String> remoteHosts, Integer remotePort) {
        super(remoteHosts, remotePort);
    }

    /**
     * Infos: The purpose of this method is to initialize objects of this class
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload, TickDataServiceClient client) throws Exception {
        long startTime = System.currentTimeMillis();
        // The client is forwarded to the wrapped processEvent unchanged, and the elapsed time goes
        // to logTime.
        Optional<DataEvent> res = super.processEvent(payload, client);
        long endTime = System.currentTimeMillis();
        super.logTime((int) (endTime - startTime));
        return res;
    }

    /**
     *  Info: Custom implementation of callMdServiceInParallel method. This method is set with logging functionality.
     */
    @Override
    public synchronized boolean callMdServiceInParallel() {
        // The method is synchronized on this instance, so concurrent batch calls run one after
        // another and their counts, sizes and totals do not interleave.
        int totalCalls = totalCallMdServiceInParallel.incrementAndGet();
        // Read before the batch runs, so the log reports how many data events were pending when
        // the call began.
        int noOfDataEvents = super.getDataEvents().size();
        long startTime = System.currentTimeMillis();
        boolean res = super.callMdServiceInParallel();
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByCallMdServiceInParallel.addAndGet((int) (endTime - startTime));

        // Log the response and time taken for the method
        String str = "MDS callMdServiceInParallel call took " + (endTime - startTime) + " ms for " + noOfDataEvents + " data events. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls.";
        super.logString(str);

        return res;
    }

    /**
     *  Info: Custom implementation of callMdServiceGetLastTradedPrice method. This method is set with logging functionality.
     */
    @Override
    public SingletonTick callMdServiceGetLastTradedPrice(long instrumentID, TickDataType tickDataType, long asOfTime, TickDataServiceClient client) {
        int totalCalls = totalMdServiceGetLastTradedPrice.incrementAndGet();
        long startTime = System.currentTimeMillis();
        SingletonTick lastData = super.callMdServiceGetLastTradedPrice( instrumentID, tickDataType, asOfTime, client);
        long endTime = System.currentTimeMillis();
        int totalTimeTaken = totalTimeTakenByMdServiceGetLastTradedPrice.addAndGet((int) (endTime - startTime));
        String str = "MDS getLastTradedPrice call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. ";

        StringBuilder xigniteStr = new StringBuilder();
        // Keeps only BOURSE_CODE and VALOREN identifiers, in the order the listing holds them, and
        // appends each as name=value followed by "&". This dereferences the returned tick and its
        // listing, so the delegated call must return a non-null tick that has a listing.
        lastData.getListing().toThriftListingDesc().getXigniteDetails().stream().filter(i -> i.securityType.equals(SecurityType.BOURSE_CODE)||i.securityType.equals(SecurityType.VALOREN)).collect(Collectors.toList()).forEach((i) -> {
            if(i.securityType.equals(SecurityType.BOURSE_CODE)) {
                xigniteStr.append("boursecode=").append(i.securityID.toString()).append("&");
            } else if (i.securityType.equals(SecurityType.VALOREN)) {
                xigniteStr.append("VALOREN=").append(i.securityID.toString()).append("&");
            }
        });
        xigniteStr.append("IdentifierAsOfDate=0&MaxTicks=1&");
        // EndTime is asOfTime multiplied by 1000; for example, asOfTime 1700 gives
        // "EndTime=1700000".
        xigniteStr.append("EndTime="+(asOfTime*1000L));
        str += "Xignite request: - " + xigniteStr.toString() + ".";
        // The price and observation time are logged only when the status is none of REJECT,
        // NO_DATA or TRY_LATER and both the tick and its point tick are present. Every other case
        // logs NODATA.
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
