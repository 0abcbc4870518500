/*
 * Runs the shared HTTP client tests against the Apache-backed factory and adds a check of what a
 * request sent through the proxy returns.
 */
package org.n52.security.support.net.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.apache.ApacheHTTPClientFactory;

public class ApacheHTTPClientTest extends AbstractHTTPClientTest {

    @Override
    protected AbstractHTTPClientFactory createFactory() {
        return new ApacheHTTPClientFactory();
    }

    @Test
    public void testProxy() throws Exception {
        // The expected result is the full endpoint URL plus "/echo", not just the bare path the
        // JDK client returns.
        assertEquals(getEndpoint() + "/echo", requestThroughProxy());
    }
}
