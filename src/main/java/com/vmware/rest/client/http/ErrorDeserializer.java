/*
 * Contract for turning a failed response's status, reason, headers and body stream into the
 * exception to throw.
 */
package com.vmware.rest.client.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ErrorDeserializer {

    RuntimeException deserialize(int code, String reason, Map<String, List<String>> headers, InputStream content);
}
