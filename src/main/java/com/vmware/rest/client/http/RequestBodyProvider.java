/*
 * Supplies, on demand, the Apache entity to send as a request body.
 */
package com.vmware.rest.client.http;

import org.apache.http.HttpEntity;

public interface RequestBodyProvider {

    HttpEntity httpEntity();
}
