package org.apache.hadoop.security.authentication.util;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.List;

/**
 * Checks on JSON Web Tokens.
 */
public final class JWTUtils {
  /**
   * True only when the id token was issued by issuer, for clientId, and has not expired.
   */
  public static boolean validateIdToken(DecodedJWT jwt, String issuer, String clientId) {
    List<String> audience = jwt.getAudience();
    Date expires = jwt.getExpiresAt();
    return issuer.equals(jwt.getIssuer()) && audience != null && audience.contains(clientId)
        && expires != null && expires.after(new Date());
  }
}
