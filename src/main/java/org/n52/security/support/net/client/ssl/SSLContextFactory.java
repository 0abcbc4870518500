/*
 * Builds TLS SSLContext instances from an optional key manager and trust manager, including one
 * that uses a single shared trust manager accepting any server.
 */
package org.n52.security.support.net.client.ssl;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class SSLContextFactory
{
    /**
     * One stateless instance is shared by every context this class creates.
     */
    private static final TrustManager TRUST_ANY = new TrustAnyServerTrustManager();

    public TrustManager createTrustAnyServerTrustManager()
    {
        return TRUST_ANY;
    }

    public SSLContext createTrustAnyServerSSLContext()
    {
        return createSSLContext(null, createTrustAnyServerTrustManager());
    }

    public SSLContext createSSLContext(KeyManager keyManager, TrustManager trustManager)
    {
        // With neither manager given, null is returned, so callers such as the JDK processor keep
        // the JDK default socket factory.
        if (keyManager == null && trustManager == null)
        {
            return null;
        }
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null trust manager array makes init fall back to the JDK default trust managers,
            // while an empty key manager array supplies no client key.
            sslContext.init(keyManager == null ? new KeyManager[]{} : new KeyManager[]{keyManager},
                                  trustManager == null ? null : new TrustManager[]{trustManager},
                                  null);
            return sslContext;
        }
        catch (Exception e)
        {
            // Any failure, such as TLS being unavailable or init rejecting the managers, is
            // wrapped as an unchecked exception.
            throw new IllegalStateException("could not create SSLContext: " + e, e);
        }
    }


}
