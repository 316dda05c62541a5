/*
 * Wraps the legacy daily static market-data enrich processor, timing processEvent and its two
 * benchmark lookups: post-open data and close price. Each lookup has its own call counter and
 * cumulative time. Each result is logged through the inherited logString with its request key and
 * a short response summary. Returned values and thrown exceptions pass through unchanged; a lookup
 * that throws is counted but not timed or logged.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import com.elratix.generated.PostOpenDataResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.LargeMarketLegacyDailyStaticMDEnrichProcessor;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;

public class LargeMarketLegacyDailyStaticMDEnrichProcessorLogging extends LargeMarketLegacyDailyStaticMDEnrichProcessor {

    /**
     * Totals for the post-open lookup. The close-price pair below is tracked separately, so the
     * two lookups never share a count.
     */
    private final AtomicInteger totalBenchMarkClientGetPostOpenBenchmarkData = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByBenchMarkClientGetPostOpenBenchmarkData = new AtomicInteger(0);

    private final AtomicInteger totalBenchMarkClientGetClosePrice = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByBenchMarkClientGetClosePrice = new AtomicInteger(0);

    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload) throws Exception {
        // Measured in wall-clock milliseconds; the difference is cast to int for logTime.
        long startTime = System.currentTimeMillis();
        Optional<DataEvent> res = super.processEvent(payload);
        long endTime = System.currentTimeMillis();
        super.logTime((int) (endTime - startTime));
        return res;
    }

    /**
     *  Info: Custom implementation of callBenchMarkClientGetPostOpenBenchmarkData method. This method is set with logging functionality.
     */
    @Override
    public PostOpenDataResponse callBenchMarkClientGetPostOpenBenchmarkData(InstrumentKey key) throws TException {
        int totalCalls = totalBenchMarkClientGetPostOpenBenchmarkData.incrementAndGet();
        long startTime = System.currentTimeMillis();
        PostOpenDataResponse postOpenDataResponse = super.callBenchMarkClientGetPostOpenBenchmarkData(key);
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByBenchMarkClientGetPostOpenBenchmarkData.addAndGet((int) (endTime - startTime));

        // Response summary: a list with exactly one entry prints that entry's toString. Any other
        // size prints the size, so an empty list shows 0 and three entries show 3. A null response
        // or null list prints "null".
        String str = "MDS getPostOpenBenchmarkData call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- " + key.toString() + ", Response:- " + ((!Objects.isNull(postOpenDataResponse) && !Objects.isNull(postOpenDataResponse.getPostOpenDataList())) ? ((postOpenDataResponse.getPostOpenDataList().size() == 1) ? postOpenDataResponse.getPostOpenDataList().get(0).toString() : postOpenDataResponse.getPostOpenDataList().size()) : "null");

        super.logString(str);

        return postOpenDataResponse;
    }

    /**
     *  Info: Custom implementation of callBenchMarkClientGetClosePrice method. This method is set with logging functionality.
     */
    @Override
    public PostOpenDataResponse callBenchMarkClientGetClosePrice(InstrumentKey key, String listingIDStr) throws TException {
        // Incremented before the lookup, so the count also covers calls that end in a TException.
        int totalCalls = totalBenchMarkClientGetClosePrice.incrementAndGet();
        long startTime = System.currentTimeMillis();
        PostOpenDataResponse nextPostOpenDataResponse = super.callBenchMarkClientGetClosePrice(key, listingIDStr);
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByBenchMarkClientGetClosePrice.addAndGet((int) (endTime - startTime));

        // Log the request and response
        String str = "MDS getClosePrice call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- " + key.toString() + ", Response:- "  + ((!Objects.isNull(nextPostOpenDataResponse) && !Objects.isNull(nextPostOpenDataResponse.getPostOpenDataList())) ? ((nextPostOpenDataResponse.getPostOpenDataList().size() == 1) ? nextPostOpenDataResponse.getPostOpenDataList().get(0).toString() : nextPostOpenDataResponse.getPostOpenDataList().size()) : "null");
        super.logString(str);

        return nextPostOpenDataResponse;
    }
}
