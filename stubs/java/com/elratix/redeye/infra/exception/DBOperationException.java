/*
 * Stand-in for the other product's data-access exception (not available).
 */
package com.elratix.redeye.infra.exception;

public class DBOperationException extends Exception {

    public DBOperationException(String message) {
        super(message);
    }
}
