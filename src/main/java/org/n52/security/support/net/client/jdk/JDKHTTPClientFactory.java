/*
 * Supplies the JDK-backed HTTP processor to the abstract client factory, passing along the
 * executor service that the processor's base class receives.
 */
package org.n52.security.support.net.client.jdk;

import java.util.concurrent.ExecutorService;

import org.n52.security.support.net.client.adapter.AbstractHTTPClientFactory;
import org.n52.security.support.net.client.adapter.HTTPProcessor;

public class JDKHTTPClientFactory extends AbstractHTTPClientFactory
{
    @Override
    public HTTPProcessor createProcessor(ExecutorService executorService)
    {
        return new JDKHTTPProcessor(executorService);
    }
}
