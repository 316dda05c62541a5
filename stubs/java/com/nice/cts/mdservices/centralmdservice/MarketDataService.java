/*
 * Stand-in for the central market-data service client (not available): bulk instrument and daily
 * maps, last traded prices, securities with their end-of-day quote and market timings, all
 * computed from the local market-data store.
 */
package com.nice.cts.mdservices.centralmdservice;

import client.data.response.SingletonTick;
import client.data.tick.TickDataType;

import com.elratix.generated.InstrumentDesc;
import com.elratix.generated.MDResponseStatus;
import com.elratix.generated.SecuritiesAndQuoteQuery;
import com.elratix.generated.SecuritiesAndQuoteResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.thrift.TException;
import org.joda.time.DateTimeZone;

public class MarketDataService implements Serializable {

    private LocalMarketDataStore store;

    public void setStore(LocalMarketDataStore store) {
        this.store = store;
    }

    /** Every listing as a valid instrument record, keyed by the generator's key. */
    public Map<String, InstrumentRecord> getInstrumentRecordsMap(InstrumentRecordKeyGenerator keyGenerator) {
        Map<String, InstrumentRecord> records = new HashMap<>();
        for (LocalMarketDataStore.ListingRow listing : store.listings()) {
            InstrumentRecord record = InstrumentRecord.fromThriftListingDesc(listing.toListingDesc());
            records.put(keyGenerator.returnMapKey(record), record);
        }
        return records;
    }

    /** The day's rows of the listings on the MIC (and UMIC when given), keyed by instrument id; also cached under datasetKey. */
    public ConcurrentMap<String, DailyStaticRecord> getBusinessDaySegmentInstruments(String businessDay, String mic, String umic, String datasetKey,
            ConcurrentMap<String, ConcurrentMap<String, DailyStaticRecord>> cache) {
        return segmentRecords(businessDay, mic, umic, datasetKey, cache, d -> new DailyStaticRecord(String.valueOf(d.id), String.valueOf(d.day),
                text(d.adv30), text(d.prevDayVolume), text(d.auctionPrice), text(d.auctionQty), text(d.open), text(d.prevClose),
                text(d.close), text(d.high), text(d.low)));
    }

    /** Open and previous close of the day's rows, as getBusinessDaySegmentInstruments. */
    public ConcurrentMap<String, OpenStaticRecord> getOpenStaticRecordsMap(String businessDay, String mic, String umic, String datasetKey,
            ConcurrentMap<String, ConcurrentMap<String, OpenStaticRecord>> cache, boolean requireSuccess) {
        return segmentRecords(businessDay, mic, umic, datasetKey, cache, d -> new OpenStaticRecord(text(d.open), text(d.prevClose)));
    }

    /** Opening auction price and quantity of the day's rows, as getBusinessDaySegmentInstruments. */
    public ConcurrentMap<String, OpenAuctionStaticRecord> getOpenAuctionStaticRecordsMap(String businessDay, String mic, String umic, String datasetKey,
            ConcurrentMap<String, ConcurrentMap<String, OpenAuctionStaticRecord>> cache, boolean requireSuccess) {
        return segmentRecords(businessDay, mic, umic, datasetKey, cache, d -> new OpenAuctionStaticRecord(text(d.auctionPrice), text(d.auctionQty)));
    }

    private <R> ConcurrentMap<String, R> segmentRecords(String businessDay, String mic, String umic, String datasetKey,
            ConcurrentMap<String, ConcurrentMap<String, R>> cache, Function<LocalMarketDataStore.DailyRow, R> toRecord) {
        int day = Integer.parseInt(businessDay);
        ConcurrentMap<String, R> records = new ConcurrentHashMap<>();
        for (LocalMarketDataStore.ListingRow listing : store.listings()) {
            LocalMarketDataStore.DailyRow row = store.daily(listing.id, day);
            if (row != null && listing.mic.equals(mic) && (umic == null || umic.equals(listing.umic))) {
                records.put(String.valueOf(listing.id), toRecord.apply(row));
            }
        }
        cache.put(datasetKey, records);
        return records;
    }

    /** The listing's last trade at or before asOfMs (OK), else NO_DATA. */
    public SingletonTick getLastTradedPrice(long instrumentId, TickDataType tickDataType, long asOfMs) {
        return store.lastTradedTick(instrumentId, asOfMs);
    }

    /**
     * The listings matching every search entry (keys as in the security map, any case), the
     * instrument id, market, segment, currency and source when given. Each comes with its
     * security map and the quote of the business day's row, or with returnOldData of the latest
     * earlier row (AsOfDate tells which). NODATA when nothing matches.
     */
    public SecuritiesAndQuoteResponse getSecuritiesAndQuote(SecuritiesAndQuoteQuery query) throws TException {
        Map<String, InstrumentDesc> instruments = new LinkedHashMap<>();
        int day = query.isSetMarketBusinessDay() && query.getMarketBusinessDay() > 0 ? query.getMarketBusinessDay() : Integer.MAX_VALUE;
        for (LocalMarketDataStore.ListingRow listing : store.listings()) {
            Map<String, String> security = security(listing);
            if (!matches(security, query.getSearchSecurities()) || !matches(security, query.getXigniteSearchSecurities())
                    || (query.getInstrumentId() != null && !query.getInstrumentId().equals(String.valueOf(listing.id)))
                    || (query.getMarket() != null && !query.getMarket().equals(listing.mic))
                    || (query.getSegment() != null && !query.getSegment().equals(listing.umic))
                    || (query.getCurrencyCode() != null && !query.getCurrencyCode().equals(listing.currency))
                    || (query.getIdcSourceID() != null && !query.getIdcSourceID().equals(listing.mic))) {
                continue;
            }
            LocalMarketDataStore.DailyRow row = query.isReturnOldData() ? store.latestDaily(listing.id, day) : store.daily(listing.id, day);
            Map<String, String> quote = new HashMap<>();
            if (row != null) {
                put(quote, "CurrentPrice", text(row.close));
                put(quote, "AsOfDate", String.valueOf(row.day));
                put(quote, "Open", text(row.open));
                put(quote, "PreviousClose", text(row.prevClose));
                put(quote, "High", text(row.high));
                put(quote, "Low", text(row.low));
                put(quote, "ADV30", text(row.adv30));
                put(quote, "PreviousDayVolume", text(row.prevDayVolume));
            }
            instruments.put(String.valueOf(listing.id), new InstrumentDesc().setInstrumentId(String.valueOf(listing.id))
                    .setMarket(listing.mic).setSegment(listing.umic).setAssetClass(listing.assetClass).setSourceID(listing.mic)
                    .setSourceName(listing.exchangeName).setSecurity(security).setQuote(quote));
        }
        return new SecuritiesAndQuoteResponse(instruments.isEmpty() ? MDResponseStatus.NODATA : MDResponseStatus.OK)
                .setInstruments(instruments).setIsCachedResponse(!query.isCacheRefresh());
    }

    /** One timing record per market, keyed by its micumic. */
    public void enrichMarketTimingsDateRollMap(Map<String, MarketTimingRecordDateRoll> marketTimings) {
        for (LocalMarketDataStore.MarketRow market : store.markets()) {
            marketTimings.put(market.micumic, new MarketTimingRecordDateRoll(market.mic, market.micumic,
                    DateTimeZone.forID(market.timezone), market.delayMS));
        }
    }

    private static Map<String, String> security(LocalMarketDataStore.ListingRow listing) {
        Map<String, String> security = new HashMap<>();
        put(security, "InstrumentID", String.valueOf(listing.id));
        put(security, "ISIN", listing.isin);
        put(security, "Symbol", listing.symbol);
        put(security, "NativeExchangeTicker", listing.nativeTicker);
        put(security, "Currency", listing.currency);
        put(security, "Valoren", listing.valoren);
        put(security, "BourseCode", listing.bourseCode);
        put(security, "UnderlyingISIN", listing.underlyingIsin);
        put(security, "ContractSize", listing.contractSize);
        put(security, "Name", listing.name);
        return security;
    }

    private static boolean matches(Map<String, String> security, Map<String, String> search) {
        if (search == null) {
            return true;
        }
        for (Map.Entry<String, String> entry : search.entrySet()) {
            String value = security.entrySet().stream().filter(s -> s.getKey().equalsIgnoreCase(entry.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (!entry.getValue().equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** A number as plain text without trailing zeros (60.50 gives "60.5", 1500000.0 gives "1500000"). */
    static String text(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
