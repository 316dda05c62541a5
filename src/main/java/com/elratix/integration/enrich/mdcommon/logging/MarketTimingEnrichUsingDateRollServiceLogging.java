/*
 * Wraps the date-roll based market timing enricher, timing processEvent through logTime. It also
 * times the two date-roll lookups, business date and market timeline, each with its own call count
 * and cumulative milliseconds. Every lookup is logged with all of its request arguments and its
 * response, and the result is returned unchanged. A lookup that throws TException is counted but
 * neither timed nor logged.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import com.elratix.generated.TimelineEvent;
import com.elratix.generated.TimelineEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.MarketTimingEnrichUsingDateRollService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;

public class MarketTimingEnrichUsingDateRollServiceLogging extends MarketTimingEnrichUsingDateRollService {

    /**
     * Totals for the business-date lookup, kept separate from the timeline totals below.
     */
    private final AtomicInteger totalDateRollThriftClientGetMarketBusinessDate = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByDateRollThriftClientGetMarketBusinessDate = new AtomicInteger(0);

    private final AtomicInteger totalDateRollThriftClientGetMarketTimeLineInfo = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByDateRollThriftClientGetMarketTimeLineInfo = new AtomicInteger(0);

    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload) throws Exception {
        long startTime = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds of the whole wrapped processEvent, cast to int for
        // logTime.
        Optional<DataEvent> res = super.processEvent(payload);
        long endTime = System.currentTimeMillis();
        super.logTime((int) (endTime - startTime));
        return res;
    }

    /**
     *  Info: Custom implementation of callDateRollThriftClientGetMarketBusinessDate method. This method is set with logging functionality.
     */
    @Override
    public Long callDateRollThriftClientGetMarketBusinessDate(String marketId, String segmentId, Long eventTimestamp) throws TException
    {
        int totalCalls = totalDateRollThriftClientGetMarketBusinessDate.incrementAndGet();
        long startTime = System.currentTimeMillis();
        Long businessDay = super.callDateRollThriftClientGetMarketBusinessDate(marketId, segmentId, eventTimestamp);
        long endTime = System.currentTimeMillis();
        int totalTimeTaken = totalTimeTakenByDateRollThriftClientGetMarketBusinessDate.addAndGet((int) (endTime - startTime));
        // The Long response is concatenated directly, so a null business date appears as "null".
        // An example line starts "dateroll getMarketBusinessDate took: 8 ms. Total: 20 ms by 2
        // calls."
        super.logString("dateroll getMarketBusinessDate took: "+ (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- marketId " + marketId + ", segmentId:- " + segmentId + " eventTimestamp: " + eventTimestamp + ". Response:- "  + businessDay);
        return businessDay;
    }

    /**
     *  Info: Custom implementation of callDateRollThriftClientGetMarketTimeLineInfo method. This method is set with logging functionality.
     */
    @Override
    public List<TimelineEvent> callDateRollThriftClientGetMarketTimeLineInfo(String mic, String umic, Long eventTimestamp, TimelineEventType eventType) throws TException
    {
        // Counted before the lookup, so a failed call still raises the count.
        int totalCalls = totalDateRollThriftClientGetMarketTimeLineInfo.incrementAndGet();
        long startTime = System.currentTimeMillis();
        List<TimelineEvent> tradeStartEvents = super.callDateRollThriftClientGetMarketTimeLineInfo(mic, umic, eventTimestamp, eventType);
        long endTime = System.currentTimeMillis();
        int totalTimeTaken = totalTimeTakenByDateRollThriftClientGetMarketTimeLineInfo.addAndGet((int) (endTime - startTime));
        // The event list is passed to logString as a separate argument, so Gson writes it as a
        // JSON array after the prefix. A null list is written as null.
        super.logString("dateroll getMarketTimeLineInfo took: " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- mic " + mic + ", umic:- " + umic + " eventTimestamp: " + eventTimestamp+ ", eventType: " + eventType +  ". Response:- ", tradeStartEvents);
        return tradeStartEvents;
    }
}
