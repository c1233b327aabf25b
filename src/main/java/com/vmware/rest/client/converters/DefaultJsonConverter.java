package com.vmware.rest.client.converters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.rest.client.http.ErrorDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class DefaultJsonConverter {
    /**
     * One shared mapper, used here only for reading trees.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Default {@link ErrorDeserializer} which always returns a runtime exception.
     * <p>
     * Will attempt deserialization based on the Content-Type header. If it is not known, will fallback to some
     * fail-safe approaches.
     */
    public static ErrorDeserializer defaultErrorDeserializer = DefaultJsonConverter::deserializeError;


    /**
     * Attempt to convert the raw http response to a more meaningful exception, based on the response status code
     * and response content-type.
     *
     * @param responseCode response code
     * @param reason       response phrase
     * @param headers      response headers
     * @param responseStream response stream
     * @return runtime exception built from the request response
     */
    static public RuntimeException deserializeError(int responseCode, String reason, Map<String, List<String>> headers,
                                                    InputStream responseStream) {
        try {
            byte[] response = DefaultConverter.readResponse(responseStream);
            try {
                // Any body that parses as JSON becomes a JSON error, even when Content-Type claims
                // otherwise.
                return new UnexpectedJsonResponseStatusError(responseCode, reason, objectMapper.readTree(response));
            } catch (Exception e) {
                // for invalid JSON or so, we assume some different content type which we did not capture
                return DefaultConverter.deserializeTextError(responseCode, reason,
                        DefaultConverter.getContentType(headers), response);
            }
        } finally {
            // Closes the stream in every case, ignoring failures on close.
            try {
                responseStream.close();
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }
}
