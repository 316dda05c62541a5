/*
 * Checked exception that carries only a message.
 */
package com.elratix.integration.transform;

public class RetryException extends Exception {
  public RetryException(String msg) {
    super(msg);
  }
}
