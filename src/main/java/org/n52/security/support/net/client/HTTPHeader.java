/*
 * Header names used by the client code; getName gives the spelling sent on the wire.
 */
package org.n52.security.support.net.client;

public enum HTTPHeader {

    ACCEPT("Accept"),
    ACCEPT_ENCODING("Accept-Encoding"),
    CONTENT_ENCODING("Content-Encoding"),
    CONTENT_TYPE("Content-Type");

    private final String m_name;

    private HTTPHeader(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
