package com.vmware.rest.client.converters;

import com.vmware.exception.CommunicationException;
import com.vmware.rest.client.exception.UnexpectedResponseStatusError;
import com.vmware.rest.client.exception.UnexpectedTextResponseStatusError;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.SuccessChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;

public class DefaultConverter {
    /**
     * Default {@link SuccessChecker} which considers responses with codes 2XX as successful.
     */
    public static SuccessChecker defaultSuccessChecker = (code, reason) -> code >= 200 && code < 300;

    /**
     * Default {@link ErrorDeserializer} which always returns a runtime exception.
     * <p>
     * Will attempt deserialization based on the Content-Type header. If it is not known, will fallback to some
     * fail-safe approaches.
     */
    public static ErrorDeserializer defaultErrorDeserializer = DefaultConverter::deserializeError;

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
        // Content is never parsed by type here; every error becomes a text error, or a byte error
        // if decoding fails.
        try {
            ContentType contentType = getContentType(headers);
            byte[] response = readResponse(responseStream);
            return deserializeTextError(responseCode, reason, contentType, response);
        } finally {
            // The stream is always closed, and close failures are swallowed so they cannot hide
            // the exception being built.
            try {
                responseStream.close();
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }

    public static ContentType getContentType(Map<String, List<String>> headers) {
        List<String> contentTypeHeader = headers.get("Content-Type");
        if (contentTypeHeader != null) {
            // The first value that parses wins; values that fail to parse are skipped.
            for (String contentType : contentTypeHeader) {
                try {
                    return ContentType.parse(contentType);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        // When no header value can be parsed, the fallback is text/plain with UTF-8.
        return ContentType.parse("text/plain;charset=UTF-8");
    }

    public static byte[] readResponse(InputStream is) {
        final int BUFFER_SIZE = 0x10000;  // 64KB
        byte[] data = new byte[BUFFER_SIZE];
        int nRead = 0;
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // Reads until end of stream into a growing buffer, so memory use is bounded only by
            // the response size; the 64 KB buffer is just the chunk size.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException ioe) {
            // Read failures are rethrown as CommunicationException rather than as an error status.
            throw new CommunicationException("Could not read response", ioe);
        }
    }

    public static RuntimeException deserializeTextError(int responseCode, String reason, ContentType contentType,
                                                        byte[] response) {
        try {
            final Charset charset;
            if (contentType != null && contentType.getCharset() != null) {
                charset = contentType.getCharset();
            } else {
                // ISO-8859-1 maps every byte to a character, so decoding with it cannot fail when
                // no charset is given.
                charset = StandardCharsets.ISO_8859_1;
            }
            return new UnexpectedTextResponseStatusError(responseCode, reason, new String(response, charset));
        } catch (Exception e) {
            // If decoding fails, the raw bytes are kept instead.
            return new UnexpectedResponseStatusError(responseCode, reason, response);
        }
    }
}
