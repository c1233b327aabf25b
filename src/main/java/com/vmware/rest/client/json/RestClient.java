/*
 * Sends JSON requests through the inherited genericExchange and turns the raw InputStream response
 * into typed values. Every get, post, patch and delete helper goes through the eight-argument
 * exchange. That method fills in default headers and marks a non-null parameter as JSON. It
 * serializes the body either through JsonConverter or through a caller's RequestSerializer. It
 * then passes the response to convert, using the caller's success checker and error deserializer
 * or the client's defaults. withHeadersSupplier and withApiVersion build a new client over the
 * same HTTP client, cookie store and converter rather than changing this one.
 */
package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.converters.DefaultJsonConverter;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestSerializer;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.http.SuccessChecker;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

public class RestClient extends AbstractRestClient {

    /**
     * Shared by every request from this client and by the copies made with withHeadersSupplier and
     * withApiVersion; it builds both request bodies and response deserializers.
     */
    public final JsonConverter jsonConverter;

    public RestClient(URI baseURI,
                      CloseableHttpClient httpClient,
                      CookieStore cookieStore,
                      JsonConverter jsonConverter) {
        super(baseURI, httpClient, cookieStore);
        this.jsonConverter = jsonConverter;
    }

    public RestClient(URI baseURI,
                      CloseableHttpClient httpClient,
                      CookieStore cookieStore,
                      SuccessChecker defaultSuccessChecker,
                      ErrorDeserializer defaultErrorDeserializer,
                      HeadersSupplier defaultHeadersSupplier,
                      JsonConverter jsonConverter,
                      String apiVersion) {
        super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, apiVersion);
        this.jsonConverter = jsonConverter;
    }

    /**
     * Replaces the base class default with the JSON error deserializer from DefaultJsonConverter.
     */
    @Override
    protected ErrorDeserializer defaultErrorDeserializer() {
        return DefaultJsonConverter.defaultErrorDeserializer;
    }

    /**
     * A null for headers, requestSerializer, successChecker or errorDeserializer means the client
     * default is used; the response deserializer has no fallback and is passed to convert exactly
     * as given.
     */
    public <P, R> Response<R> exchange(HttpMethod method, String path,
                                       P param,
                                       Map<String, List<String>> headers,
                                       RequestSerializer<P> requestSerializer,
                                       SuccessChecker successChecker,
                                       ResponseDeserializer<R> jsonResponseDeserializer,
                                       ErrorDeserializer errorDeserializer) {

        // With the default supplier, each call gets a new HashMap holding Accept:
        // application/json. If the caller passes a map and param is non-null, the put below writes
        // into that map, so the map must be mutable.
        if (headers == null) {
            headers = defaultHeadersSupplier.get();
        }

        // Content-Type is set to application/json whenever there is a parameter, even when a
        // custom requestSerializer produces the body; with a null parameter no Content-Type header
        // is added.
        if (param != null) {
            headers.put("Content-Type", Arrays.asList(ContentType.APPLICATION_JSON.getMimeType()));
        }

        Response<InputStream> genericResponse;
        // Without a serializer, a null param gives a null body provider from jsonRequestBody; with
        // a serializer, serialize is called even when param is null.
        if (requestSerializer == null) {
            genericResponse = genericExchange(method, path, jsonConverter.jsonRequestBody(param), headers);
        } else {
            genericResponse = genericExchange(method, path, requestSerializer.serialize(param), headers);
        }

        return convert(genericResponse,
                successChecker == null ? defaultSuccessChecker : successChecker,
                jsonResponseDeserializer,
                errorDeserializer == null ? defaultErrorDeserializer : errorDeserializer);
    }

    public <P, R> Response<R> exchange(HttpMethod method,
                                       String path,
                                       P param,
                                       Map<String, List<String>> headers,
                                       ResponseDeserializer<R> jsonResponseDeserializer) {
        // Uses every client default except the response deserializer supplied here.
        return exchange(method, path, param, headers, null, null, jsonResponseDeserializer, null);
    }

    public <P, R> R exchange(HttpMethod method,
                             String path,
                             P param,
                             Map<String, List<String>> headers,
                             Class<R> cls) {
        // Returns only the deserialized body; the status code, reason and headers are discarded.
        return exchange(method, path, param, headers, jsonResponseDeserializer(cls)).body;
    }

    public <P, R> R exchange(HttpMethod method,
                             String path,
                             P param,
                             Map<String, List<String>> headers,
                             TypeReference<R> responseType) {
        return exchange(method, path, param, headers, jsonResponseDeserializer(responseType)).body;
    }

    public <T> T get(String path, Class<T> cls) {
        // GET sends no parameter, so there is no body and no Content-Type, and null headers give
        // the default Accept header.
        return exchange(HttpMethod.GET, path, null, null, cls);
    }

    public <T> T get(String path, Map<String, List<String>> headers, Class<T> cls) {
        return exchange(HttpMethod.GET, path, null, headers, cls);
    }

    public <T> T get(String path, TypeReference<T> typeRef) {
        return exchange(HttpMethod.GET, path, null, null, typeRef);
    }

    public <T> T get(String path, Map<String, List<String>> headers, TypeReference<T> typeRef) {
        return exchange(HttpMethod.GET, path, null, headers, typeRef);
    }

    /**
     * The post, patch and delete helpers always use the default headers and send param as a JSON
     * body unless it is null.
     */
    public <P, R> R post(String path, P param, Class<R> cls) {
        return exchange(HttpMethod.POST, path, param, null, cls);
    }

    public <P, R> R post(String path, P param, TypeReference<R> typeRef) {
        return exchange(HttpMethod.POST, path, param, null, typeRef);
    }

    public <P, R> R patch(String path, P param, Class<R> cls) {
        return exchange(HttpMethod.PATCH, path, param, null, cls);
    }

    public <P, R> R patch(String path, P param, TypeReference<R> typeRef) {
        return exchange(HttpMethod.PATCH, path, param, null, typeRef);
    }

    public <P, R> R delete(String path, P param, Class<R> cls) {
        return exchange(HttpMethod.DELETE, path, param, null, cls);
    }

    public <P, R> R delete(String path, P param, TypeReference<R> typeRef) {
        return exchange(HttpMethod.DELETE, path, param, null, typeRef);
    }

    public <R> ResponseDeserializer<R> jsonResponseDeserializer(Class<R> cls) {
        return jsonConverter.jsonResponseDeserializer(cls);
    }

    public <R> ResponseDeserializer<R> jsonResponseDeserializer(TypeReference<R> typeRef) {
        return jsonConverter.jsonResponseDeserializer(typeRef);
    }

    public <T extends RestClient> T withJsonConverter(JsonConverter jsonConverter) {
        throw new UnsupportedOperationException();
    }

    public <T extends RestClient> T withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a new client that differs only in its headers supplier; this instance is not
     * changed.
     */
    @Override
    public RestClient withHeadersSupplier(HeadersSupplier supplier) {
        return new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, supplier, jsonConverter, apiVersion);
    }

    /**
     * Returns a new client that differs only in its API version; every other setting is carried
     * over.
     */
    @Override
    public RestClient withApiVersion(String apiVersion) {
        return new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    @Override
    protected HeadersSupplier defaultHeadersSupplier() {
        // Builds a new map on every call, so the Content-Type added in exchange does not carry
        // over into later requests.
        return () -> {
            Map<String, List<String>> headers = new HashMap<>();
            headers.put("Accept", Arrays.asList(ContentType.APPLICATION_JSON.getMimeType()));
            return headers;
        };
    }
}
