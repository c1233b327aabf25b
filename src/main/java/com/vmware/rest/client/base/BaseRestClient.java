/*
 * Performs REST calls by serializing a parameter according to the request headers, sending it
 * through the inherited genericExchange, and converting the raw InputStream response with a
 * success checker, a response deserializer and an error deserializer. Each with method builds a
 * new client sharing the same base URI, HTTP client and cookie store, replacing only one extension
 * point. The default overrides supply the 2XX success check, the JSON-first error deserializer and
 * an empty headers supplier.
 */
package com.vmware.rest.client.base;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.converters.DefaultConverter;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.http.SuccessChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Super-class receiving some most important parameters and relying on some default settings while implementing
 * actual REST methods.
 */
public class BaseRestClient extends AbstractRestClient {
    public BaseRestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore) {
        super(baseURI, httpClient, cookieStore);
    }

    protected BaseRestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                             SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
                             HeadersSupplier defaultHeadersSupplier) {
        super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, null);
    }

    /**
     * The same headers drive both the body format and the request sent; for example a Content-Type
     * of application/json makes param be written as JSON.
     */
    public <P, R> Response<R> exchange(HttpMethod method, String relativeURL, P param,
                                       Map<String, List<String>> headers,
                                       ResponseDeserializer<R> responseDeserializer) {
        try {
            // try-with-resources closes the serialized body after the exchange; a null body, from
            // no param or no Content-Type, is allowed because a null resource is not closed.
            try (InputStream requestBody = new BaseRequestSerializer(headers).serialize(param)) {
                Response<InputStream> response = genericExchange(method, relativeURL, requestBody, headers);
                // Uses this instance's success checker and error deserializer, so clients made by
                // withSuccessChecker or withErrorDeserializer apply theirs here.
                return convert(response, defaultSuccessChecker, responseDeserializer, defaultErrorDeserializer);
            }
        } catch (IOException e) {
            // I/O errors, including failure to close the request body, surface as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

        /**
         * Create new instance with customized extension point
         *
         * @param successChecker successChecker to use
         * @return the new instance
         */
    public BaseRestClient withSuccessChecker(SuccessChecker successChecker) {
        return new BaseRestClient(baseURI, httpClient, cookieStore, successChecker, defaultErrorDeserializer,
                defaultHeadersSupplier);
    }

    /**
     * Create new instance with customized extension point
     *
     * @param errorDeserializer errorDeserializer to use
     * @return the new instance
     */
    public BaseRestClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return new BaseRestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, errorDeserializer,
                defaultHeadersSupplier);
    }

    /**
     * Create new instance with customized extension point
     *
     * @param headerSupplier headersSupplier to use
     * @return the new instance
     */
    @Override
    public BaseRestClient withHeadersSupplier(HeadersSupplier headerSupplier) {
        return new BaseRestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                headerSupplier);
    }

    @Override
    protected SuccessChecker defaultSuccessChecker() {
        return DefaultConverter.defaultSuccessChecker;
    }

    @Override
    protected ErrorDeserializer defaultErrorDeserializer() {
        // A new instance per call; the class keeps no state.
        return new BaseErrorDeserializer();
    }

    @Override
    protected HeadersSupplier defaultHeadersSupplier() {
        // Adds no extra headers by default.
        return () -> Collections.emptyMap();
    }
}
