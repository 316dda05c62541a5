/*
 * Holds the metric names, as public static strings, that callers can pass to MonitoringUtils as
 * counter names; the string value, not the constant's name, is what gets registered. Most come in
 * success/failure pairs with an msc_ prefix, and no value contains braces or an equals sign, so
 * the {label=value} suffix that MonitoringUtils appends stays unambiguous.
 */
package com.elratix.util.monitoring;

public class MonitoringCounters {

    /**
     * Stands alone: no matching success counter for failed transactions is declared here.
     */
    public static String FAILURE_TRANSACTION_COUNT = "msc_failed_transaction_count";

    public static String LEGACY_ORDER_SUCCESS_COUNT = "msc_legacy_order_success_count";

    public static String LEGACY_ORDER_FAILURE_COUNT = "msc_legacy_order_failure_count";

    public static String LEGACY_EXECUTION_SUCCESS_COUNT = "msc_legacy_execution_success_count";

    public static String LEGACY_EXECUTION_FAILURE_COUNT = "msc_legacy_execution_failure_count";

    public static String ORDER_SUCCESS_COUNT = "msc_order_success_count";

    public static String ORDER_FAILURE_COUNT = "msc_order_failure_count";

    public static String EXECUTION_SUCCESS_COUNT = "msc_execution_success_count";

    public static String EXECUTION_FAILURE_COUNT = "msc_execution_failure_count";

    public static String TRADE_SUCCESS_COUNT = "msc_trade_success_count";

    public static String TRADE_FAILURE_COUNT = "msc_trade_failure_count";

    public static String CONTROL_MSG_SUCCESS_COUNT = "msc_ctrl_msg_success_count";

    public static String CONTROL_MSG_FAILURE_COUNT = "msc_ctrl_msg_failure_count";

    /**
     * Unlike every other value in this class, these two lack the msc_ prefix, so a match on that
     * prefix will not pick them up.
     */
    public static String TRANSACTION_SUCCESS_COUNT = "transaction_success_count";
    public static String TRANSACTION_FAILURE_COUNT = "transaction_failure_count";

    public static String LTP_SUCCESS_COUNT = "msc_ltp_success_count";
    public static String LTP_FAILURE_COUNT = "msc_ltp_failure_count";

    public static String LISTING_SUCCESS_COUNT = "msc_listing_success_count";
    public static String LISTING_FAILURE_COUNT = "msc_listing_failure_count";

    public static String BENCHMARK_SUCCESS_COUNT = "msc_benchmark_success_count";
    public static String BENCHMARK_FAILURE_COUNT = "msc_benchmark_failure_count";

    public static String TIMELINE_BUSDATE_SUCCESS_COUNT = "msc_timeline_businessdate_success_count";
    public static String TIMELINE_BUSDATE_FAILURE_COUNT = "msc_timeline_businessdate_failure_count";

    public static String TIMELINE_MKTTIME_SUCCESS_COUNT = "msc_timeline_mkttime_success_count";
    public static String TIMELINE_MKTTIME_FAILURE_COUNT = "msc_timeline_mkttime_failure_count";

    /**
     * Declared failure first, unlike the neighbouring pairs; the order has no effect, since each
     * constant is only read by name.
     */
    public static String TIMELINE_LTP_MKTTIME_FAILURE_COUNT = "msc_timeline_ltp_mkttime_failure_count";

    public static String TIMELINE_LTP_MKTTIME_SUCCESS_COUNT = "msc_timeline_ltp_mkttime_success_count";

    /**
     * The constant names say MKT_SESSION_REQUEST but the values say request_sent; anything reading
     * the metrics sees only the value, such as msc_ltp_request_sent_success_count.
     */
    public static String LTP_MKT_SESSION_REQUEST_SUCCESS_COUNT = "msc_ltp_request_sent_success_count";
    public static String LTP_MKT_SESSION_REQUEST_FAILURE_COUNT = "msc_ltp_request_sent_failure_count";

    /**
     * A bare event count, then success, failure and retry counts whose values say received where
     * the constant names say QUERY.
     */
    public static String LTP_MKT_SESSION_COUNT = "msc_ltp_event_count";
    public static String LTP_MKT_SESSION_QUERY_SUCCESS_COUNT = "msc_ltp_received_success_count";
    public static String LTP_MKT_SESSION_QUERY_FAILURE_COUNT = "msc_ltp_received_failure_count";
    public static String LTP_MKT_SESSION_QUERY_RETRY_COUNT = "msc_ltp_received_retry_count";

    public static String OLD_DATA_WARNING_COUNT = "msc_old_data_warning_count";

    /**
     * These suit the labelled calls: incrementCounterLabel(ORDER_SUCCESS_MARKET_COUNT, "market",
     * "X") registers and increments msc_order_success_market_count{market=X}, a series kept apart
     * from the bare name.
     */
    public static String ORDER_SUCCESS_MARKET_COUNT = "msc_order_success_market_count";
    public static String ORDER_FAILURE_TRANSACTION_MARKET_COUNT = "msc_order_failure_transaction_market_count";
    public static String EXECUTION_SUCCESS_MARKET_COUNT = "msc_execution_success_market_count";
    public static String EXECUTION_FAILURE_TRANSACTION_MARKET_COUNT = "msc_execution_failure_transaction_market_count";
    public static String TRADE_SUCCESS_MARKET_COUNT = "msc_trade_success_market_count";
    public static String TRADE_FAILURE_TRANSACTION_MARKET_COUNT = "msc_trade_failure_transaction_market_count";
    public static String CUSTOM_SUCCESS_COUNT = "msc_custom_success_count";
    public static String CUSTOM_FAILURE_COUNT = "msc_custom_failure_count";

}
