/*
 * Wraps the symbol enrich processor to time each processEvent call and each expandListingDesc
 * lookup. Per-lookup and cumulative milliseconds are logged through the inherited logTime and
 * logString. Delegated results and exceptions are returned or rethrown unchanged, and a call that
 * throws leaves no log entry.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import com.elratix.generated.ListingDesc;
import com.elratix.generated.ListingRefResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.LargeMarketSymbolEnrichProcessor;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;

public class LargeMarketSymbolEnrichProcessorLogging extends LargeMarketSymbolEnrichProcessor{

    /**
     * Count and total time of the expandListingDesc lookups made on this instance only.
     */
    private final AtomicInteger totalListingRefClientExpandListingDesc = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByListingRefClientExpandListingDesc = new AtomicInteger(0);


    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload) throws Exception {
        long startTime = System.currentTimeMillis();
        // The elapsed wall-clock time is cast to int; logTime adds it to the per-instance total.
        Optional<DataEvent> res = super.processEvent(payload);
        long endTime = System.currentTimeMillis();
        super.logTime((int) (endTime - startTime));
        return res;
    }

    /**
     *  Info: Custom implementation of callListingRefClientExpandListingDesc method. This method is set with logging functionality.
     */
    @Override
    public ListingRefResponse callListingRefClientExpandListingDesc(ListingDesc listingDesc, InstrumentKey key) throws TException {
        // Raised before the lookup runs, so a lookup that throws is counted but its time is not
        // added.
        int totalCalls = totalListingRefClientExpandListingDesc.incrementAndGet();
        long startTime = System.currentTimeMillis();
        ListingRefResponse listingRefResponse = super.callListingRefClientExpandListingDesc(listingDesc, key);
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByListingRefClientExpandListingDesc.addAndGet((int) (endTime - startTime));

        // Log the request and response
        String str = "MDS expandListingDesc call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- " + key.toString() + ", Response:- "  + ((!Objects.isNull(listingRefResponse) && !Objects.isNull(listingRefResponse.getListingDescs())) ? String.valueOf(listingRefResponse.getListingDescs().size()) : "null") + " instruments";

        super.logString(str);

        return listingRefResponse;
    }
}
