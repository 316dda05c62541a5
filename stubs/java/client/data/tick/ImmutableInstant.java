/*
 * Stand-in for the tick-data client library's instant (not available): a point in time in epoch
 * milliseconds.
 */
package client.data.tick;

import com.elratix.generated.Instant;

import java.io.Serializable;

public final class ImmutableInstant implements Serializable {

    private final long epochMillis;

    private ImmutableInstant(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public static ImmutableInstant fromEpochMillis(long epochMillis) {
        return new ImmutableInstant(epochMillis);
    }

    public long toEpochMillis() {
        return epochMillis;
    }

    /** Whole seconds, with the millisecond remainder as nanos. */
    public Instant toThriftInstant() {
        return new Instant(Math.floorDiv(epochMillis, 1000L)).setNanos((int) Math.floorMod(epochMillis, 1000L) * 1_000_000);
    }

    @Override
    public String toString() {
        return java.time.Instant.ofEpochMilli(epochMillis).toString();
    }
}
