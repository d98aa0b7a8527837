/*
 * Tests how a redirect JWT authentication handler turns an authorization code into an
 * AuthenticationToken. One test runs against a live mock OAuth2 provider. The others use a stub
 * subclass that returns a fixed token-endpoint body and fixed validation results, driven through
 * authenticateCode, which sets the issuer and client properties before calling postauthenticate.
 * The stub tests check that the ID token is kept and sets the expiry, and that a missing or
 * unparseable ID token is rejected. A direct test checks issuer, audience and expiry rules in
 * JWTUtils.validateIdToken.
 */
package org.apache.hadoop.security.authentication.server;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.examples.ProviderLogin;
import org.apache.hadoop.security.authentication.util.JWTUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestJWTRedirectAuthenticationHandlerIdToken {

  @Test
  public void testLoginAgainstProvider() throws Exception {
    MockOAuth2Server provider = new MockOAuth2Server();
    // The provider must be running before the handler is built from it, and the finally block
    // shuts it down even when an assertion fails.
    provider.start();
    try {
      JWTRedirectAuthenticationHandler handler = ProviderLogin.handler(provider);
      ProviderLogin.signIn(provider, "alice");

      HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
      Mockito.when(request.getParameter("code")).thenReturn("code");
      // Only this test stubs the request URL; the stub handler's getJWTTokenFromCode ignores the
      // request, so authenticateCode leaves it unset.
      Mockito.when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost/"));
      AuthenticationToken authToken =
          handler.postauthenticate(request, Mockito.mock(HttpServletResponse.class));

      Assert.assertEquals("alice", authToken.getUserName());
      Assert.assertTrue(authToken.getJWTExpires() > System.currentTimeMillis());
    } finally {
      provider.shutdown();
    }
  }

  @Test
  public void testAuthorizationCodeCapturesIdToken() throws Exception {
    String accessToken = encodedJwt("{\"iss\":\"https://issuer\",\"exp\":4102444800,"
        + "\"preferred_username\":\"alice\"}");
    String idToken = encodedJwt("{\"iss\":\"https://issuer\",\"exp\":4102444700,"
        + "\"aud\":\"client\"}");
    StubRedirectHandler handler = new StubRedirectHandler(
        "{\"access_token\":\"" + accessToken + "\",\"id_token\":\"" + idToken + "\"}", true);

    AuthenticationToken authToken = authenticateCode(handler);

    Assert.assertEquals("alice", authToken.getUserName());
    Assert.assertEquals(idToken, authToken.getIdToken());
    Assert.assertTrue(authToken.isJWTBasedToken());
    // The ID token's exp of 4102444700 seconds times 1000 gives this value; the access token's
    // 4102444800 would give 4102444800000, so this tells which token set the expiry.
    Assert.assertEquals(4102444700000L, authToken.getJWTExpires());
  }

  @Test(expected = AuthenticationException.class)
  public void testAuthorizationCodeRejectsMissingIdToken() throws Exception {
    String accessToken = encodedJwt("{\"exp\":4102444800}");
    // Both validators return true, so the failure can only come from the response having no
    // id_token field.
    StubRedirectHandler handler = new StubRedirectHandler(
        "{\"access_token\":\"" + accessToken + "\"}", true);

    authenticateCode(handler);
  }

  @Test(expected = AuthenticationException.class)
  public void testAuthorizationCodeRejectsMalformedIdToken() throws Exception {
    String accessToken = encodedJwt("{\"exp\":4102444800}");
    // "malformed" has no dot-separated header and payload, so it cannot be decoded as a JWT.
    StubRedirectHandler handler = new StubRedirectHandler(
        "{\"access_token\":\"" + accessToken + "\",\"id_token\":\"malformed\"}", true);

    authenticateCode(handler);
  }

  @Test
  public void testIdTokenMetadataValidation() {
    // Each call breaks one rule: a wrong issuer, a wrong audience, no exp claim, and an exp one
    // second after the epoch, which is long past.
    long exp = 4102444800L;
    Assert.assertFalse(JWTUtils.validateIdToken(JWT.decode(
        encodedJwt("{\"iss\":\"wrong\",\"aud\":\"client\",\"exp\":" + exp + "}")),
        "https://issuer", "client"));
    Assert.assertFalse(JWTUtils.validateIdToken(JWT.decode(
        encodedJwt("{\"iss\":\"https://issuer\",\"aud\":\"wrong\",\"exp\":" + exp + "}")),
        "https://issuer", "client"));
    Assert.assertFalse(JWTUtils.validateIdToken(JWT.decode(
        encodedJwt("{\"iss\":\"https://issuer\",\"aud\":\"client\"}")),
        "https://issuer", "client"));
    Assert.assertFalse(JWTUtils.validateIdToken(JWT.decode(
        encodedJwt("{\"iss\":\"https://issuer\",\"aud\":\"client\",\"exp\":1}")),
        "https://issuer", "client"));
  }

  private AuthenticationToken authenticateCode(StubRedirectHandler handler) throws Exception {
    Properties props = new Properties();
    props.setProperty("authentication.provider.url", "https://issuer");
    props.setProperty("jwt.client.id", "client");
    // init must run before postauthenticate so the handler has the issuer and client ID to check
    // the ID token against.
    handler.init(props);

    HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
    Mockito.when(request.getParameter("code")).thenReturn("code");
    return handler.postauthenticate(request, Mockito.mock(HttpServletResponse.class));
  }

  private static String encodedJwt(String payload) {
    // JWT.decode only parses and does not verify, so an alg of none and a literal signature
    // segment are enough for these tests.
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
  }

  /**
   * Replaces the token-endpoint call and both signature validators, so tests control the response
   * body and validation outcome without any network access.
   */
  private static final class StubRedirectHandler extends JWTRedirectAuthenticationHandler {
    private final String responseBody;
    private final boolean valid;

    private StubRedirectHandler(String responseBody, boolean valid) {
      this.responseBody = responseBody;
      this.valid = valid;
    }

    @Override
    public String getJWTTokenFromCode(String code, HttpServletRequest httpRequest) {
      return responseBody;
    }

    @Override
    protected boolean validateAccessToken(DecodedJWT jwt) {
      return valid;
    }

    @Override
    protected boolean validateIdToken(DecodedJWT jwt) {
      return valid;
    }
  }
}
