/*
 * Stand-in for the tick-data client library's point tick (not available): the traded price and
 * the bid and ask of one trade.
 */
package client.data.tick;

import java.io.Serializable;

public class PointTick implements Serializable {

    private final Double tradedPrice;
    private final Double bidPrice;
    private final Double bidVolume;
    private final Double askPrice;
    private final Double askVolume;

    public PointTick(Double tradedPrice, Double bidPrice, Double bidVolume, Double askPrice, Double askVolume) {
        this.tradedPrice = tradedPrice;
        this.bidPrice = bidPrice;
        this.bidVolume = bidVolume;
        this.askPrice = askPrice;
        this.askVolume = askVolume;
    }

    public Double getTradedPrice() {
        return tradedPrice;
    }

    public Double getBidPrice() {
        return bidPrice;
    }

    public Double getBidVolume() {
        return bidVolume;
    }

    public Double getAskPrice() {
        return askPrice;
    }

    public Double getAskVolume() {
        return askVolume;
    }
}
