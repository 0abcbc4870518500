package org.n52.security.support.net.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response body into a Java object.
 */
public interface HTTPContentReader<T> {

    T readRawResponse(HTTPResponse<?> response, InputStream in) throws IOException;

    /**
     * True if the reader closes the stream itself.
     */
    boolean isDisposingResponseStream();
}
