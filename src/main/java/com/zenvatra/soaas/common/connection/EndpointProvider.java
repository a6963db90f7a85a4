/*
 * Supplies the endpoint URL that BaseRdf4jStorage connects to on each call.
 */
package com.zenvatra.soaas.common.connection;

public interface EndpointProvider {
    String getEndpoint();
}
