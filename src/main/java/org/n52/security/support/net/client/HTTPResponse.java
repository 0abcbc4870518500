package org.n52.security.support.net.client;

import java.util.Map;

public interface HTTPResponse<T> {

    String getEndpoint();

    HTTPCode getStatus();

    /**
     * Read-only; names compare case-insensitively.
     */
    Map<String, Iterable<String>> getHeader();

    T getContent();

    /**
     * True for an error status, or when an error is set.
     */
    boolean isError();

    Throwable getError();
}
