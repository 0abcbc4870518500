/*
 * Client bound to one endpoint that turns each HTTP verb into a new HTTPRequestAdapter. Each
 * request carries the endpoint URL or a sub-URL, the connection parameters, the content resolver
 * and the processor held by this client. Every verb method funnels into method(HTTPMethod,
 * String...), which casts the result, unchecked, to whatever request type the caller expects. The
 * client itself keeps no per-request state; each call builds a new request object from the same
 * four parts.
 */
package org.n52.security.support.net.client.adapter;

import org.n52.security.common.util.URLUtils;
import org.n52.security.support.net.client.HTTPClient;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentRequest;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.HTTPRequest;

public class HTTPClientAdapter implements HTTPClient {


    private final String m_endpoint;

    private final HTTPProcessor m_processor;

    private final HTTPConnectionParameter m_connectionParameter;

    private final ContentTransformerResolver m_contentTransformerResolver;

    public HTTPClientAdapter(String endpoint, HTTPConnectionParameter connectionParameter, ContentTransformerResolver contentTransformerResolver, HTTPProcessor processor) {
        this.m_endpoint = endpoint;
        this.m_connectionParameter = connectionParameter;
        this.m_processor = processor;
        this.m_contentTransformerResolver = contentTransformerResolver;
    }

    @Override
    public String getEndpoint() {
        return m_endpoint;
    }

    @Override
    public HTTPRequest head() {
        return method(HTTPMethod.HEAD);
    }

    @Override
    public HTTPRequest head(String... subpath) {
        return method(HTTPMethod.HEAD,subpath);
    }

    @Override
    public HTTPRequest get() {
        return method(HTTPMethod.GET);
    }

    @Override
    public HTTPRequest get(String... subpath) {
        return method(HTTPMethod.GET, subpath);
    }

    @Override
    public HTTPRequest options() {
        return method(HTTPMethod.OPTIONS);
    }

    @Override
    public HTTPRequest options(String... subpath) {
        return method(HTTPMethod.OPTIONS, subpath);
    }

    @Override
    public HTTPRequest delete() {
        return method(HTTPMethod.DELETE);
    }

    @Override
    public HTTPRequest delete(String... subpath) {
        return method(HTTPMethod.DELETE, subpath);
    }

    @Override
    public HTTPContentRequest post() {
        // Only works because HTTPRequestAdapter is an HTTPContentRequest. Otherwise it throws
        // ClassCastException here, not in method().
        return method(HTTPMethod.POST);
    }

    @Override
    public HTTPContentRequest post(String... subpath) {
        return method(HTTPMethod.POST, subpath);
    }

    @Override
    public HTTPContentRequest put() {
        return method(HTTPMethod.PUT);
    }

    @Override
    public HTTPContentRequest put(String... subpath) {
        return method(HTTPMethod.PUT, subpath);
    }

    @Override
    public <T extends HTTPRequest> T method(HTTPMethod method) {
        // Passes one empty segment rather than none, so subpath has length 1 and the URL is built
        // by URLUtils.buildSubUrl instead of returning m_endpoint unchanged.
        return method(method, "");
    }

    @Override
    public <T extends HTTPRequest> T method(HTTPMethod method, String... subpath) {
        // The cast is unchecked, so a mismatch between the expected type and HTTPRequestAdapter
        // surfaces as a ClassCastException in the caller.
        return (T)new HTTPRequestAdapter(method, buildEndpointUrl(subpath), m_connectionParameter, m_contentTransformerResolver, m_processor);
    }

    private String buildEndpointUrl(String... subpath)
    {
        // Only a null or empty array keeps the endpoint as given; any segments, even empty ones,
        // go through buildSubUrl.
        if(subpath == null || subpath.length == 0)
        {
            return m_endpoint;
        }

        return appendSubpath(subpath);

    }

    private String appendSubpath(String... subpath) {
        return URLUtils.buildSubUrl(m_endpoint, subpath);
    }
}
