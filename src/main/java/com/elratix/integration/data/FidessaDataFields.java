/*
 * Two data field keys: top level and parent order id.
 */
package com.elratix.integration.data;

public enum FidessaDataFields {
    TOP_LEVEL, PARENT_ORDER_ID
}
