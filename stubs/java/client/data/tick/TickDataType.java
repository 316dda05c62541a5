/*
 * Stand-in for the tick-data client library's tick data types (not available).
 */
package client.data.tick;

public enum TickDataType {
    TRADES
}
