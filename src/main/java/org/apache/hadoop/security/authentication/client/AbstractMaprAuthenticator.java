/*
 * Abstract Authenticator base that leaves both authenticate and setConnectionConfigurator to
 * subclasses and holds two shared string constants.
 */
package org.apache.hadoop.security.authentication.client;

import java.io.IOException;
import java.net.URL;

public abstract class AbstractMaprAuthenticator implements Authenticator {
  /**
   * Public static constants, readable without an instance by subclasses and callers.
   */
  public static final String WWW_ERR_AUTHENTICATE = "WWW-MAPR-Err-Authenticate";
  public static final String NEGOTIATE = "MAPR-Negotiate";

  public AbstractMaprAuthenticator() {
  }
  @Override
  public abstract void authenticate(URL url, AuthenticatedURL.Token token)
    throws IOException, AuthenticationException;
  @Override
  public abstract void setConnectionConfigurator(ConnectionConfigurator configurator);
}
