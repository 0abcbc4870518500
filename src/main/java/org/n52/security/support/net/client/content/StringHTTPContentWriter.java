package org.n52.security.support.net.client.content;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.n52.security.support.net.client.HTTPContentWriter;

/**
 * Writes a String in the request's charset.
 */
public class StringHTTPContentWriter implements HTTPContentWriter {

    private final String m_content;

    public StringHTTPContentWriter(String content) {
        m_content = content;
    }

    @Override
    public void write(String charset, Map<String, Iterable<String>> header, OutputStream out) throws IOException {
        out.write(m_content.getBytes(charset));
    }

    /**
     * Nothing to release; the content can be written again.
     */
    @Override
    public void dispose() {
    }
}
