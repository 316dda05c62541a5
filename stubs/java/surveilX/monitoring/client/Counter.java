/*
 * Stand-in for the monitoring client library's counter (surveilX.monitoring.client), which is not
 * available: a named count kept in memory.
 */
package surveilX.monitoring.client;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {

    private final String name;

    private final AtomicLong value = new AtomicLong();

    Counter(String name) {
        this.name = name;
    }

    public void inc() {
        value.incrementAndGet();
    }

    public long get() {
        return value.get();
    }

    @Override
    public String toString() {
        return name + "=" + value.get();
    }
}
