/*
 * Stand-in for the tick-data client library's client over several tick services (not available):
 * each query goes to the instance the strategy selects, trying the next one when an instance has
 * no store, up to the strategy's attempts.
 */
package client.smart;

import client.api.query.combined.CompositeQueries;
import client.api.service.TickDataServiceClient;
import client.lazy.LazyTickServiceTClient;
import client.strategy.RoundRobinSelectStrategy;

import com.elratix.generated.TickDataService;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SmartThriftTickDataClient implements TickDataServiceClient, Serializable {

    private final List<TickDataService.Iface> instances;
    private final RoundRobinSelectStrategy strategy;
    private volatile boolean shutdown;

    public SmartThriftTickDataClient(List<TickDataService.Iface> instances, RoundRobinSelectStrategy strategy) {
        this.instances = new ArrayList<>(instances);
        this.strategy = strategy;
    }

    private LocalMarketDataStore selectStore() {
        if (shutdown) {
            throw new IllegalStateException("tick client is shut down");
        }
        IllegalStateException last = new IllegalStateException("no tick service instances");
        for (int attempt = 1; attempt <= Math.max(1, strategy.getMaxAttempts()) && !instances.isEmpty(); attempt++) {
            try {
                return ((LazyTickServiceTClient) instances.get(strategy.next(instances.size()))).store();
            } catch (IllegalStateException e) {
                last = e;
                try {
                    Thread.sleep(strategy.retrySleepMs(attempt));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last;
    }

    @Override
    public CompositeQueries.ExplicitLastDataQuery getExplicitLastDataQuery() {
        return new CompositeQueries.ExplicitLastDataQuery(selectStore());
    }

    @Override
    public CompositeQueries.ExplicitTimeSeriesQuery getExplicitTimeSeriesQuery() {
        return new CompositeQueries.ExplicitTimeSeriesQuery(selectStore());
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }
}
