/*
 * Connects Jackson and Apache HttpClient for JSON traffic. It turns an object into a request
 * entity that streams its JSON when written. It also builds deserializers that check the
 * response's Content-Type before reading the body into a class or a generic type. Both directions
 * use the single ObjectMapper held in mapper, so any configuration on that mapper affects requests
 * and responses alike. A Void target gets a deserializer that only closes the stream.
 */
package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.exception.DeserializationException;
import com.vmware.rest.client.exception.InvalidResponseContentTypeError;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.ResponseDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class JsonConverter {

    public final ObjectMapper mapper;

    public JsonConverter() {
        this(new ObjectMapper());
    }

    public JsonConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public RequestBodyProvider jsonRequestBody(Object value) {

        // A null value means no body at all: the caller gets no provider instead of a serialized
        // JSON null.
        if (value == null) {
            return null;
        }

        // Streams the value as JSON directly into the request output
        return () -> new AbstractHttpEntity() {

            @Override
            public boolean isRepeatable() {
                // The JSON is produced only while writing, so the entity reports no repeatability
                // and a length of -1, which Apache treats as unknown.
                return false;
            }

            @Override
            public long getContentLength() {
                return -1;
            }

            @Override
            public boolean isStreaming() {
                return false;
            }

            @Override
            public InputStream getContent() throws IOException {
                // There is no readable view of the content; only writeTo produces the bytes.
                throw new UnsupportedOperationException();
            }

            @Override
            public void writeTo(final OutputStream out) throws IOException {
                // Serialization happens at write time, so every writeTo serializes the value again
                // in whatever state it is in then.
                mapper.writeValue(out, value);
            }
        };
    }

    public <R> ResponseDeserializer<R> jsonResponseDeserializer(Class<R> cls) {

        // Void.class skips the Content-Type check, so an empty response without a JSON type does
        // not fail.
        if (Void.class.equals(cls)) {
            return noopResponseDeserializer();
        }

        return (headers, stream) -> {
            // The type check runs before any read, so a non-JSON response fails with
            // InvalidResponseContentTypeError rather than a parse error; Jackson IO errors are
            // rethrown as DeserializationException.
            checkJsonContentType(headers);
            try {
                return mapper.readValue(stream, cls);
            } catch (IOException e) {
                throw new DeserializationException(e);
            }
        };
    }

    public <R> ResponseDeserializer<R> noopResponseDeserializer() {
        return (headers, stream) -> {
            // A null stream is accepted; if closing fails, the IOException is rethrown wrapped in
            // an unchecked RuntimeException.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        };
    }

    public <R> ResponseDeserializer<R> jsonResponseDeserializer(TypeReference<R> typeRef) {

        return (headers, stream) -> {
            checkJsonContentType(headers);
            try {
                return mapper.readValue(stream, typeRef);
            } catch (IOException e) {
                throw new DeserializationException(e);
            }
        };
    }

    public static void checkJsonContentType(Map<String, List<String>> headers) {
        List<String> contentTypes = headers.get("Content-Type");
        // Exactly one Content-Type value is required; none, or two or more, fail with a null type
        // in the error.
        if (contentTypes == null || contentTypes.size() != 1) {
            throw new InvalidResponseContentTypeError(null);
        } else {
            String contentType = contentTypes.get(0);
            // Only the MIME type is compared, so application/json; charset=UTF-8 passes because
            // its parameters are ignored.
            if (contentType == null || !isJson(parseContentType(contentType))) {
                throw new InvalidResponseContentTypeError(contentType);
            }
        }
    }

    protected static ContentType parseContentType(String contentTypeValue) {
        // ContentType.get reads the type from an entity, so a throwaway BasicHttpEntity that
        // reports the given header lets Apache's parser split out the MIME type and its
        // parameters.
        return ContentType.get(new BasicHttpEntity() {

            @Override
            public Header getContentType() {
                return new BasicHeader("Content-Type", contentTypeValue);
            }
        });
    }

    protected static boolean isJson(ContentType contentType) {
        // Accepts application/json and types with a +json suffix, such as
        // application/problem+json; text/json and application/jsonp do not match.
        return contentType.getMimeType().matches("^application/(.+\\+)?json$");
    }
}
