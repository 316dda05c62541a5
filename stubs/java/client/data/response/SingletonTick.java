/*
 * Stand-in for the tick-data client library's single-tick answer (not available): a status, the
 * observed tick (null without data) and the listing it belongs to.
 */
package client.data.response;

import client.data.listings.Listing;
import client.data.tick.PointTickObservation;

import java.io.Serializable;

public class SingletonTick implements Serializable {

    private final ResponseStatus responseStatus;
    private final PointTickObservation tick;
    private final Listing listing;

    public SingletonTick(ResponseStatus responseStatus, PointTickObservation tick, Listing listing) {
        this.responseStatus = responseStatus;
        this.tick = tick;
        this.listing = listing;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public PointTickObservation getTick() {
        return tick;
    }

    public Listing getListing() {
        return listing;
    }
}
