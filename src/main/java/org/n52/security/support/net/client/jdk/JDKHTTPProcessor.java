/*
 * Executes an HTTP request with the JDK's HttpURLConnection and wraps the result for the client
 * adapter layer. process drives a fixed sequence on one connection: open it, apply headers and
 * connection settings, optionally stream the request body, read the status and response headers,
 * then hand a possibly decompressed body stream to the content reader. Every setting must go on
 * the connection before the body is written or the response code is read, because either step
 * starts the exchange. A configured proxy is only logged; the JDK connection here uses system-wide
 * proxy properties.
 */
package org.n52.security.support.net.client.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.adapter.AbstractHTTPProcessor;
import org.n52.security.support.net.client.adapter.HTTPResponseAdapter;
import org.n52.security.support.net.client.adapter.KvPCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDKHTTPProcessor extends AbstractHTTPProcessor
{
    private static final Logger LOG = LoggerFactory.getLogger(JDKHTTPProcessor.class);

    public JDKHTTPProcessor(ExecutorService executorService)
    {
        super(executorService);
    }

    /**
     * The order below matters: headers and parameters must be set before sendContent opens the
     * output stream, and prepareResponse must follow the upload because reading the response code
     * completes the request.
     */
    @Override
    protected <T> HTTPResponseAdapter<T> process(HTTPMethod method,
                                                 String endpointWithParameter,
                                                 KvPCollection header,
                                                 HTTPContentWriter contentWriter,
                                                 HTTPContentReader<T> contentReader,
                                                 HTTPConnectionParameter connectionParameter)
            throws Exception
    {
        HttpURLConnection urlcon = openConnection(endpointWithParameter);
        urlcon.setRequestMethod(method.name());

        // prepare request
        applyHeader(urlcon, header);
        applyConnectionParameter(urlcon, connectionParameter);

        // write content
        String contentCharset = getCharsetFromContentTypeHeader(header);
        sendContent(urlcon, contentCharset, header, contentWriter, connectionParameter.isAllowChunkedRequestContent());

        // prepare response
        HTTPResponseAdapter<T> response = prepareResponse(endpointWithParameter, urlcon);

        // read content
        readResponseContent(urlcon, response, contentReader, connectionParameter);
        return response;
    }

    private HttpURLConnection openConnection(String endpoint) throws IOException
    {
        return (HttpURLConnection) new URL(endpoint).openConnection();
    }

    private void applyHeader(HttpURLConnection urlcon, KvPCollection header)
    {
        // An empty collection adds nothing, so the loop is skipped.
        if(header.isEmtpy())
            return;
        for(String name : header.keys()) {
            Iterable<String> values = header.getValues(name);
            // addRequestProperty, unlike setRequestProperty, keeps earlier values, so a header
            // with several values is sent once per value.
            for(String value : values)
                urlcon.addRequestProperty(name, value);
        }
    }

    private void applyConnectionParameter(HttpURLConnection urlcon,
                                          HTTPConnectionParameter connectionParameter)
    {
        // Seconds become milliseconds, and negatives are clamped to 0, which the JDK treats as no
        // timeout; for example 30 gives 30000 and -5 gives 0.
        urlcon.setConnectTimeout(Math.max(0, connectionParameter.getConnectTimeoutInSec() * 1000));
        urlcon.setReadTimeout(Math.max(0, connectionParameter.getReadTimeoutInSec() * 1000));
        urlcon.setInstanceFollowRedirects(connectionParameter.isFollowRedirects());
        urlcon.setUseCaches(false);
        // Advertises only the two codings that checkCompressedContent can decode, apart from
        // identity.
        if(connectionParameter.isUseContentEncoding())
            urlcon.setRequestProperty(HTTPHeader.ACCEPT_ENCODING.getName(), "gzip,deflate");
        // SSL context and hostname verifier apply only to https URLs; a null value for either
        // keeps the JDK default.
        if(urlcon instanceof HttpsURLConnection) {
            HttpsURLConnection httpsUrlCon = (HttpsURLConnection) urlcon;
            SSLContext sslContext = connectionParameter.getSSLContext();
            if(sslContext != null)
                httpsUrlCon.setSSLSocketFactory(sslContext.getSocketFactory());
            HostnameVerifier sslHostNameVerifier = connectionParameter.getSSLHostnameVerifier();
            if(sslHostNameVerifier != null)
                httpsUrlCon.setHostnameVerifier(sslHostNameVerifier);
        }
        String proxy = connectionParameter.getProxy();
        // The proxy setting is not applied to the connection; a non-empty value only produces a
        // warning.
        if( !proxy.isEmpty())
            warnProxy(proxy);
    }


    private void warnProxy(String proxy)
    {
        LOG.warn("a proxy '{}' was configured at the connection parameters, " +
                 "this parameter is not supported by the JDK based HTTPClientFactory, " +
                 "use the system wide settings via 'http.proxyHost and http.proxyPort' properties!", proxy);
    }

    private void sendContent(HttpURLConnection urlcon,
                             String contentCharset,
                             KvPCollection header,
                             HTTPContentWriter contentWriter,
                             boolean allowChunkedContent)
            throws IOException
    {
        // A null writer means a request with no body, so output is never enabled.
        if(contentWriter == null)
            return;
        // Chunked streaming sends the body in 4096-byte chunks instead of buffering it all to
        // compute Content-Length.
        if(allowChunkedContent)
            urlcon.setChunkedStreamingMode(4096);
        urlcon.setDoOutput(true);
        OutputStream out = urlcon.getOutputStream();
        try {
            // The writer gets the charset taken from the Content-Type header along with the header
            // map, so it can encode the body to match.
            contentWriter.write(contentCharset, header.asMap(), out);
        }
        finally {
            // Closing the stream in finally ends the upload even if the writer throws.
            out.close();
        }
    }

    private <T> HTTPResponseAdapter<T> prepareResponse(String endpoint, HttpURLConnection urlcon) throws IOException
    {
        // Reading the response code sends the request if it has not already gone and blocks until
        // the status line arrives.
        int code = urlcon.getResponseCode();
        KvPCollection headers = new KvPCollection().addAll(urlcon.getHeaderFields());
        return createResponseAdapter(endpoint, code, headers);
    }

    private <T> void readResponseContent(HttpURLConnection urlcon,
                                         HTTPResponseAdapter<T> response,
                                         HTTPContentReader<T> contentReader,
                                         HTTPConnectionParameter connectionParameter)
            throws Exception
    {
        InputStream input = openInputStream(urlcon, connectionParameter);
        // The body is decoded in openInputStream, so the response's Content-Encoding header is
        // overwritten with null to stop it from describing the now-decoded content.
        if(connectionParameter.isUseContentEncoding())
            response.getModifiableHeader().set(HTTPHeader.CONTENT_ENCODING.getName(), null);
        // A null stream means an error status with no body, so the reader is not called and the
        // response keeps only its code and headers.
        if(input == null)
            return;
        readResponseContent(input, response, contentReader);
    }

    private InputStream openInputStream(HttpURLConnection urlcon, HTTPConnectionParameter connectionParameter)
            throws IOException
    {
        // getErrorStream is non-null only for an error response with a body; calling
        // getInputStream for a status of 400 or more would throw an IOException instead.
        InputStream errstream = urlcon.getErrorStream();
        if(errstream == null && urlcon.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
            return null;
        // For example a 404 with a body is read from the error stream, a 200 from the normal input
        // stream.
        InputStream in = errstream == null ? urlcon.getInputStream() : errstream;
        if(connectionParameter.isUseContentEncoding())
            in = checkCompressedContent(urlcon.getHeaderField(HTTPHeader.CONTENT_ENCODING.getName()), in);
        return in;
    }

    private InputStream checkCompressedContent(String contentEncoding, InputStream in) throws IOException
    {
        if(in == null || contentEncoding == null || contentEncoding.isEmpty())
            return in;
        // Codings are compared in lower case, so "GZIP" and "gzip" both match.
        contentEncoding = contentEncoding.toLowerCase();
        if("gzip".equals(contentEncoding) || "x-gzip".equals(contentEncoding))
            return new GZIPInputStream(in);
        else if("deflate".equals(contentEncoding))
            return new InflaterInputStream(in);
        else if("identity".equals(contentEncoding))
            return in;
        else
            throw new IllegalArgumentException("Unsupported 'Content-Encoding': <" + contentEncoding + ">");
    }
}
