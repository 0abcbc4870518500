/*
 * Checked exception pairing an error status with the server's error body; the message shows only
 * the status, for example "HTTP status 404".
 */
package org.n52.security.support.net.client;

/**
 * An error status together with the body the server sent.
 */
public class HTTPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final HTTPCode m_status;

    private final String m_content;

    public HTTPException(HTTPCode status, String content) {
        super("HTTP status " + status);
        m_status = status;
        m_content = content;
    }

    public HTTPCode getStatus() {
        return m_status;
    }

    public String getContent() {
        return m_content;
    }
}
