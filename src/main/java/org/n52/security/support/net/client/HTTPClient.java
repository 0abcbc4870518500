package org.n52.security.support.net.client;

/**
 * Client of one endpoint. Every call starts a new request; the optional subpath segments are
 * appended to the endpoint.
 */
public interface HTTPClient {

    String getEndpoint();

    HTTPRequest head();

    HTTPRequest head(String... subpath);

    HTTPRequest get();

    HTTPRequest get(String... subpath);

    HTTPRequest options();

    HTTPRequest options(String... subpath);

    HTTPRequest delete();

    HTTPRequest delete(String... subpath);

    HTTPContentRequest post();

    HTTPContentRequest post(String... subpath);

    HTTPContentRequest put();

    HTTPContentRequest put(String... subpath);

    <T extends HTTPRequest> T method(HTTPMethod method);

    <T extends HTTPRequest> T method(HTTPMethod method, String... subpath);
}
