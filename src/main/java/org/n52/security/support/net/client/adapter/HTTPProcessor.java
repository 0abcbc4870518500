package org.n52.security.support.net.client.adapter;

import java.util.concurrent.Future;

import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.HTTPResponse;

/**
 * Interface which defines how an request will processed
 *
 */
public interface HTTPProcessor {

    /**
     * Processes the call to the endpoint
     */
    <T> HTTPResponse<T> process(
            final HTTPMethod method,
            final String endpoint,
            final KvPCollection header,
            final KvPCollection parameter,
            final HTTPContentWriter contentWriter,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter
            );

    <T> Future<HTTPResponse<T>> processAsync(
            final HTTPMethod method,
            final String endpoint,
            final KvPCollection header,
            final KvPCollection parameter,
            final HTTPContentWriter contentWriter,
            final HTTPContentReader<T> contentReader,
            final HTTPConnectionParameter connectionParameter
            );
}
