package org.n52.security.support.net.client.apache;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Adapts a plain HostnameVerifier to the HttpClient interface. The SSLSession and SSLSocket
 * overloads delegate, the latter with the socket's session, throwing an SSLException when the
 * verifier refuses; the other overloads throw UnsupportedOperationException.
 */
public class X509HostnameVerifierAdapter implements X509HostnameVerifier {

    private HostnameVerifier m_delegate;

    /**
     * A null verifier is rejected here, so verify never has to check for one.
     */
    public X509HostnameVerifierAdapter(HostnameVerifier sslHostnameVerifier) {
        if (sslHostnameVerifier == null) {
            throw new IllegalArgumentException("<sslHostnameVerifier> must not null!");
        }
        m_delegate = sslHostnameVerifier;
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        return m_delegate.verify(host, sslSession);
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
        if (!verify(host, ssl.getSession())) {
            throw new SSLException("hostname <" + host + "> not verified");
        }
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
        throw new UnsupportedOperationException("verify(host,X509Certificate)");
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        throw new UnsupportedOperationException("verify(host,cns, subjectAlts)");
    }

}
