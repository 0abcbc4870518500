package org.n52.security.support.net.client;

/**
 * A request with a body.
 */
public interface HTTPContentRequest extends HTTPRequest {

    @Override
    HTTPContentRequest header(String name, String value);

    @Override
    HTTPContentRequest parameter(String name, String value);

    /**
     * The content type is the default one of the content's class.
     */
    HTTPContentRequest content(Object content);

    HTTPContentRequest content(Object content, String contentType);
}
