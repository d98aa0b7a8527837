package org.apache.hadoop.security.authentication.client;

/**
 * A URL connection with authentication; its Token holds what an Authenticator obtained.
 */
public class AuthenticatedURL {
  public static class Token {
  }
}
