/*
 * Stand-in for the tick-data client library's client interface (not available).
 */
package client.api.service;

import client.api.query.combined.CompositeQueries;

public interface TickDataServiceClient {

    CompositeQueries.ExplicitLastDataQuery getExplicitLastDataQuery();

    CompositeQueries.ExplicitTimeSeriesQuery getExplicitTimeSeriesQuery();

    boolean isShutdown();

    void shutdown();
}
