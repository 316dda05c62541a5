/*
 * Names processing states, the normal encoding, and the order, execution and amend kinds.
 */
package com.elratix.integration.data;

public enum DataEventConstants {
    PROCESSING_LIVE, PROCESSING_COMPLETE, PROCESSING_FAILED, ENCODING_NORMAL, ORDER, EXEC, AMEND
}
