/*
 * Stand-in for the benchmark service client (not available): post-open benchmark data, close
 * prices and data availability from the daily rows of the local market-data store.
 */
package client.smart;

import com.elratix.generated.BenchmarkService;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.PostOpenData;
import com.elratix.generated.PostOpenDataResponse;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;

import org.apache.thrift.TException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class SmartBenchmarkServiceTClient implements BenchmarkService.Iface, Serializable {

    private LocalMarketDataStore store;

    public void setStore(LocalMarketDataStore store) {
        this.store = store;
    }

    /** OK with the listing's daily row of the day (unset values stay unset), else NODATA. */
    @Override
    public PostOpenDataResponse getPostOpenBenchmarkData(int marketBusinessDay, String region, String mic, String segment, String instrumentId) throws TException {
        LocalMarketDataStore.DailyRow row = dailyRow(instrumentId, marketBusinessDay);
        if (row == null) {
            return noData("no benchmark data for " + instrumentId + " on " + marketBusinessDay);
        }
        PostOpenData data = new PostOpenData().setListingId(row.id).setMarketBusinessDay(row.day);
        if (row.adv30 != null) data.setAdv30(row.adv30);
        if (row.prevDayVolume != null) data.setPrevDayTradedVolume(row.prevDayVolume);
        if (row.auctionPrice != null) data.setAuctionPrice(row.auctionPrice);
        if (row.auctionQty != null) data.setAuctionQty(row.auctionQty);
        if (row.open != null) data.setOpenPrice(row.open);
        if (row.prevClose != null) data.setPrevClosePrice(row.prevClose);
        if (row.high != null) data.setHigh(row.high);
        if (row.low != null) data.setLow(row.low);
        return new PostOpenDataResponse(MDResponseStatus.OK).setPostOpenDataList(new ArrayList<>(Collections.singletonList(data)));
    }

    /** OK with the day's close in prevClosePrice, else NODATA. */
    @Override
    public PostOpenDataResponse getClosePrice(int marketBusinessDay, String listingId) throws TException {
        LocalMarketDataStore.DailyRow row = dailyRow(listingId, marketBusinessDay);
        if (row == null || row.close == null) {
            return noData("no close price for " + listingId + " on " + marketBusinessDay);
        }
        PostOpenData data = new PostOpenData().setListingId(row.id).setMarketBusinessDay(row.day).setPrevClosePrice(row.close);
        return new PostOpenDataResponse(MDResponseStatus.OK).setPostOpenDataList(new ArrayList<>(Collections.singletonList(data)));
    }

    /** OK when a listing of the segment (UMIC, else MIC) has a daily row of the day, else TRY_LATER. */
    @Override
    public PostOpenDataResponse isBenchmarkDataDownloadComplete(int marketBusinessDay, String region, String mic, String umic, String instrumentId) {
        boolean complete = store.listings().stream()
                .filter(l -> umic != null ? umic.equals(l.umic) : mic == null || mic.equals(l.mic))
                .anyMatch(l -> store.daily(l.id, marketBusinessDay) != null);
        return complete ? new PostOpenDataResponse(MDResponseStatus.OK)
                : new PostOpenDataResponse(MDResponseStatus.TRY_LATER).setStatusMessage("no daily data yet for " + umic + " on " + marketBusinessDay);
    }

    private LocalMarketDataStore.DailyRow dailyRow(String listingId, int day) {
        try {
            return listingId == null ? null : store.daily(Long.parseLong(listingId.trim()), day);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static PostOpenDataResponse noData(String message) {
        return new PostOpenDataResponse(MDResponseStatus.NODATA).setStatusMessage(message).setPostOpenDataList(new ArrayList<>());
    }
}
