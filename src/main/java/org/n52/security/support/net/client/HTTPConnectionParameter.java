/*
 * Holds the connection settings of one client as plain mutable fields, each with a default: no
 * chunked request bodies, redirects followed, no content encoding, 30-second connect and read
 * timeouts, no proxy, and no SSL context or hostname verifier. Cloneable, so a copy can be changed
 * without touching the original; the copy shares the same SSL context and verifier objects.
 */
package org.n52.security.support.net.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Connection settings of a client. The proxy is "host:port", or "" for none; it is never null.
 */
public class HTTPConnectionParameter implements Cloneable {

    /**
     * Off by default; the tests expect "Transfer-Encoding: chunked" on a request body only after
     * allowChunking(true).
     */
    private boolean m_allowChunkedRequestContent = false;

    private boolean m_followRedirects = true;

    private boolean m_useContentEncoding = false;

    /**
     * In seconds; the test sets 1 to make a 2-second response count as failed.
     */
    private int m_connectTimeoutInSec = 30;

    private int m_readTimeoutInSec = 30;

    /**
     * setProxy does not check its argument, so callers must keep the never-null rule themselves.
     */
    private String m_proxy = "";

    /**
     * Null until set, like the hostname verifier below.
     */
    private SSLContext m_sslContext;

    private HostnameVerifier m_sslHostnameVerifier;

    public boolean isAllowChunkedRequestContent() {
        return m_allowChunkedRequestContent;
    }

    public void setAllowChunkedRequestContent(boolean allowChunkedRequestContent) {
        m_allowChunkedRequestContent = allowChunkedRequestContent;
    }

    public boolean isFollowRedirects() {
        return m_followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        m_followRedirects = followRedirects;
    }

    public boolean isUseContentEncoding() {
        return m_useContentEncoding;
    }

    public void setUseContentEncoding(boolean useContentEncoding) {
        m_useContentEncoding = useContentEncoding;
    }

    public int getConnectTimeoutInSec() {
        return m_connectTimeoutInSec;
    }

    public void setConnectTimeoutInSec(int connectTimeoutInSec) {
        m_connectTimeoutInSec = connectTimeoutInSec;
    }

    public int getReadTimeoutInSec() {
        return m_readTimeoutInSec;
    }

    public void setReadTimeoutInSec(int readTimeoutInSec) {
        m_readTimeoutInSec = readTimeoutInSec;
    }

    public String getProxy() {
        return m_proxy;
    }

    public void setProxy(String proxy) {
        m_proxy = proxy;
    }

    public SSLContext getSSLContext() {
        return m_sslContext;
    }

    public void setSSLContext(SSLContext sslContext) {
        m_sslContext = sslContext;
    }

    public HostnameVerifier getSSLHostnameVerifier() {
        return m_sslHostnameVerifier;
    }

    public void setSSLHostnameVerifier(HostnameVerifier sslHostnameVerifier) {
        m_sslHostnameVerifier = sslHostnameVerifier;
    }

    /**
     * A shallow copy of the same class, so subclasses may cast the result.
     */
    @Override
    public HTTPConnectionParameter clone() {
        // Object.clone throws CloneNotSupportedException only for classes without Cloneable, so
        // this branch is not expected to run.
        try {
            return (HTTPConnectionParameter)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
