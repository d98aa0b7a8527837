package org.apache.hadoop.security.authentication.client;

/**
 * Configures the connections that an Authenticator opens.
 */
public interface ConnectionConfigurator {
}
