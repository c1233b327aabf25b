/*
 * Adapts the JSON error converter to the ErrorDeserializer contract: each failed response becomes
 * a RuntimeException built by DefaultJsonConverter, which reads the whole body, falls back to
 * text, and closes the stream.
 */
package com.vmware.rest.client.base;

import com.vmware.rest.client.converters.DefaultJsonConverter;
import com.vmware.rest.client.http.ErrorDeserializer;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link ErrorDeserializer}.
 */
public class BaseErrorDeserializer implements ErrorDeserializer {
    @Override
    public RuntimeException deserialize(int responseCode, String reason, Map<String, List<String>> headers,
                                        InputStream responseStream) {
        return DefaultJsonConverter.deserializeError(responseCode, reason, headers, responseStream);
    }
}
