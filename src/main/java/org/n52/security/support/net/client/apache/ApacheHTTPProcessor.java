/*
 * Executes one HTTP exchange per process call, using an Apache HttpClient obtained from a factory
 * callback. process builds the request: the method, every header value and, for POST and PUT, a
 * ContentWriterEntity body. It then asks the callback for a client built from the connection
 * parameters and executes the request. An anonymous ResponseHandler turns the response into an
 * HTTPResponseAdapter. Failures while reading content are stored on the adapter; HTTPException
 * errors are returned with the response, any other error is rethrown, and every exception aborts
 * the request.
 */
package org.n52.security.support.net.client.apache;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPException;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.adapter.AbstractHTTPProcessor;
import org.n52.security.support.net.client.adapter.HTTPResponseAdapter;
import org.n52.security.support.net.client.adapter.KvPCollection;

/**
 * <p>
 * apache httpclient based implementation of an {@link HTTPProcessor}.
 * </p>
 *
 */
public class ApacheHTTPProcessor extends AbstractHTTPProcessor {

    /**
     * Callback through which the processor gets a client for each request; ApacheHTTPClientFactory
     * supplies it as an anonymous class.
     */
    interface HttpClientFactory {

        HttpClient createHttpClient(HTTPConnectionParameter params);

    }

    private HttpClientFactory m_clientFactory;

    /**
     * <p>
     * Creates a new instance of type {@link ApacheHTTPProcessor}.
     * </p>
     *
     * @param executorService
     * @param clientFactory
     */
    public ApacheHTTPProcessor(ExecutorService executorService, HttpClientFactory clientFactory) {
        super(executorService);
        m_clientFactory = clientFactory;
    }

    @Override
    protected <T> HTTPResponseAdapter<T> process(HTTPMethod method, String endpointWithParameter, KvPCollection header, HTTPContentWriter contentWriter, HTTPContentReader<T> contentReader, HTTPConnectionParameter connectionParameter) throws Exception {
        HttpUriRequest uriRequest = createUriRequest(method, endpointWithParameter, header, connectionParameter.isAllowChunkedRequestContent(), contentWriter);
        HttpClient client = createHttpClient(connectionParameter);
        try {
            // The raw response is executed first and then passed to the handler by hand, so any
            // exception from reading it lands in the catch below.
            HttpResponse result = client.execute(uriRequest);
            ResponseHandler<HTTPResponseAdapter<T>> responseHandler = createResponseHandler(endpointWithParameter, contentReader, connectionParameter);
            HTTPResponseAdapter<T> response =  responseHandler.handleResponse(result);
            // The handler stores content-reading errors instead of throwing them; an HTTPException
            // stays on the response for the caller, while any other error is rethrown so the
            // request gets aborted.
            if ((response.getError() != null) && !(response.getError() instanceof HTTPException)) {
                throw (Exception)response.getError();
            }
            return response;
        } catch (Exception e) {
            // Aborting stops the exchange so its connection is not reused with a partly read
            // response.
            uriRequest.abort();
            throw e;
        }
    }

    private <T> ResponseHandler<HTTPResponseAdapter<T>> createResponseHandler(final String endpoint,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter) {
        return new ResponseHandler<HTTPResponseAdapter<T>>(){

            @Override
            public HTTPResponseAdapter<T> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                int code = response.getStatusLine().getStatusCode();
                KvPCollection headers = toKvPCollection(response.headerIterator());
                // With content encoding on, the ResponseContentEncoding interceptor has already
                // decoded the body, so the Content-Encoding header is set to null to keep readers
                // from decoding it again.
                if (connectionParameter.isUseContentEncoding()) {
                    headers.set(HTTPHeader.CONTENT_ENCODING.getName(), null);
                }
                HTTPResponseAdapter<T> responseAdapter = ApacheHTTPProcessor.this.createResponseAdapter(endpoint, code, headers);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        // A read failure is kept on the adapter rather than thrown, so the status
                        // code and headers still reach process, which then decides whether to
                        // rethrow it.
                        readResponseContent(entity.getContent(),responseAdapter, contentReader);
                    } catch (Exception e) {
                        responseAdapter.setError(e);
                    }
                }
                return responseAdapter;
            }

            // Copies each header line in arrival order, so a name sent twice is added twice.
            private KvPCollection toKvPCollection(HeaderIterator headerIterator) {
                KvPCollection kvps = new KvPCollection();
                while (headerIterator.hasNext()) {
                    Header h = headerIterator.nextHeader();
                    kvps.add(h.getName(), h.getValue());
                }
                return kvps;
            }
        };
    }

    private HttpUriRequest createUriRequest(HTTPMethod method, String endpointWithParameter, KvPCollection header, boolean chunkingAllowed, HTTPContentWriter contentWriter) {
        HttpUriRequest request = toHttpUriRequest(method, endpointWithParameter);
        applyHeader(request, header);
        // Only POST and PUT get a body, since only those map to entity-enclosing request types
        // here; a content writer passed with any other method is ignored.
        if (contentWriter != null && (method == HTTPMethod.POST || method == HTTPMethod.PUT)) {
            applyContentEntity( (HttpEntityEnclosingRequest)request,header, chunkingAllowed, contentWriter);
        }
        return request;
    }

    private void applyContentEntity(HttpEntityEnclosingRequest request, KvPCollection header, boolean chunkingAllowed, HTTPContentWriter contentWriter) {
        // ContentWriterEntity throws IllegalArgumentException when the Content-Type value or the
        // derived charset is null or empty, so a POST or PUT with a writer needs a usable
        // Content-Type header.
        String contentType = header.getValue(HTTPHeader.CONTENT_TYPE.getName());
        String contentCharset = getCharsetFromContentTypeHeader(header);
        request.setEntity(new ContentWriterEntity(contentType, contentCharset, chunkingAllowed, contentWriter, header.asMap()));
    }

    private void applyHeader(HttpUriRequest request, KvPCollection header) {
        // With no headers the request keeps only the headers that HttpClient adds itself.
        if (header.isEmtpy()) {
            return;
        }
        for (String name : header.keys()) {
            Iterable<String> values = header.getValues(name);
            for (String value : values) {
                // addHeader rather than setHeader, so each value of a multi-valued name goes out
                // as its own header line.
                request.addHeader(name, value);
            }
        }
    }

    private HttpUriRequest toHttpUriRequest(HTTPMethod method, String endpointWithParameter) {
        // Each supported HTTPMethod maps to its own HttpClient request class; any other value
        // throws IllegalStateException.
        switch (method) {
        case HEAD :
            return new HttpHead(endpointWithParameter);
         case GET :
             return new HttpGet(endpointWithParameter);
         case OPTIONS :
            return new HttpOptions(endpointWithParameter);
         case DELETE :
            return new HttpDelete(endpointWithParameter);
         case POST :
            return new HttpPost(endpointWithParameter);
        case PUT :
            return new HttpPut(endpointWithParameter);
         default :
            throw new IllegalStateException("method <"+method+"> not supported!");
        }
    }

    private HttpClient createHttpClient(HTTPConnectionParameter connectionParameter) {
        return m_clientFactory.createHttpClient(connectionParameter);
    }


}
