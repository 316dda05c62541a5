/*
 * Stand-in for the tick-data client library's instance selection strategy (not available):
 * round robin over the instances, starting at the preferred one.
 */
package client.strategy;

import java.io.Serializable;

public class RoundRobinSelectStrategy implements Serializable {

    private int maxAttempts = 1;
    private int preferInstance = 0;
    private int retrySleepIntervalMs = 0;
    private boolean exponentialBackoff = false;
    private int calls = 0;

    public RoundRobinSelectStrategy() {
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setPreferInstance(int preferInstance) {
        this.preferInstance = preferInstance;
    }

    public void setRetrySleepIntervalMs(int retrySleepIntervalMs) {
        this.retrySleepIntervalMs = retrySleepIntervalMs;
    }

    public void setExponentialBackoff(boolean exponentialBackoff) {
        this.exponentialBackoff = exponentialBackoff;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    /** Sleep before retry number attempt (1 = first retry), doubled per attempt with exponential backoff. */
    public long retrySleepMs(int attempt) {
        return exponentialBackoff ? (long) retrySleepIntervalMs << Math.max(0, attempt - 1) : retrySleepIntervalMs;
    }

    /** The index of the instance to use next, out of instanceCount. */
    public synchronized int next(int instanceCount) {
        return Math.floorMod(preferInstance + calls++, instanceCount);
    }
}
