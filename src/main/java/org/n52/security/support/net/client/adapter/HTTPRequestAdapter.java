/*
 * Builds one request. header and parameter calls add to two KvPCollections, so names compare
 * case-insensitively; content turns a body object into a writer and sets Content-Type; prepare
 * picks a reader from the Accept header and passes everything on to HTTPPreparedRequestAdapter
 * together with the processor. Call content before prepare, since prepare passes the writer it
 * holds at that moment.
 */
package org.n52.security.support.net.client.adapter;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentRequest;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.HTTPPreparedRequest;

/**
 * Collects header, query parameters and content of one request. The writer and reader come from
 * the ContentTransformerResolver.
 */
public class HTTPRequestAdapter implements HTTPContentRequest {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private final HTTPMethod m_method;

    private final String m_endpoint;

    private final HTTPConnectionParameter m_connectionParameter;

    private final ContentTransformerResolver m_contentTransformerResolver;

    private final HTTPProcessor m_processor;

    private final KvPCollection m_header = new KvPCollection();

    private final KvPCollection m_parameter = new KvPCollection();

    /**
     * Stays null unless content is called, as for HEAD, GET, OPTIONS and DELETE requests.
     */
    private HTTPContentWriter m_contentWriter;

    public HTTPRequestAdapter(HTTPMethod method, String endpoint, HTTPConnectionParameter connectionParameter, ContentTransformerResolver contentTransformerResolver, HTTPProcessor processor) {
        m_method = method;
        m_endpoint = endpoint;
        m_connectionParameter = connectionParameter;
        m_contentTransformerResolver = contentTransformerResolver;
        m_processor = processor;
    }

    @Override
    public HTTPContentRequest header(String name, String value) {
        // Adding a name again keeps both values under it.
        m_header.add(name, value);
        return this;
    }

    @Override
    public HTTPContentRequest parameter(String name, String value) {
        m_parameter.add(name, value);
        return this;
    }

    @Override
    public HTTPContentRequest content(Object content) {
        return content(content, null);
    }

    /**
     * The Content-Type header always carries a charset, UTF-8 unless the given type names one,
     * since the processors read the charset from it.
     */
    @Override
    public HTTPContentRequest content(Object content, String contentType) {
        // The cast lets the resolver's generic type parameter be Object for any content class.
        @SuppressWarnings("unchecked")
        Class<Object> clazz = (Class<Object>)content.getClass();
        // With no type given, the resolver's default for the class is used;
        // ContentProviderRegistry gives ContentType.TEXT_PLAIN for String and throws
        // IllegalArgumentException for a class it has no provider for.
        if (contentType == null)
        {
            contentType = m_contentTransformerResolver.guessDefaultContentType(clazz, clazz);
        }
        ContentType type = new ContentType(contentType);
        // Example: content("post ä") has type text/plain with no charset, so UTF-8 is added and
        // the header becomes "text/plain;charset=UTF-8", as the test expects.
        if (type.getCharset().isEmpty())
        {
            type = type.setCharset(DEFAULT_CHARSET);
        }
        // The writer is resolved with the final type, charset included.
        m_contentWriter = m_contentTransformerResolver.resolveWriter(content, clazz, clazz, type);
        // set replaces any Content-Type given earlier through header.
        m_header.set(HTTPHeader.CONTENT_TYPE.getName(), type.getContentType());
        return this;
    }

    @Override
    public <T> HTTPPreparedRequest<T> prepare(Class<T> responseType) {
        // With no Accept header, getValue returns "" rather than null.
        ContentType accept = new ContentType(m_header.getValue(HTTPHeader.ACCEPT.getName()));
        // A response type with no reader throws IllegalArgumentException here, before anything is
        // sent.
        HTTPContentReader<T> contentReader = m_contentTransformerResolver.resolveReader(responseType, responseType, accept);
        return new HTTPPreparedRequestAdapter<T>(m_method, m_endpoint, m_header, m_parameter, m_contentWriter, contentReader, m_connectionParameter, m_processor);
    }
}
