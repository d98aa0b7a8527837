package org.apache.hadoop.security.authentication.server;

/**
 * Who logged in, with the id token that the provider issued and its expiry in milliseconds.
 */
public class AuthenticationToken {
  private final String userName;
  private final String idToken;
  private final long jwtExpires;

  public AuthenticationToken(String userName, String idToken, long jwtExpires) {
    this.userName = userName;
    this.idToken = idToken;
    this.jwtExpires = jwtExpires;
  }

  public String getUserName() {
    return userName;
  }

  public String getIdToken() {
    return idToken;
  }

  public long getJWTExpires() {
    return jwtExpires;
  }

  public boolean isJWTBasedToken() {
    return idToken != null;
  }
}
