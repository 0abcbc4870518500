package org.n52.security.support.net.client;

/**
 * Status code of a response. Codes of 400 and above, and REQUEST_FAILED, are errors.
 */
public final class HTTPCode {

    /**
     * No server sends this code; it marks a request that got no response.
     */
    public static final HTTPCode REQUEST_FAILED = new HTTPCode(-1);

    private final int m_code;

    private HTTPCode(int code) {
        m_code = code;
    }

    public static HTTPCode createByCode(int code) {
        return new HTTPCode(code);
    }

    public int getCode() {
        return m_code;
    }

    public boolean isError() {
        return this == REQUEST_FAILED || m_code >= 400;
    }

    @Override
    public String toString() {
        return String.valueOf(m_code);
    }
}
