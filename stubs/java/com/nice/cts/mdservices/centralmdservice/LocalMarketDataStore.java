/*
 * Stand-in for the data behind the central market-data services (listing reference, benchmark,
 * tick and date-roll services), which are not available: one small in-memory store of listings,
 * daily rows, trades and markets, loaded from a data file. Every market-data stand-in answers from
 * it.
 *
 * File format: one record per line, fields separated by commas, an empty field meaning "no value";
 * blank lines and lines starting with '#' are skipped. The first field names the record:
 *   listing,id,mic,umic,symbol,nativeTicker,isin,currency,valoren,bourseCode,underlyingIsin,contractSize,exchangeName,assetClass,name
 *   daily,id,day(yyyyMMdd),adv30,prevDayVolume,open,prevClose,close,auctionPrice,auctionQty,high,low
 *   trade,id,epochMs,price,volume,bid,bidVolume,ask,askVolume
 *   market,micumic,mic,timezone,openTime(HH:mm),closeTime(HH:mm),delayMS
 */
package com.nice.cts.mdservices.centralmdservice;

import client.data.listings.Listing;
import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.tick.ImmutableInstant;
import client.data.tick.PointTick;
import client.data.tick.PointTickObservation;

import com.elratix.generated.ListingDesc;
import com.elratix.generated.SecurityIdentifier;
import com.elratix.generated.SecurityType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LocalMarketDataStore implements Serializable {

    private static final Map<String, LocalMarketDataStore> STORES_BY_ENDPOINT = new ConcurrentHashMap<>();
    private static volatile LocalMarketDataStore defaultStore;

    private final Map<Long, ListingRow> listings = new TreeMap<>();
    private final Map<String, DailyRow> daily = new TreeMap<>();
    private final List<TradeRow> trades = new ArrayList<>();
    private final Map<String, MarketRow> markets = new TreeMap<>();

    public LocalMarketDataStore() {
        defaultStore = this;
    }

    /** Loads the records of the data file (see the format above). */
    public void setFile(String file) {
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                addLine(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read market-data file " + file, e);
        }
    }

    /** "host:port" entries under which the clients the code builds itself find this store. */
    public void setEndpoints(List<String> endpoints) {
        for (String endpoint : endpoints) {
            STORES_BY_ENDPOINT.put(endpoint, this);
        }
    }

    /** The store registered for host:port, else the store created last. */
    public static LocalMarketDataStore forEndpoint(String host, int port) {
        LocalMarketDataStore store = STORES_BY_ENDPOINT.getOrDefault(host + ":" + port, defaultStore);
        if (store == null) {
            throw new IllegalStateException("no market-data store for " + host + ":" + port);
        }
        return store;
    }

    /** Adds one record line of the file format. */
    public synchronized void addLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] f = trimmed.split(",", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim().isEmpty() ? null : f[i].trim();
        }
        switch (f[0]) {
            case "listing":
                ListingRow l = new ListingRow(Long.parseLong(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14]);
                listings.put(l.id, l);
                break;
            case "daily":
                DailyRow d = new DailyRow(Long.parseLong(f[1]), Integer.parseInt(f[2]), num(f[3]), num(f[4]), num(f[5]), num(f[6]), num(f[7]), num(f[8]), num(f[9]), num(f[10]), num(f[11]));
                daily.put(d.id + "/" + d.day, d);
                break;
            case "trade":
                trades.add(new TradeRow(Long.parseLong(f[1]), Long.parseLong(f[2]), num(f[3]), num(f[4]), num(f[5]), num(f[6]), num(f[7]), num(f[8])));
                break;
            case "market":
                MarketRow m = new MarketRow(f[1], f[2], f[3], f[4], f[5], Long.parseLong(f[6]));
                markets.put(m.micumic, m);
                break;
            default:
                throw new IllegalArgumentException("unknown market-data record: " + line);
        }
    }

    private static Double num(String s) {
        return s == null ? null : Double.valueOf(s);
    }

    public synchronized Collection<ListingRow> listings() {
        return new ArrayList<>(listings.values());
    }

    public synchronized ListingRow listing(long id) {
        return listings.get(id);
    }

    /** Listings whose identifier of the given type equals id, on the market (MIC) when one is given. */
    public List<ListingRow> findListings(SecurityType type, String id, String market) {
        return listings().stream()
                .filter(l -> id != null && id.equals(l.identifier(type)))
                .filter(l -> market == null || market.equals(l.mic))
                .collect(Collectors.toList());
    }

    public synchronized DailyRow daily(long id, int day) {
        return daily.get(id + "/" + day);
    }

    /** The latest daily row of the listing on or before the day, or null. */
    public synchronized DailyRow latestDaily(long id, int day) {
        return daily.values().stream().filter(d -> d.id == id && d.day <= day)
                .max((a, b) -> Integer.compare(a.day, b.day)).orElse(null);
    }

    /** The last trade of the listing at or before asOfMs (the later one on equal times), or null. */
    public synchronized TradeRow lastTrade(long id, long asOfMs) {
        TradeRow last = null;
        for (TradeRow t : trades) {
            if (t.id == id && t.epochMs <= asOfMs && (last == null || t.epochMs >= last.epochMs)) {
                last = t;
            }
        }
        return last;
    }

    /** Volume-weighted average price of the listing's trades in [startMs, endMs], or null without trades. */
    public synchronized Double vwap(long id, long startMs, long endMs) {
        double value = 0;
        double volume = 0;
        for (TradeRow t : trades) {
            if (t.id == id && t.epochMs >= startMs && t.epochMs <= endMs && t.price != null) {
                double v = t.volume == null ? 0 : t.volume;
                value += t.price * v;
                volume += v;
            }
        }
        return volume > 0 ? value / volume : null;
    }

    public synchronized Collection<MarketRow> markets() {
        return new ArrayList<>(markets.values());
    }

    /** The market row keyed by micumic, else the first whose MIC matches. */
    public synchronized MarketRow market(String micOrUmic) {
        MarketRow m = markets.get(micOrUmic);
        if (m != null) {
            return m;
        }
        return markets.values().stream().filter(r -> r.mic.equals(micOrUmic)).findFirst().orElse(null);
    }

    /** The last trade at or before asOfMs as a tick answer: OK with the trade, else NO_DATA. */
    public SingletonTick lastTradedTick(long id, long asOfMs) {
        ListingRow listing = listing(id);
        Listing tickListing = listing == null ? Listing.havingId(id) : Listing.ofThriftListingDesc(listing.toListingDesc());
        TradeRow trade = lastTrade(id, asOfMs);
        if (trade == null) {
            return new SingletonTick(ResponseStatus.NO_DATA, null, tickListing);
        }
        PointTick tick = new PointTick(trade.price, trade.bid, trade.bidVolume, trade.ask, trade.askVolume);
        return new SingletonTick(ResponseStatus.OK,
                new PointTickObservation(ImmutableInstant.fromEpochMillis(trade.epochMs), tick, null), tickListing);
    }

    public static class ListingRow implements Serializable {
        public final long id;
        public final String mic, umic, symbol, nativeTicker, isin, currency, valoren, bourseCode,
                underlyingIsin, contractSize, exchangeName, assetClass, name;

        public ListingRow(long id, String mic, String umic, String symbol, String nativeTicker, String isin, String currency,
                          String valoren, String bourseCode, String underlyingIsin, String contractSize,
                          String exchangeName, String assetClass, String name) {
            this.id = id;
            this.mic = mic;
            this.umic = umic;
            this.symbol = symbol;
            this.nativeTicker = nativeTicker;
            this.isin = isin;
            this.currency = currency;
            this.valoren = valoren;
            this.bourseCode = bourseCode;
            this.underlyingIsin = underlyingIsin;
            this.contractSize = contractSize;
            this.exchangeName = exchangeName;
            this.assetClass = assetClass;
            this.name = name;
        }

        public String identifier(SecurityType type) {
            if (type == null) {
                return null;
            }
            switch (type) {
                case SYMBOL: return symbol;
                case ISIN: return isin;
                case NATIVE_EXCHANGE_TICKER: return nativeTicker;
                case BOURSE_CODE: return bourseCode;
                case VALOREN: return valoren;
                default: return null;
            }
        }

        /** The listing as the services describe it; valoren and bourse code also as xignite details. */
        public ListingDesc toListingDesc() {
            ListingDesc desc = new ListingDesc();
            desc.setCtsListingID(id);
            desc.setMarket(mic);
            desc.setMic(mic);
            desc.setSegment(umic);
            desc.setUmic(umic);
            desc.setSymbol(symbol);
            desc.setNativeExchangeTicker(nativeTicker);
            desc.setIsin(isin);
            desc.setCurrency(currency);
            desc.setUnderlyingIsin(underlyingIsin);
            desc.setContractSize(contractSize);
            desc.setExchangeName(exchangeName);
            desc.setAssetClass(assetClass);
            List<SecurityIdentifier> details = new ArrayList<>();
            if (valoren != null) {
                details.add(new SecurityIdentifier(SecurityType.VALOREN, valoren));
            }
            if (bourseCode != null) {
                details.add(new SecurityIdentifier(SecurityType.BOURSE_CODE, bourseCode));
            }
            desc.setXigniteDetails(details);
            return desc;
        }
    }

    public static class DailyRow implements Serializable {
        public final long id;
        public final int day;
        public final Double adv30, prevDayVolume, open, prevClose, close, auctionPrice, auctionQty, high, low;

        public DailyRow(long id, int day, Double adv30, Double prevDayVolume, Double open, Double prevClose, Double close,
                        Double auctionPrice, Double auctionQty, Double high, Double low) {
            this.id = id;
            this.day = day;
            this.adv30 = adv30;
            this.prevDayVolume = prevDayVolume;
            this.open = open;
            this.prevClose = prevClose;
            this.close = close;
            this.auctionPrice = auctionPrice;
            this.auctionQty = auctionQty;
            this.high = high;
            this.low = low;
        }
    }

    public static class TradeRow implements Serializable {
        public final long id;
        public final long epochMs;
        public final Double price, volume, bid, bidVolume, ask, askVolume;

        public TradeRow(long id, long epochMs, Double price, Double volume, Double bid, Double bidVolume, Double ask, Double askVolume) {
            this.id = id;
            this.epochMs = epochMs;
            this.price = price;
            this.volume = volume;
            this.bid = bid;
            this.bidVolume = bidVolume;
            this.ask = ask;
            this.askVolume = askVolume;
        }
    }

    public static class MarketRow implements Serializable {
        public final String micumic, mic, timezone, openTime, closeTime;
        public final long delayMS;

        public MarketRow(String micumic, String mic, String timezone, String openTime, String closeTime, long delayMS) {
            this.micumic = micumic;
            this.mic = Objects.requireNonNull(mic, "market mic");
            this.timezone = timezone;
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.delayMS = delayMS;
        }
    }
}
