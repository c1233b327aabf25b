/*
 * Turns a request parameter into a body stream, choosing the encoding from the first Content-Type
 * value of the headers given at construction. JSON types are written with Jackson into memory,
 * octet-stream parameters pass through as the caller's own InputStream, and text types become
 * UTF-8 bytes. Any other type goes to the overridable deserializeImpl hook, which here throws.
 */
package com.vmware.rest.client.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.http.RequestSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class BaseRequestSerializer implements RequestSerializer {
    private final Map<String, List<String>> headers;

    public BaseRequestSerializer(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    @Override
    public InputStream serialize(Object param) {
        // A null parameter yields no body before the headers are even consulted.
        if (param == null) {
            return null;
        }

        final List<String> contentTypes = headers.get("Content-Type");
        if (contentTypes == null || contentTypes.isEmpty()) {
            // no content type: no request body
            return null;
        }

        try {
            // Only the first Content-Type value decides the format, by its media type alone; any
            // further values and any parameters such as a charset are ignored.
            switch (contentTypes.get(0).split(";")[0].trim()) {
                case "application/octet-stream":
                    // The parameter must already be an InputStream, or this cast throws
                    // ClassCastException.
                    return (InputStream) param;
                case "application/json":
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    (new ObjectMapper()).writeValue(bos, param);
                    return new ByteArrayInputStream(bos.toByteArray());
                default:
                    // Tests the raw first value, so "text/plain; charset=ISO-8859-1" is still
                    // encoded as UTF-8, and the parameter must be a String.
                    if (contentTypes.get(0).startsWith("text/")) {
                        return new ByteArrayInputStream(((String) param).getBytes(StandardCharsets.UTF_8));
                    }
                    return deserializeImpl(param);
            }
        } catch (IOException e) {
            // Jackson write failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    protected InputStream deserializeImpl(Object param) {
        throw new IllegalStateException("Don't know how to serialize: " + headers);
    }
}
