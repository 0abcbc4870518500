/*
 * A request bound to one response type and ready to send; its settings can be changed for this
 * request alone, for example followRedirects(false), then start blocks until the response is read
 * and startAsync returns a Future for it.
 */
package org.n52.security.support.net.client;

import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public interface HTTPPreparedRequest<T> {

    HTTPResponse<T> start();

    Future<HTTPResponse<T>> startAsync();

    HTTPPreparedRequest<T> connectTimeoutInSec(int connectTimeoutInSec);

    HTTPPreparedRequest<T> readTimeoutInSec(int readTimeoutInSec);

    HTTPPreparedRequest<T> followRedirects(boolean followRedirects);

    HTTPPreparedRequest<T> useContentEncoding(boolean useContentEncoding);

    HTTPPreparedRequest<T> allowChunking(boolean allowChunking);

    HTTPPreparedRequest<T> sslContext(SSLContext sslContext);

    HTTPPreparedRequest<T> sslHostnameVerifier(HostnameVerifier sslHostnameVerifier);
}
