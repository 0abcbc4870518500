package org.n52.security.support.net.client;

/**
 * Creates HTTP clients for an endpoint.
 */
public interface HTTPClientFactory {

    HTTPClient create(String url);

    /**
     * The given parameter is merged with the factory's own; it may be null.
     */
    HTTPClient create(String url, HTTPConnectionParameter parameter);
}
