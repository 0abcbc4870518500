package org.n52.security.support.net.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a request body.
 */
public interface HTTPContentWriter {

    void write(String charset, Map<String, Iterable<String>> header, OutputStream out) throws IOException;

    /**
     * Releases the content. May be called more than once.
     */
    void dispose();
}
