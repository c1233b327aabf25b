package com.vmware.rest.client.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.http.ResponseDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Base implementation to extend in order to enable object mapping.
 *
 * @param <R> type to be deserialized
 */
public abstract class BaseResponseDeserializer<R> extends TypeReference<R> implements ResponseDeserializer<R> {
    @Override
    public R deserialize(Map<String, List<String>> headers, InputStream responseStream) {
        // handle void
        if (responseStream == null) {
            return null;
        }

        // Only the first Content-Type value decides how the body is read, by its media type alone.
        final List<String> content = headers.get("Content-Type");
        // without a content type the body is closed and ignored
        if (content == null || content.isEmpty()) {
            // The stream is closed even though the result is null, so the connection is not left
            // holding unread content.
            try (responseStream) {
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            switch (content.get(0).split(";")[0].trim()) {
                case "application/octet-stream":
                    // The stream is handed to the caller unclosed, so closing it becomes the
                    // caller's job.
                    return (R) responseStream;
                case "application/json":
                    try (responseStream) {
                        // This instance is itself the TypeReference, so the generic type R
                        // captured by a subclass drives Jackson's mapping.
                        return (new ObjectMapper()).readValue(responseStream, this);
                    }
                default:
                    if (content.get(0).startsWith("text/")) {
                        try (responseStream) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            responseStream.transferTo(bos);
                            // Text is decoded as UTF-8 regardless of any charset in the
                            // Content-Type header.
                            return (R) new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        }
                    }
                    return deserializeImpl(content.get(0), responseStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Actual implementation of {@code deserialize()}
     *
     * @param contentType response content type
     * @param responseStream response content stream
     * @return deserialized object
     */
    protected R deserializeImpl(String contentType, InputStream responseStream) {
        // The stream is closed before throwing so an unsupported response does not leak it.
        try {
            responseStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("Don't know how to deserialize: " + contentType);
    }
}
