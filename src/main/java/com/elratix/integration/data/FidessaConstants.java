/*
 * Six constants, from VERSION and STATE to the transaction-time names.
 */
package com.elratix.integration.data;

public enum FidessaConstants {
    VERSION, TOP_LEVEL, PARENT_ORDER_ID, TRANSACTTIME, STATE, AMENDEDTRANSACTTIME
}
