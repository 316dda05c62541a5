/*
 * Stand-in for the monitoring client library (surveilX.monitoring.client), which is not available:
 * instead of reporting to a monitoring server, one client a component keeps its counters and logs
 * all their values every interval.
 */
package surveilX.monitoring.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SurveilXMonitoringClient {

    private static final Logger LOGGER = LogManager.getLogger(SurveilXMonitoringClient.class);

    private static final Map<String, SurveilXMonitoringClient> INSTANCES = new ConcurrentHashMap<>();

    private final String component;

    private final Map<String, Counter> counters = new ConcurrentHashMap<>();

    private SurveilXMonitoringClient(String component, int intervalSeconds) {
        this.component = component;
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "monitoring-" + component);
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(this::report, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public static SurveilXMonitoringClient getInstance(String component, int intervalSeconds) {
        return INSTANCES.computeIfAbsent(component, c -> new SurveilXMonitoringClient(c, intervalSeconds));
    }

    public Counter registerCounter(String name) {
        return counters.computeIfAbsent(name, Counter::new);
    }

    void report() {
        LOGGER.info(component + " counters: " + counters.values());
    }
}
