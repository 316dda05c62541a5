/*
 * Stand-in for the tick-data client library's time-series answer (not available): a status and the
 * observations of the window.
 */
package client.data.response;

import client.data.tick.PointTickObservation;

import java.io.Serializable;
import java.util.Collection;

public class TimeSeriesTicks implements Serializable {

    private final ResponseStatus responseStatus;
    private final Collection<PointTickObservation> ticks;

    public TimeSeriesTicks(ResponseStatus responseStatus, Collection<PointTickObservation> ticks) {
        this.responseStatus = responseStatus;
        this.ticks = ticks;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public Collection<PointTickObservation> getTicks() {
        return ticks;
    }
}
