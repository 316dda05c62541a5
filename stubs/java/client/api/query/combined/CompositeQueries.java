/*
 * Stand-in for the tick-data client library's combined queries (not available): the last trade at
 * or before a time, and the trades of a window aggregated to one VWAP observation, both answered
 * from the local market-data store.
 */
package client.api.query.combined;

import client.data.listings.Listing;
import client.data.response.ResponseStatus;
import client.data.response.SingletonTick;
import client.data.response.TimeSeriesTicks;
import client.data.tick.ImmutableInstant;
import client.data.tick.PointTickObservation;
import client.data.tick.TickDataType;
import client.data.tick.TradeAggregateData;

import com.elratix.generated.DurationUnit;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;

import java.util.Arrays;
import java.util.Collections;

public final class CompositeQueries {

    private CompositeQueries() {
    }

    private static boolean requestsTrades(TickDataType[] dataTypes) {
        return dataTypes != null && Arrays.asList(dataTypes).contains(TickDataType.TRADES);
    }

    public static class ExplicitLastDataQuery {
        private final LocalMarketDataStore store;
        private ImmutableInstant lastTime;
        private Listing listing;
        private TickDataType[] dataTypes;

        public ExplicitLastDataQuery(LocalMarketDataStore store) {
            this.store = store;
        }

        public ExplicitLastDataQuery setLastTime(ImmutableInstant lastTime) {
            this.lastTime = lastTime;
            return this;
        }

        public ExplicitLastDataQuery setListing(Listing listing) {
            this.listing = listing;
            return this;
        }

        public ExplicitLastDataQuery setDataTypes(TickDataType[] dataTypes) {
            this.dataTypes = dataTypes;
            return this;
        }

        /** REJECT without listing, time or the TRADES type; else the last trade at or before lastTime. */
        public SingletonTick execute() {
            if (listing == null || lastTime == null || !requestsTrades(dataTypes)) {
                return new SingletonTick(ResponseStatus.REJECT, null, listing);
            }
            return store.lastTradedTick(listing.getId(), lastTime.toEpochMillis());
        }
    }

    public static class ExplicitTimeSeriesQuery {
        private final LocalMarketDataStore store;
        private Listing listing;
        private ImmutableInstant start;
        private ImmutableInstant end;
        private DurationUnit durationUnit;
        private long duration;
        private TickDataType[] dataTypes;

        public ExplicitTimeSeriesQuery(LocalMarketDataStore store) {
            this.store = store;
        }

        public ExplicitTimeSeriesQuery setListing(Listing listing) {
            this.listing = listing;
            return this;
        }

        public ExplicitTimeSeriesQuery setStart(ImmutableInstant start) {
            this.start = start;
            return this;
        }

        public ExplicitTimeSeriesQuery setEnd(ImmutableInstant end) {
            this.end = end;
            return this;
        }

        public ExplicitTimeSeriesQuery setDurationUnit(DurationUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public ExplicitTimeSeriesQuery setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ExplicitTimeSeriesQuery setDataTypes(TickDataType[] dataTypes) {
            this.dataTypes = dataTypes;
            return this;
        }

        /**
         * Only one whole-window period (PERIOD, duration 1) of TRADES is served: one observation at
         * the window end carrying the VWAP of the trades in [start, end], NO_DATA without trades,
         * REJECT for any other request.
         */
        public TimeSeriesTicks execute() {
            if (listing == null || start == null || end == null || durationUnit != DurationUnit.PERIOD || duration != 1
                    || !requestsTrades(dataTypes)) {
                return new TimeSeriesTicks(ResponseStatus.REJECT, Collections.emptyList());
            }
            Double vwap = store.vwap(listing.getId(), start.toEpochMillis(), end.toEpochMillis());
            if (vwap == null) {
                return new TimeSeriesTicks(ResponseStatus.NO_DATA, Collections.emptyList());
            }
            return new TimeSeriesTicks(ResponseStatus.OK,
                    Collections.singletonList(new PointTickObservation(end, null, new TradeAggregateData(vwap))));
        }
    }
}
