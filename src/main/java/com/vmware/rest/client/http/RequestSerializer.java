/*
 * Converts a request parameter of type P into the raw stream that is sent as the request body.
 */
package com.vmware.rest.client.http;

import java.io.InputStream;

public interface RequestSerializer<P> {

    InputStream serialize(P request);
}
