/*
 * Copies the stream in 4 KB chunks until end of stream, so memory grows with the body size.
 * isDisposingResponseStream returns false, so closing the stream is left to the caller.
 */
package org.n52.security.support.net.client.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPResponse;
import org.n52.security.support.net.client.adapter.ContentType;

/**
 * Reads the whole body as a String in the charset of the response's Content-Type, UTF-8 where
 * none is given.
 */
public class StringHTTPContentReader implements HTTPContentReader<String> {

    private static final String DEFAULT_CHARSET = "UTF-8";

    @Override
    public String readRawResponse(HTTPResponse<?> response, InputStream in) throws IOException {
        // Only the first Content-Type value is used.
        Iterable<String> contentType = response.getHeader().get(HTTPHeader.CONTENT_TYPE.getName());
        // Example: "text/plain; charset=ISO-8859-1", as the test server sends it, gives
        // ISO-8859-1; with no header the charset stays empty.
        String charset = contentType == null ? "" : new ContentType(contentType.iterator().next()).getCharset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // An unknown charset name makes toString throw UnsupportedEncodingException, which is an
        // IOException.
        return out.toString(charset.isEmpty() ? DEFAULT_CHARSET : charset);
    }

    @Override
    public boolean isDisposingResponseStream() {
        return false;
    }
}
