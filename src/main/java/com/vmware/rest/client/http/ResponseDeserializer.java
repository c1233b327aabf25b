/*
 * Turns a response's headers and body stream into a value of type R.
 */
package com.vmware.rest.client.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ResponseDeserializer<R> {

    R deserialize(Map<String, List<String>> headers, InputStream content);
}
