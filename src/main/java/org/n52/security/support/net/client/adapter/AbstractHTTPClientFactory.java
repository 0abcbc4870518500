/*
 * Builds HTTP clients that share one executor, one set of factory-wide connection settings and one
 * content transformer resolver. Each create call merges the factory settings with optional
 * per-client settings into a new parameter object. It then wraps the endpoint, that object, the
 * resolver and a fresh processor from the subclass's createProcessor into an HTTPClientAdapter.
 * The resolver is built lazily on first use unless one was set beforehand, and the executor is a
 * cached thread pool unless replaced.
 */
package org.n52.security.support.net.client.adapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.n52.security.support.net.client.HTTPClient;
import org.n52.security.support.net.client.HTTPClientFactory;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.content.ContentProviderRegistry;

public abstract class AbstractHTTPClientFactory implements HTTPClientFactory{

    /**
     * Handed to each processor built by create, so replacing it only affects clients created
     * afterwards.
     */
    private ExecutorService m_executorService = Executors.newCachedThreadPool();

    private HTTPConnectionParameter m_connectionParameter = new HTTPConnectionParameter();

    /**
     * Volatile so that the unlocked null check in getContentTransformerResolver sees a resolver
     * fully published by another thread.
     */
    private volatile ContentTransformerResolver m_contentTransformerResolver;

    public ExecutorService getExecutorService() {
        return m_executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.m_executorService = executorService;
    }

    public ContentTransformerResolver getContentTransformerResolver() {
        // Double-checked lazy start: once the resolver is set, the fast path skips locking, and
        // the synchronized method checks again so only one registry is built when threads race.
        if(m_contentTransformerResolver==null)
        {
            createDefaultContentTransformerResolver();
        }
        return m_contentTransformerResolver;
    }

    private synchronized void createDefaultContentTransformerResolver() {
        if(m_contentTransformerResolver==null)
        {
            ContentProviderRegistry registry = new ContentProviderRegistry();
            registry.resolveProviders();
            // Assigned only after resolveProviders returns, so other threads never see a registry
            // whose providers are still being resolved.
            m_contentTransformerResolver = registry;
        }
    }

    public void setContentTransformerResolver(ContentTransformerResolver contentTransformerResolver) {
        this.m_contentTransformerResolver = contentTransformerResolver;
    }

    public HTTPConnectionParameter getConnectionParameter() {
        return m_connectionParameter;
    }

    public void setConnectionParameter(HTTPConnectionParameter connectionParameter) {
        this.m_connectionParameter = connectionParameter;
    }


    @Override
    public HTTPClient create(String url) {
        return create(url, null);
    }

    @Override
    public HTTPClient create(String url, HTTPConnectionParameter parameter) {
            HTTPConnectionParameter connectionParameter = mergeConnectionParameter(getConnectionParameter(), parameter);
            return new HTTPClientAdapter(url, connectionParameter, getContentTransformerResolver(), createProcessor(getExecutorService()));
    }

    public abstract HTTPProcessor createProcessor(ExecutorService executorService);

    protected HTTPConnectionParameter mergeConnectionParameter(HTTPConnectionParameter factorySettings, HTTPConnectionParameter clientSettings) {



        // The result starts from factorySettings.clone(), and client settings are applied on top
        // of that; clientSettings may be null, in which case the clone is returned as is.
        HTTPConnectionParameter effectiveParameter = factorySettings.clone();

        if (clientSettings != null)
        {
            // A client field overrides the factory value only when it differs from the value in a
            // freshly constructed HTTPConnectionParameter. For example, if the factory changed the
            // read timeout and the client's read timeout equals the constructor default, the
            // factory's value is kept. A client therefore cannot move a field back to its default
            // through this merge.
            HTTPConnectionParameter defaults = new HTTPConnectionParameter();

            if(defaults.isAllowChunkedRequestContent() != clientSettings.isAllowChunkedRequestContent())
            {
                effectiveParameter.setAllowChunkedRequestContent(clientSettings.isAllowChunkedRequestContent());
            }
            if(defaults.isFollowRedirects() != clientSettings.isFollowRedirects())
            {
                effectiveParameter.setFollowRedirects(clientSettings.isFollowRedirects());
            }
            if(defaults.isUseContentEncoding() != clientSettings.isUseContentEncoding())
            {
                effectiveParameter.setUseContentEncoding(clientSettings.isUseContentEncoding());
            }


            if(defaults.getConnectTimeoutInSec() != clientSettings.getConnectTimeoutInSec())
            {
                effectiveParameter.setConnectTimeoutInSec(clientSettings.getConnectTimeoutInSec());
            }

            if(defaults.getReadTimeoutInSec() != clientSettings.getReadTimeoutInSec())
            {
                effectiveParameter.setReadTimeoutInSec(clientSettings.getReadTimeoutInSec());
            }

            // Proxy is compared with equals, but the SSL context and hostname verifier below are
            // compared by reference, so any instance other than the default's counts as a client
            // override.
            if(!defaults.getProxy().equals(clientSettings.getProxy()))
            {
                effectiveParameter.setProxy(clientSettings.getProxy());
            }

            if(defaults.getSSLContext() != clientSettings.getSSLContext())
            {
                effectiveParameter.setSSLContext(clientSettings.getSSLContext());
            }

            if(defaults.getSSLHostnameVerifier() != clientSettings.getSSLHostnameVerifier())
            {
                effectiveParameter.setSSLHostnameVerifier(clientSettings.getSSLHostnameVerifier());
            }



        }

        return effectiveParameter;
    }

}
