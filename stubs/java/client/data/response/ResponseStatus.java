/*
 * Stand-in for the tick-data client library's response status (not available).
 */
package client.data.response;

public enum ResponseStatus {
    OK, NO_DATA, TRY_LATER, REJECT
}
