/*
 * Wraps the ISIN enrich processor to time each processEvent call and each expandListingDesc
 * lookup, reporting both through the inherited logTime and logString. Results and exceptions of
 * the delegated calls pass through unchanged. When a delegated call throws, nothing is logged for
 * it.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import com.elratix.generated.ListingDesc;
import com.elratix.generated.ListingRefResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.mdcommon.InstrumentKey;
import com.elratix.integration.enrich.mdcommon.LargeMarketInstrumentIsinEnrichProcessor;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;

public class LargeMarketInstrumentIsinEnrichProcessorLogging extends LargeMarketInstrumentIsinEnrichProcessor {

    /**
     * Call count and cumulative milliseconds for expandListingDesc, kept apart from the
     * processEvent totals that logTime keeps.
     */
    private final AtomicInteger totalListingRefClientExpandListingDesc = new AtomicInteger(0);
    private final AtomicInteger totalTimeTakenByListingRefClientExpandListingDesc = new AtomicInteger(0);

    /**
     * Infos: The purpose of this method is to process the event, given payload. This also logs total milliseconds taken by this program
     */
    @Override
    public Optional<DataEvent> processEvent(final DataEvent payload) throws Exception {
        long startTime = System.currentTimeMillis();
        // The elapsed wall-clock milliseconds are cast to int before logTime adds them to its
        // running total.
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

        // Counted before the delegated call, so a call that throws still raises the count but adds
        // no time.
        int totalCalls = totalListingRefClientExpandListingDesc.incrementAndGet();
        long startTime = System.currentTimeMillis();
        ListingRefResponse listingRefResponse = super.callListingRefClientExpandListingDesc(listingDesc, key);
        long endTime = System.currentTimeMillis();

        int totalTimeTaken = totalTimeTakenByListingRefClientExpandListingDesc.addAndGet((int) (endTime - startTime));

        // Log the request and response
        String str = "MDS expandListingDesc call took " + (endTime - startTime) + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls. Request:- " + key.requestToString() + ", Response:- "  + ((!Objects.isNull(listingRefResponse) && !Objects.isNull(listingRefResponse.getListingDescs())) ? listingRefResponse.getListingDescs().size() : "null") + " instruments";
        super.logString(str);

        return listingRefResponse;
    }
}
