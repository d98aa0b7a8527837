package org.apache.hadoop.security.authentication.client;

import java.io.IOException;
import java.net.URL;

/**
 * Authenticates a connection to a URL, keeping the result in a token.
 */
public interface Authenticator {
  void setConnectionConfigurator(ConnectionConfigurator configurator);

  void authenticate(URL url, AuthenticatedURL.Token token)
    throws IOException, AuthenticationException;
}
