/*
 * Runs HTTP requests for the adapter layer and leaves the actual transport to a subclass's
 * protected process method. The public process appends query parameters to the endpoint,
 * delegates, and turns any thrown failure into a REQUEST_FAILED response with the error attached.
 * It also disposes the content writer in every case. processAsync runs the same path on the
 * executor given to the constructor. Subclasses build responses with createResponseAdapter and
 * read bodies with readResponseContent, which buffers the stream start so error bodies can be
 * logged and attached.
 */
package org.n52.security.support.net.client.adapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.n52.security.common.util.URLUtils;
import org.n52.security.support.net.client.HTTPCode;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPException;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.HTTPResponse;
import org.n52.security.support.net.client.content.StringHTTPContentReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHTTPProcessor implements HTTPProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractHTTPProcessor.class);

    /**
     * Used only by processAsync; synchronous calls run on the caller's thread.
     */
    private final ExecutorService m_executorService;

    public AbstractHTTPProcessor(ExecutorService executorService) {
        m_executorService = executorService;
    }


    public <T> HTTPResponse<T> process(
            final HTTPMethod method,
            final String endpoint,
            final KvPCollection header,
            final KvPCollection parameter,
            final HTTPContentWriter contentWriter,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter) {
        HTTPResponseAdapter<T> response = null;
        // Because Throwable is caught, failures in URL building or transport never escape; callers
        // must check the response's error instead.
        try {
            String url =addQueryToEndpoint(endpoint, parameter);
            response = process(method, url, header, contentWriter, contentReader, connectionParameter);

            return response;
        } catch (Throwable e) {
            if (response == null)
            {
                response = new HTTPResponseAdapter<T>(endpoint, HTTPCode.REQUEST_FAILED);
            }
            response.setError(e);
            return response;
        } finally {
            // Runs after both success and failure, so the writer is disposed on every call,
            // whether or not the request was sent.
            if (contentWriter != null)
            {
                contentWriter.dispose();
            }
        }
    }

    protected abstract <T> HTTPResponseAdapter<T> process(
            final HTTPMethod method,
            final String endpoint,
            final KvPCollection header,
            final HTTPContentWriter contentWriter,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter) throws Exception;

    public <T> Future<HTTPResponse<T>> processAsync(
            final HTTPMethod method,
            final String endpoint,
            final KvPCollection header,
            final KvPCollection parameter,
            final HTTPContentWriter contentWriter,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter) {

        // The task calls the public process, so async requests get the same query building, error
        // wrapping and writer disposal, and the Future yields a response rather than an exception
        // for request failures.
        return m_executorService.submit(
                new Callable<HTTPResponse<T>>() {
                    @Override
                    public HTTPResponse<T> call() throws Exception {
                        return process(method, endpoint, header, parameter, contentWriter, contentReader, connectionParameter);
                    }
                });
    }

    private String addQueryToEndpoint(String endpoint, KvPCollection parameter) {

        if (parameter.isEmtpy()) {
            return endpoint;
        }

        StringBuilder urlWithQuery = new StringBuilder(512);
        urlWithQuery.append(endpoint);
        int questionMarkIndex = endpoint.indexOf("?");
        if (questionMarkIndex < 0) {
            urlWithQuery.append("?");
        } else if (endpoint.length() - 1 != questionMarkIndex) {
            urlWithQuery.append("&");
        }


        urlWithQuery = encodeAsQueryString(urlWithQuery, parameter);



        return urlWithQuery.toString();
    }

    private StringBuilder encodeAsQueryString(StringBuilder target, KvPCollection parameter) {

        if (parameter.isEmtpy()) {
            return target;
        }

        // Each pair is written as encoded name, "=", encoded value and "&", and the last "&" is
        // removed afterwards.
        for (String name : parameter.keys()) {
            String value = parameter.getValue(name);
            target.append(makeURLSave(name)).append("=").append(makeURLSave(value)).append("&");
        }
        if(target.length()>0)
        {
            target.deleteCharAt(target.length()-1);
        }
        return target;
    }

    private String makeURLSave(String name) {
        return URLUtils.encodeForURL(name);
    }

    /**
     * Returns "" when the Content-Type value has no charset parameter or does not match
     * ContentType's pattern.
     */
    protected String getCharsetFromContentTypeHeader(KvPCollection header) {
        return new ContentType(header.getValue(HTTPHeader.CONTENT_TYPE.getName())).getCharset();
    }


    protected <T> HTTPResponseAdapter<T> createResponseAdapter(String endpoint, int code, KvPCollection headers) throws IOException {
        return new HTTPResponseAdapter<T>(endpoint, HTTPCode.createByCode(code), headers);
    }


    protected <T> void readResponseContent(InputStream in, HTTPResponseAdapter<T> response, final HTTPContentReader<T> contentReader) throws Exception {
        InputStream input = new BufferedInputStream(in, 1024);
        // A mark limit of 1024 lets logResponseContent rewind to the body start, provided no more
        // than 1024 bytes were read past the mark.
        input.mark(1024);
        try {
            // For error statuses the content reader is never called: the body is read as text,
            // logged, and attached in an HTTPException along with the status.
            if (response.isError())
            {
                //just log message, attach error
                String body = logResponseContent(response, input);
                response.setError(new HTTPException(response.getStatus(), body));
                try {
                    input.close();
                } catch (Exception ignore) {
                }
                return;
            }
            T content = contentReader.readRawResponse(response, input);
            response.setContent(content);
            //a reader disposing the stream closes it on its own
            if (!contentReader.isDisposingResponseStream())
            {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception readContentError)
        {
            // Only non-IO exceptions, such as a reader's parse failure, cause the body to be
            // logged; in every case the stream is closed and the original exception is rethrown.
            if (!(readContentError instanceof IOException))
            {
                logResponseContent(response, input);
            }
            //even if error occur, close the input stream
            try {
                input.close();
            } catch (Exception ignore) {
            }
            throw readContentError;
        }
    }

    private <T> String logResponseContent(HTTPResponseAdapter<T> response, InputStream input) {

        try {
            // If the reader has already consumed more than the mark limit, reset throws and this
            // method returns "" instead of the body.
            input.reset();
            String body = new StringHTTPContentReader().readRawResponse(response, input);
            LOG.warn("error during reading http content of url ({}): <{}>", response.getEndpoint(), body);
            return body;
        } catch (Exception e) {
            //just try to read message...if it fails, do whatever
        }

        return "";
    }
}
