/*
 * Builds Apache HttpClient instances for the processors this factory hands out, configuring each
 * client from an HTTPConnectionParameter. createProcessor passes a callback, so every client an
 * ApacheHTTPProcessor needs comes from createHttpClient. That method picks a connection manager
 * and layers per-client settings over a lazily built default parameter set. It then adds
 * content-encoding interceptors, proxy routing, timeouts and redirect handling. Parameter sets
 * carrying the same SSL objects as the factory defaults share one lazily created pooled manager,
 * which shutdown closes; other sets get a manager of their own. Pool limits are read only when a
 * manager is created, so the setters affect only managers created afterwards.
 */
package org.n52.security.support.net.client.apache;

import java.net.ProxySelector;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.DefaultedHttpParams;
import org.apache.http.params.HttpParams;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.adapter.HTTPProcessor;

public class ApacheHTTPClientFactory extends AbstractHTTPClientFactory {

    /**
     * When true and the request names no proxy, routes are planned with the JVM-wide default
     * ProxySelector.
     */
    private boolean m_useJDKProxySettings             = true;

    /**
     * Created on first need inside the synchronized getConnectionManager and then reused for every
     * parameter set that canUseSharedConnectionManager accepts.
     */
    private ClientConnectionManager m_sharedConnectionManager;

    /**
     * Shared base settings that every client falls back to; left null until
     * getDefaultHttpClientParams first builds it.
     */
    private HttpParams m_defaultHttpClientParams;

    /**
     * Applied by createConnectionManager to each new manager as the cap on connections across all
     * routes.
     */
    private int m_maxTotalConnections         = 20;

    /**
     * Applied by createConnectionManager to each new manager as the cap on connections to a single
     * route.
     */
    private int m_maxConnectionsPerRoute     = 5;

    /**
     * Only the shared manager is closed here; managers built for other SSL settings are held only
     * by the clients they were given to.
     */
    public void shutdown() {
        if (m_sharedConnectionManager != null) {
            m_sharedConnectionManager.shutdown();
        }
    }

    @Override
    public HTTPProcessor createProcessor(ExecutorService executorService) {
        // The anonymous callback lets the processor obtain clients without knowing this factory;
        // each call builds a new client from the parameters it is given.
        return new ApacheHTTPProcessor(executorService, new ApacheHTTPProcessor.HttpClientFactory() {
            @Override
            public HttpClient createHttpClient(HTTPConnectionParameter params) {
                return ApacheHTTPClientFactory.this.createHttpClient(params);
            }
        });
    }

    private HttpClient createHttpClient(HTTPConnectionParameter params) {
        ClientConnectionManager connectionManager = getConnectionManager(params);
        HttpParams httpParams = getDefaultHttpClientParams();
        // Each client gets its own BasicHttpParams layer over the shared defaults, so the timeout,
        // redirect and proxy values set below stay per client and leave the shared set unchanged.
        DefaultHttpClient client = new DefaultHttpClient(connectionManager, new DefaultedHttpParams(new BasicHttpParams(), httpParams));

        if (params.isUseContentEncoding()) {
            configureContentEncodingInterceptors(client);
        }

        // An explicit proxy string takes precedence: the ProxySelector route planner is installed
        // only when the proxy string is empty, and a non-empty string sets DEFAULT_PROXY instead.
        if (isUseJDKProxySettings() && params.getProxy().isEmpty()) {
            configureJDKProxySettings(client);
        }

        if ( !params.getProxy().isEmpty() ) {
            configureSingleProxy(client, params.getProxy());
        }

        configureConnectionParams(client, params);

        return client;
    }

    private void configureConnectionParams(DefaultHttpClient client, HTTPConnectionParameter params) {
        HttpParams clientParams = client.getParams();
        // Seconds are turned into milliseconds and negative results are clamped to 0, which
        // HttpClient reads as no timeout; for example 30 gives 30000 and -5 gives 0.
        clientParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Math.max(0, params.getConnectTimeoutInSec() * 1000));
        clientParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, Math.max(0, params.getReadTimeoutInSec() * 1000));
        clientParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, params.isFollowRedirects());
    }

    private void configureContentEncodingInterceptors(DefaultHttpClient client) {
        client.addRequestInterceptor(new RequestAcceptEncoding());
        client.addResponseInterceptor(new ResponseContentEncoding());
    }

    private void configureJDKProxySettings(DefaultHttpClient client) {
        ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(client
                .getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault());
        client.setRoutePlanner(routePlanner);
    }

    private void configureSingleProxy(DefaultHttpClient client,
            String proxy) {
        // Splits host and port on ':', so "proxy:8080" yields host proxy with port 8080 and
        // "proxy" alone keeps the scheme's default port; a non-numeric port throws
        // NumberFormatException, and parts after the second are ignored.
        String[] parts = proxy.split(":");
        HttpHost host = parts.length > 1 ? new HttpHost(parts[0],
                Integer.parseInt(parts[1])) : new HttpHost(parts[0]);
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
    }

    public boolean isUseJDKProxySettings() { return m_useJDKProxySettings; }

    public void setUseJDKProxySettings(boolean useJDKProxySettings) {
        m_useJDKProxySettings = useJDKProxySettings;
    }

    /**
     * Synchronized so that concurrent first requests create only one shared manager.
     */
    private synchronized ClientConnectionManager getConnectionManager(HTTPConnectionParameter params) {
        if ( canUseSharedConnectionManager(params)) {
            if (m_sharedConnectionManager == null) {
                m_sharedConnectionManager = createConnectionManager(params);
            }
            return m_sharedConnectionManager;
        }
        return createConnectionManager(params);
    }

    /**
     * Compares by reference, not equals: the sets match if they are the same object, or if they
     * hold the very same SSLContext and HostnameVerifier instances (two nulls count as equal).
     */
    private boolean canUseSharedConnectionManager(HTTPConnectionParameter params) {
        HTTPConnectionParameter defaultParams = getConnectionParameter();
        if (defaultParams == params) {
            return true;
        }
        if (defaultParams.getSSLContext() != params.getSSLContext()) {
            return false;
        }
        if (defaultParams.getSSLHostnameVerifier() != params.getSSLHostnameVerifier()) {
            return false;
        }
        return true;
    }

    private ClientConnectionManager createConnectionManager(HTTPConnectionParameter params) {
        ThreadSafeClientConnManager conManager;
        // Starts from the default http and https schemes; the https entry is replaced only when
        // the parameters carry an SSL context or a hostname verifier.
        SchemeRegistry schemeregistry = SchemeRegistryFactory.createDefault();
        {
            SSLSocketFactory fac;
            HostnameVerifier sslHostnameVerifier = params.getSSLHostnameVerifier();
            SSLContext sslContext = params.getSSLContext();
            if ((sslContext != null) || (sslHostnameVerifier != null)) {
                // A verifier without a context still needs one, so a TLS context is created with
                // the JVM default key and trust managers; failures become IllegalStateException.
                if (sslContext == null) {
                    try {
                        sslContext = SSLContext.getInstance("TLS");
                        // default key and trust managers
                        sslContext.init(null, null, null);
                    } catch (NoSuchAlgorithmException e) {
                        throw new IllegalStateException("can't create SSLContext for algorithm 'TLS'",e);
                    } catch (KeyManagementException e) {
                        throw new IllegalStateException("can't initialize SSLContext for algorithm 'TLS'",e);
                    }
                }
                if (sslHostnameVerifier != null) {
                    // The plain HostnameVerifier is wrapped so that HttpClient's
                    // X509HostnameVerifier interface can call it.
                    fac = new SSLSocketFactory(sslContext, toX509HostnameVerifier(sslHostnameVerifier));
                } else {
                    fac = new SSLSocketFactory(sslContext);
                }
                schemeregistry.register(new Scheme("https", 443, fac));
            }
        }
        conManager = new ThreadSafeClientConnManager(schemeregistry);
        conManager.setMaxTotal(m_maxTotalConnections);
        conManager.setDefaultMaxPerRoute(m_maxConnectionsPerRoute);
        return conManager;
    }
    private X509HostnameVerifier toX509HostnameVerifier(HostnameVerifier sslHostnameVerifier) {
        return new X509HostnameVerifierAdapter(sslHostnameVerifier);
    }

    public int getMaxTotalConnections() {
        return m_maxTotalConnections;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        m_maxTotalConnections = maxTotalConnections;
    }

    public int getMaxConnectionsPerRoute() {
        return m_maxConnectionsPerRoute;
    }

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        m_maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

    /**
     * Built on first call from HttpClient's standard defaults; a set stored through
     * setDefaultHttpClientParams is used instead, and storing null makes the next call rebuild the
     * defaults.
     */
    public HttpParams getDefaultHttpClientParams() {
        if (m_defaultHttpClientParams == null) {
            BasicHttpParams params = new BasicHttpParams();
            DefaultHttpClient.setDefaultHttpParams(params);
            m_defaultHttpClientParams = params;
        }
        return m_defaultHttpClientParams;
    }

    /**
     * Clients created after this call fall back to the new set; clients already built keep the set
     * they were given.
     */
    public void setDefaultHttpClientParams(HttpParams httpParams) {
        m_defaultHttpClientParams = httpParams;
    }




}
