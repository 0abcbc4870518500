package org.n52.security.support.net.client.apache;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Adapts a plain HostnameVerifier to the HttpClient interface. Only the SSLSession overload
 * delegates; the other overloads throw UnsupportedOperationException.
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
        throw new UnsupportedOperationException("verify(host,sslSocket)");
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
