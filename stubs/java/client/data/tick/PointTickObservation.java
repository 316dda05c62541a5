/*
 * Stand-in for the tick-data client library's tick observation (not available): a point tick or a
 * trade aggregate observed at an instant.
 */
package client.data.tick;

import java.io.Serializable;

public class PointTickObservation implements Serializable {

    private final ImmutableInstant observationInstant;
    private final PointTick pointTick;
    private final TradeAggregateData tradeAggregateData;

    public PointTickObservation(ImmutableInstant observationInstant, PointTick pointTick, TradeAggregateData tradeAggregateData) {
        this.observationInstant = observationInstant;
        this.pointTick = pointTick;
        this.tradeAggregateData = tradeAggregateData;
    }

    public ImmutableInstant getObservationInstant() {
        return observationInstant;
    }

    public PointTick getPointTick() {
        return pointTick;
    }

    public TradeAggregateData getTradeAggregateData() {
        return tradeAggregateData;
    }
}
