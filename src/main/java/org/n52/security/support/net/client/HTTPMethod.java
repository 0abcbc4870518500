/*
 * Request methods, one for each verb method of HTTPClient.
 */
package org.n52.security.support.net.client;

public enum HTTPMethod {
    HEAD, GET, OPTIONS, DELETE, POST, PUT
}
