/*
 * Response that a processor fills in: endpoint, status and header are fixed at construction, while
 * content and error are set afterwards. isError looks at both, so a 404 with no error set and a
 * 200 with an error set both count as errors.
 */
package org.n52.security.support.net.client.adapter;

import java.util.Map;

import org.n52.security.support.net.client.HTTPCode;
import org.n52.security.support.net.client.HTTPResponse;

/**
 * Response filled in by a processor.
 */
public class HTTPResponseAdapter<T> implements HTTPResponse<T> {

    private final String m_endpoint;

    private final HTTPCode m_status;

    private final KvPCollection m_header;

    private T m_content;

    private Throwable m_error;

    public HTTPResponseAdapter(String endpoint, HTTPCode status) {
        // Starts with an empty header collection for the processor to fill.
        this(endpoint, status, new KvPCollection());
    }

    public HTTPResponseAdapter(String endpoint, HTTPCode status, KvPCollection header) {
        m_endpoint = endpoint;
        m_status = status;
        m_header = header;
    }

    @Override
    public String getEndpoint() {
        return m_endpoint;
    }

    @Override
    public HTTPCode getStatus() {
        return m_status;
    }

    @Override
    public Map<String, Iterable<String>> getHeader() {
        // A read-only view over the same collection that getModifiableHeader returns, so later
        // changes show through it.
        return m_header.asMap();
    }

    public KvPCollection getModifiableHeader() {
        return m_header;
    }

    @Override
    public T getContent() {
        return m_content;
    }

    public void setContent(T content) {
        m_content = content;
    }

    @Override
    public boolean isError() {
        return m_error != null || m_status.isError();
    }

    @Override
    public Throwable getError() {
        return m_error;
    }

    public void setError(Throwable error) {
        m_error = error;
    }
}
