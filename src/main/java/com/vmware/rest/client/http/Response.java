/*
 * Holds, in final fields, a status code, a reason phrase, headers mapped from name to all their
 * values, and a body already converted to T.
 */
package com.vmware.rest.client.http;

import java.util.List;
import java.util.Map;

public class Response<T> {

    public final int code;

    public final String reason;

    public final Map<String, List<String>> headers;

    public final T body;

    public Response(int code, String reason, Map<String, List<String>> headers, T body) {
        this.code = code;
        this.reason = reason;

        this.headers = headers;

        this.body = body;
    }
}
