/*
 * A request being built; prepare fixes which Java type the body is read as.
 */
package org.n52.security.support.net.client;

public interface HTTPRequest {

    HTTPRequest header(String name, String value);

    HTTPRequest parameter(String name, String value);

    <T> HTTPPreparedRequest<T> prepare(Class<T> responseType);
}
