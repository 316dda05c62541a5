/*
 * Stand-in for the listing-reference service client (not available): expands a listing search
 * (security type and id, optionally a market) into the matching listings of the local market-data
 * store.
 */
package client.smart;

import com.elratix.generated.ListingDesc;
import com.elratix.generated.ListingRefResponse;
import com.elratix.generated.ListingRefService;
import com.elratix.generated.MDResponseStatus;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;

import org.apache.thrift.TException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SmartListingRefServiceTClient implements ListingRefService.Iface, Serializable {

    private LocalMarketDataStore store;

    public void setStore(LocalMarketDataStore store) {
        this.store = store;
    }

    /**
     * OK with the listings whose identifier of searchSecurityType equals searchSecurityID (on the
     * market when set), NODATA when none match, REJECT without type or id. A cacheRefresh request
     * is answered as fresh, any other as from cache.
     */
    @Override
    public ListingRefResponse expandListingDesc(ListingDesc query) throws TException {
        ListingRefResponse response = new ListingRefResponse().setIsCacheResponse(!query.isCacheRefresh());
        if (query.getSearchSecurityType() == null || query.getSearchSecurityID() == null) {
            return response.setStatus(MDResponseStatus.REJECT).setStatusMessage("search security type and id are required");
        }
        List<ListingDesc> found = new ArrayList<>();
        for (LocalMarketDataStore.ListingRow listing : store.findListings(query.getSearchSecurityType(), query.getSearchSecurityID(), query.getMarket())) {
            ListingDesc desc = listing.toListingDesc();
            if (query.isSetMarketBusinessDay()) {
                desc.setMarketBusinessDay(query.getMarketBusinessDay());
            }
            found.add(desc);
        }
        return response.setStatus(found.isEmpty() ? MDResponseStatus.NODATA : MDResponseStatus.OK).setListingDescs(found);
    }
}
