/*
 * Signals a failed authentication, carrying either a message or the underlying cause.
 */
package org.apache.hadoop.security.authentication.client;

/**
 * Thrown when an authentication fails.
 */
public class AuthenticationException extends Exception {
  public AuthenticationException(String msg) {
    super(msg);
  }

  public AuthenticationException(Throwable cause) {
    super(cause);
  }
}
