/*
 * Turns the authorization code from a provider's redirect into an AuthenticationToken. init must
 * run before postauthenticate, because the code exchange and the id-token check both read its
 * Properties. postauthenticate sends the code to the configured token endpoint through
 * getJWTTokenFromCode and parses the JSON reply. It then decodes access_token and id_token and
 * checks both. The result takes its user name from the access token and its expiry from the id
 * token.
 */
package org.apache.hadoop.security.authentication.server;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.util.JWTUtils;

/**
 * Completes an OpenID Connect login by exchanging the provider's code for an access token and an
 * id token. They come straight from the token endpoint, so no signature is checked.
 */
public class JWTRedirectAuthenticationHandler {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Set by init; it holds the token endpoint, client id and secret, and the provider URL that id
   * tokens must name as issuer.
   */
  private Properties config;

  public void init(Properties config) {
    this.config = config;
  }

  public AuthenticationToken postauthenticate(HttpServletRequest request,
      HttpServletResponse response) throws IOException, AuthenticationException {
    JsonNode body = MAPPER.readTree(getJWTTokenFromCode(request.getParameter("code"), request));
    DecodedJWT accessToken;
    DecodedJWT idToken;
    try {
      // If either field does not decode as a JWT, the failure is rethrown as
      // AuthenticationException.
      accessToken = JWT.decode(body.path("access_token").asText());
      idToken = JWT.decode(body.path("id_token").asText());
    } catch (JWTDecodeException e) {
      throw new AuthenticationException(e);
    }
    if (!validateAccessToken(accessToken)) {
      throw new AuthenticationException("Invalid access token");
    }
    if (!validateIdToken(idToken)) {
      throw new AuthenticationException("Invalid id token");
    }
    // getExpiresAt cannot be null here, because validateIdToken has already required an expiry.
    return new AuthenticationToken(accessToken.getClaim("preferred_username").asString(),
        idToken.getToken(), idToken.getExpiresAt().getTime());
  }

  public String getJWTTokenFromCode(String code, HttpServletRequest httpRequest)
      throws IOException {
    // The form is sent as application/x-www-form-urlencoded, so each value is URL-encoded;
    // redirect_uri is this request's own URL.
    String form = "grant_type=authorization_code&code=" + encode(code)
        + "&redirect_uri=" + encode(httpRequest.getRequestURL().toString())
        + "&client_id=" + encode(config.getProperty("jwt.client.id"))
        + "&client_secret=" + encode(config.getProperty("jwt.client.secret"));
    HttpURLConnection conn =
        (HttpURLConnection) new URL(config.getProperty("jwt.token.endpoint.url")).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // HttpURLConnection throws IOException on an HTTP error status, so a code the endpoint rejects
    // ends as IOException rather than AuthenticationException.
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  protected boolean validateAccessToken(DecodedJWT jwt) {
    // An access token passes only if it carries an exp claim later than the current time, with no
    // clock leeway.
    return jwt.getExpiresAt() != null && jwt.getExpiresAt().after(new Date());
  }

  protected boolean validateIdToken(DecodedJWT jwt) {
    return JWTUtils.validateIdToken(jwt, config.getProperty("authentication.provider.url"),
        config.getProperty("jwt.client.id"));
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
