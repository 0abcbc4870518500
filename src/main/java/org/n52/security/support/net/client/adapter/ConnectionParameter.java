/*
 * Deprecated subclass whose only change narrows the return type of clone to ConnectionParameter.
 */
package org.n52.security.support.net.client.adapter;

import org.n52.security.support.net.client.HTTPConnectionParameter;

@Deprecated
public class ConnectionParameter extends HTTPConnectionParameter {

    @Override
    public ConnectionParameter clone() {
        return (ConnectionParameter)super.clone();
    }
}
