/*
 * Turns an HTTPContentWriter into an HttpClient request body. When chunking is allowed, the writer
 * streams straight into the connection during writeTo. Otherwise the constructor runs the writer
 * once into a byte array, so the length is known and the body can be sent again. On both paths the
 * writer is disposed right after it writes, so the streaming form supports a single writeTo.
 */
package org.n52.security.support.net.client.apache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.n52.security.support.net.client.HTTPContentWriter;

public class ContentWriterEntity extends AbstractHttpEntity {

    private HTTPContentWriter m_contentWriter;
    /**
     * Non-null only when chunking was not allowed; its presence decides the reported length,
     * repeatability and which write path runs.
     */
    private byte[] m_bufferedContent;
    private String m_contentCharset;
    private Map<String, Iterable<String>> m_header;

    public ContentWriterEntity(String contentType, String contentCharset, boolean chunkedAllowed, HTTPContentWriter contentWriter, Map<String,Iterable<String>> header) {
        if (contentWriter == null) {
            throw new IllegalArgumentException("<contentWriter> must not null!");
        }
        if (contentType == null || contentType.isEmpty()) {
            throw new IllegalArgumentException("<contentType> must not be null or empty!");
        }
        if (contentCharset == null || contentCharset.isEmpty()) {
            throw new IllegalArgumentException("<contentCharset> must not be null or empty!");
        }
        if (header == null) {
            throw new IllegalArgumentException("<header> must not null!");
        }
        m_contentWriter = contentWriter;
        m_contentCharset = contentCharset;
        m_header = header;
        setContentType(contentType);
        setChunked(chunkedAllowed);
        // Buffering here means writer errors surface when the request is built, wrapped in
        // IllegalStateException, rather than during execution.
        if ( ! chunkedAllowed) {
            bufferContent();
        }
    }

    private void bufferContent() {
        HTTPContentWriter contentWriter = m_contentWriter;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(512);
            BufferedOutputStream bout = new BufferedOutputStream(out, 512);
            contentWriter.write(m_contentCharset, m_header, bout);
            bout.flush();
            m_bufferedContent = out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("error during request buffering: " + ex, ex);
        } finally {
            contentWriter.dispose();
        }
    }

    @Override
    public boolean isRepeatable() {
        // A buffered body reports its byte count and can be resent; a streamed body reports -1 and
        // cannot.
        return getContentLength() >= 0;
    }

    @Override
    public long getContentLength() {
        return isContentBuffered() ? m_bufferedContent.length : -1;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // The body exists only as writer output, so it can be pushed through writeTo but not
        // pulled as a stream.
        throw new UnsupportedOperationException("ContentWriterEntity does not implement getContent()");
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (isContentBuffered()) {
            writeBufferedContent(outstream);
        } else {
            writeContent(outstream);
        }
    }

    private void writeContent(OutputStream outstream) throws IOException {
        try {
            // The writer is disposed even when writing fails, so a second writeTo on a streamed
            // entity has no usable writer.
            m_contentWriter.write(m_contentCharset,m_header, outstream);
        } finally {
            m_contentWriter.dispose();
        }
    }

    private void writeBufferedContent(OutputStream outstream) throws IOException {
        // The whole buffer is written unchanged, so every retry sends the same bytes.
        outstream.write(m_bufferedContent);
    }

    private boolean isContentBuffered() {
        return m_bufferedContent != null;
    }

}
