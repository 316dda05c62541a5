/*
 * Stand-in for the tick-data client library's lazily connecting Thrift tick client (not
 * available): instead of a connection to host:port it uses the local market-data store registered
 * for that endpoint, looked up on first use; retries are left to SmartThriftTickDataClient.
 */
package client.lazy;

import com.elratix.generated.Instant;
import com.elratix.generated.TickDataService;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;

import java.io.Serializable;

public class LazyTickServiceTClient implements TickDataService.Iface, Serializable {

    private final String host;
    private final int port;
    private LocalMarketDataStore store;

    public LazyTickServiceTClient(String host, int port, int retries, int retryIntervalMs) {
        this.host = host;
        this.port = port;
    }

    /** The store of this endpoint, looked up on first use (IllegalStateException when there is none). */
    public synchronized LocalMarketDataStore store() {
        if (store == null) {
            store = LocalMarketDataStore.forEndpoint(host, port);
        }
        return store;
    }

    @Override
    public Instant ping() {
        store();
        return new Instant(System.currentTimeMillis() / 1000);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
