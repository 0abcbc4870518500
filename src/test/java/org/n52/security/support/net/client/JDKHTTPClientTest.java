/*
 * Runs the shared HTTP client tests against the JDK-backed factory and adds a check of what a
 * request sent through the proxy returns.
 */
package org.n52.security.support.net.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.jdk.JDKHTTPClientFactory;

public class JDKHTTPClientTest extends AbstractHTTPClientTest {

    @Override
    protected AbstractHTTPClientFactory createFactory() {
        return new JDKHTTPClientFactory();
    }

    @Test
    public void testProxyIsIgnored() throws Exception {
        // Only the path "/echo" is expected, unlike the Apache client's result, which carries the
        // endpoint prefix.
        assertEquals("/echo", requestThroughProxy());
    }
}
