/*
 * Bundles everything needed to send one request (method, endpoint, headers, query parameters,
 * content writer and reader, connection settings and processor) and passes them unchanged to the
 * processor on start or startAsync. The fluent setters change the connection parameter object
 * given to the constructor and return this, so they can be chained. The processor receives that
 * same object, so settings should be changed before starting; a change made while an async call
 * runs may or may not reach it.
 */
package org.n52.security.support.net.client.adapter;

import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.HTTPPreparedRequest;
import org.n52.security.support.net.client.HTTPResponse;

public class HTTPPreparedRequestAdapter<T> implements HTTPPreparedRequest<T> {

    private final HTTPMethod m_method;

    private final String m_endpoint;

    /**
     * Passed through as given; with AbstractHTTPProcessor, the query parameters are appended to
     * the endpoint URL at processing time.
     */
    private final KvPCollection m_header, m_parameter;

    private final HTTPContentWriter m_contentWriter;

    private final HTTPContentReader<T> m_contentReader;

    private final HTTPProcessor m_processor;

    private final HTTPConnectionParameter m_connectionParameter;

    public HTTPPreparedRequestAdapter(
            HTTPMethod method,
            String endpoint,
            KvPCollection header,
            KvPCollection parameter,
            HTTPContentWriter contentWriter,
            HTTPContentReader<T> contentReader,
            HTTPConnectionParameter connectionParameter,
            HTTPProcessor processor) {
        m_method = method;
        m_endpoint = endpoint;
        m_header = header;
        m_parameter = parameter;
        m_contentWriter = contentWriter;
        m_contentReader = contentReader;
        m_connectionParameter = connectionParameter;
        m_processor = processor;
    }


    @Override
    public HTTPResponse<T> start() {
        // Blocks until the processor returns; with AbstractHTTPProcessor, failures come back as a
        // response carrying the error rather than as an exception.
        return m_processor.process(m_method, m_endpoint, m_header, m_parameter, m_contentWriter, m_contentReader, m_connectionParameter);
    }

    @Override
    public Future<HTTPResponse<T>> startAsync() {
        // Returns at once with a Future while the processor runs the request on its executor.
        return m_processor.processAsync(m_method, m_endpoint, m_header, m_parameter, m_contentWriter, m_contentReader, m_connectionParameter);
    }

    @Override
    public HTTPPreparedRequest<T> connectTimeoutInSec(int connectTimeoutInSec) {
        // Changes the parameter object in place, so any other holder of the same instance sees the
        // new value too.
        m_connectionParameter.setConnectTimeoutInSec(connectTimeoutInSec);

        return this;
    }

    @Override
    public HTTPPreparedRequest<T> readTimeoutInSec(int readTimeoutInSec) {
        m_connectionParameter.setReadTimeoutInSec(readTimeoutInSec);
        return this;
    }

    @Override
    public HTTPPreparedRequest<T> followRedirects(boolean followRedirects) {
        m_connectionParameter.setFollowRedirects(followRedirects);
        return this;
    }

    @Override
    public HTTPPreparedRequest<T> useContentEncoding(boolean useContentEncoding) {
        m_connectionParameter.setUseContentEncoding(useContentEncoding);
        return this;
    }

    @Override
    public HTTPPreparedRequest<T> allowChunking(boolean allowChunking) {
        m_connectionParameter.setAllowChunkedRequestContent(allowChunking);
        return this;
    }

    @Override
    public HTTPPreparedRequest<T> sslContext(SSLContext sslContext) {
        m_connectionParameter.setSSLContext(sslContext);
        return this;
    }

    @Override
    public HTTPPreparedRequest<T> sslHostnameVerifier(HostnameVerifier sslHostnameVerifier) {
        m_connectionParameter.setSSLHostnameVerifier(sslHostnameVerifier);
        return this;
    }
}
