/*
 * Stand-in for the tick-data client library's client factory (not available): a client over
 * instanceCount tick services at tickHost:tickPort, which answer from the local market-data store
 * of that endpoint (listings come from the same store, so the listing endpoint is not needed).
 */
package client.smart;

import client.api.service.TickDataServiceClient;
import client.lazy.LazyTickServiceTClient;
import client.strategy.RoundRobinSelectStrategy;

import com.elratix.generated.TickDataService;

import java.util.ArrayList;
import java.util.List;

public final class TickDataServiceClientFactory {

    private TickDataServiceClientFactory() {
    }

    public static TickDataServiceClient getThriftService(String listingHost, int listingPort, String tickHost, int tickPort, int instanceCount) {
        List<TickDataService.Iface> instances = new ArrayList<>();
        for (int i = 0; i < Math.max(1, instanceCount); i++) {
            instances.add(new LazyTickServiceTClient(tickHost, tickPort, 0, 0));
        }
        return new SmartThriftTickDataClient(instances, new RoundRobinSelectStrategy());
    }
}
