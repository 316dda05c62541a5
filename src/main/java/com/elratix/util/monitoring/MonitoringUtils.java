/*
 * Counts named events through a SurveilX monitoring client, which is fetched lazily on first use
 * with the component name and collection interval. One registered Counter per name is kept in a
 * map guarded by its own lock. Labels are encoded into the name string, so each distinct label
 * value becomes its own map entry and registration.
 */
package com.elratix.util.monitoring;

import java.util.HashMap;

import surveilX.monitoring.client.Counter;
import surveilX.monitoring.client.SurveilXMonitoringClient;

public class MonitoringUtils {

    /**
     * Only read while client is still null, so setComponentName takes effect here only if it is
     * called before the first counter is used.
     */
    private static String COMPONENT_NAME = "ClientAdapter";

    private static final int COLLECTION_INTERVAL = 60;

    private static final HashMap<String, Counter> counterNameToCounter = new HashMap<>();

    private static volatile SurveilXMonitoringClient client;

    private static SurveilXMonitoringClient getSurveilXClient() {
        return SurveilXMonitoringClient.getInstance(COMPONENT_NAME, COLLECTION_INTERVAL);
    }

    public static void incrementCounter(String counterName) {
        getCounter(counterName).inc();
    }

    private static Counter getCounter(String counterName) {
        if (client == null) {
            synchronized (MonitoringUtils.class) {
                client = getSurveilXClient();
            }
        }

        synchronized (counterNameToCounter) {
            // Running computeIfAbsent under the map lock limits registerCounter to one call per
            // name while the mapping stays stored.
            return counterNameToCounter.computeIfAbsent(counterName, c -> client.registerCounter(counterName));
        }
    }

    /**
     * Increments the series of counterName with the given label, registered as counterName{labelName=labelValue}.
     */
    public static void incrementCounterLabel(String counterName, String labelName, String labelValue) {
        incrementCounter(labelledName(counterName, labelName, labelValue));
    }

    /**
     * Registers the labelled series (at 0) without incrementing it.
     */
    public static void setCounterLabel(String counterName, String labelName, String labelValue) {
        getCounter(labelledName(counterName, labelName, labelValue));
    }

    private static String labelledName(String counterName, String labelName, String labelValue) {
        return counterName + "{" + labelName + "=" + labelValue + "}";
    }

    public static void setComponentName(String componentName) {
        COMPONENT_NAME = componentName;
    }


}
