/*
 * Starts a mock OpenID Connect provider and logs in each name given in args through
 * JWTRedirectAuthenticationHandler, printing the user name and expiry it returns. For each user,
 * signIn queues a token callback before postauthenticate runs, so the next token response is
 * issued for that user. The request is a dynamic proxy: getRequestURL returns a fixed callback
 * URL, and every other method returns the string "code", which covers getParameter("code").
 */
package org.apache.hadoop.security.authentication.examples;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.apache.hadoop.security.authentication.server.AuthenticationToken;
import org.apache.hadoop.security.authentication.server.JWTRedirectAuthenticationHandler;

/**
 * Example: logs each user in args in at mock-oauth2-server, doing the web server's part.
 */
public class ProviderLogin {
  public static void main(String[] args) throws Exception {
    MockOAuth2Server provider = new MockOAuth2Server();
    provider.start();
    JWTRedirectAuthenticationHandler handler = handler(provider);
    // The redirect back from the provider.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
        HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, methodArgs) -> method.getName().equals("getRequestURL")
            ? new StringBuffer("http://localhost/callback") : "code");
    for (String user : args) {
      signIn(provider, user);
      // Passing null as the response is harmless, because postauthenticate never uses it.
      AuthenticationToken token = handler.postauthenticate(request, null);
      System.out.println(token.getUserName() + " until " + new Date(token.getJWTExpires()));
    }
    provider.shutdown();
  }

  /** A handler configured for the provider. */
  public static JWTRedirectAuthenticationHandler handler(MockOAuth2Server provider) {
    Properties props = new Properties();
    // This is the issuer URL for the "default" issuer id that signIn uses, so the id token's
    // issuer check matches it.
    props.setProperty("authentication.provider.url", provider.issuerUrl("default").toString());
    props.setProperty("jwt.token.endpoint.url", provider.tokenEndpointUrl("default").toString());
    // Must equal the audience listed in signIn, or validateIdToken rejects the id token.
    props.setProperty("jwt.client.id", "client");
    props.setProperty("jwt.client.secret", "secret");
    JWTRedirectAuthenticationHandler handler = new JWTRedirectAuthenticationHandler();
    handler.init(props);
    return handler;
  }

  /** Has the provider sign user in at its next code exchange. */
  public static void signIn(MockOAuth2Server provider, String user) {
    // The preferred_username claim is what postauthenticate reads as the user name.
    provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", user, "JWT",
        List.of("client"), Map.of("preferred_username", user), 3600));
  }
}
