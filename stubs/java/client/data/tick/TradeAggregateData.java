/*
 * Stand-in for the tick-data client library's trade aggregate (not available): the volume-weighted
 * average price and the volume of the trades of a window.
 */
package client.data.tick;

import java.io.Serializable;

public class TradeAggregateData implements Serializable {

    private final double volumeWeightedAveragePrice;

    public TradeAggregateData(double volumeWeightedAveragePrice) {
        this.volumeWeightedAveragePrice = volumeWeightedAveragePrice;
    }

    public double getVolumeWeightedAveragePrice() {
        return volumeWeightedAveragePrice;
    }
}
