package com.vmware.rest.client;

import com.vmware.exception.CommunicationException;
import com.vmware.exception.converter.ClientExceptionConverter;
import com.vmware.resource.Resource;
import com.vmware.rest.client.converters.DefaultConverter;
import com.vmware.rest.client.exception.RestClientException;
import com.vmware.rest.client.http.ApacheRequestFactory;
import com.vmware.rest.client.http.CurlLogger;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.http.SuccessChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for REST clients: sends requests through a shared Apache HTTP client, turns raw responses
 * into typed responses or exceptions, and exposes the cookie store used for session state.
 */
public abstract class AbstractRestClient extends Resource {

   /**
    * Base URI of this REST client.
    */
   public final URI baseURI;

   /**
    * HTTP client for sending requests to REST server.
    */
   protected final CloseableHttpClient httpClient;

   /**
    * Cookie storage.
    */
   protected final CookieStore cookieStore;

   /**
    * Default success checker for HTTP responses.
    */
   public final SuccessChecker defaultSuccessChecker;
   /**
    * Default error deserializer.
    */
   public final ErrorDeserializer defaultErrorDeserializer;
   /**
    * Default headers supplier.
    */
   public final HeadersSupplier defaultHeadersSupplier;

   /**
    * API version identifier.
    */
   public final String apiVersion;

   private static final Logger log = LoggerFactory.getLogger(AbstractRestClient.class);

   /**
    * Passing nulls makes the main constructor fall back to the overridable default checker, error
    * deserializer and headers supplier, and leaves apiVersion null.
    */
   public AbstractRestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore) {
      this(baseURI, httpClient, cookieStore, null, null, null, null);
   }

   public AbstractRestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                             SuccessChecker defaultSuccessChecker,
                             ErrorDeserializer defaultErrorDeserializer,
                             HeadersSupplier defaultHeadersSupplier,
                             String apiVersion) {
      this.baseURI = baseURI;
      this.httpClient = httpClient;
      this.cookieStore = cookieStore;
      // The default factory methods are called from the constructor, so a subclass override runs
      // before that subclass's own fields are set and must not depend on them.
      this.defaultSuccessChecker = defaultSuccessChecker != null ?
            defaultSuccessChecker : defaultSuccessChecker();
      this.defaultErrorDeserializer = defaultErrorDeserializer != null ?
            defaultErrorDeserializer : defaultErrorDeserializer();
      this.defaultHeadersSupplier = defaultHeadersSupplier != null ?
            defaultHeadersSupplier : defaultHeadersSupplier();
      this.apiVersion = apiVersion;
   }

   /**
    * Sends an HTTP request and obtains HTTP response.
    *
    * @param method      HTTP method
    * @param path        path to the requested resource to append to the base URI
    * @param requestBody if not null, will be sent as request body
    * @param headers     optional HTTP headers; if null, the default headers are sent
    * @return the received response
    */
   public Response<InputStream> genericExchange(HttpMethod method, String path, InputStream requestBody,
                                                Map<String, List<String>> headers) {
      // The stream is wrapped lazily and only when present, so a null body stays null and the
      // request is sent without an entity.
      return genericExchange(method, path,
            requestBody == null ? null : () -> new InputStreamEntity(requestBody),
            headers);
   }

   protected HttpRequestBase mkApacheRequest(HttpMethod method, String path) {
      return ApacheRequestFactory.createRequest(method, baseURI, path);
   }

   /**
    * Sends an HTTP request and obtains HTTP response.
    *
    * @param method      HTTP method
    * @param path        path to the requested resource to append to the base URI
    * @param requestBody if not null, will be sent as request body
    * @param headers     optional HTTP headers; if null, the default headers are sent
    * @return the received response
    */
   public Response<InputStream> genericExchange(HttpMethod method, String path, RequestBodyProvider requestBody,
                                                Map<String, List<String>> headers) {
      return genericExchange(mkApacheRequest(method, path), requestBody, headers);
   }

   /**
    * Sends an HTTP request and obtains HTTP response.
    *
    * @param request     the HTTP request
    * @param requestBody if not null, will be sent as request body
    * @param headers     optional HTTP headers; if null, the default headers are sent
    * @return the received response
    */
   public Response<InputStream> genericExchange(HttpRequestBase request, RequestBodyProvider requestBody,
                                                Map<String, List<String>> headers) {
      if (requestBody != null) {
         if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
            // The entity is wrapped so the curl-style logger can record the body as it is sent.
            entityRequest.setEntity(CurlLogger.wrapEntity(requestBody.httpEntity()));
         }
         else {
            // A body given to a method that cannot carry one fails before anything is sent,
            // instead of being silently dropped.
            throw new RestClientException(null, new IllegalArgumentException("Request body not allowed for method: "
                  + request.getMethod()));
         }
      }
      if (headers == null) {
         // Passing explicit headers replaces the defaults entirely; they are not merged. An empty
         // map sends no extra headers.
         headers = defaultHeadersSupplier.get();
      }
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
         // Several values for one name go out as a single comma-joined header, e.g. ["a","b"]
         // becomes "a,b".
         request.addHeader(entry.getKey(), String.join(",", entry.getValue()));
      }

      CloseableHttpResponse response;
      // The start time is read only when trace is on; otherwise start stays 0 and no duration is
      // logged.
      long start = 0;
      if (log.isTraceEnabled()) {
         start = System.currentTimeMillis();
      }
      try {
         response = httpClient.execute(request);
         // The request is logged only after a successful execute, so failed requests are not
         // written to the curl log.
         CurlLogger.logRequest(request);
         if (log.isTraceEnabled()) {
            log.trace("Request to {} {} succeeded in {} ms",
                  request.getMethod(), request.getURI(), System.currentTimeMillis() - start);
         }
      }
      catch (Exception e) {
         if (log.isTraceEnabled()) {
            log.trace("Request to {} {} failed in {} ms",
                     request.getMethod(), request.getURI(), System.currentTimeMillis() - start);
         }
         // Every failure from execute, checked or not, is rethrown through the converter, so
         // callers see the client's exception types.
         throw ClientExceptionConverter.convertException(e);
      }

      InputStream stream;
      try {
         // The body stream is left open for the caller to consume; a response with no entity
         // yields a null body.
         stream = response.getEntity() == null ? null : response.getEntity().getContent();
      }
      catch (IOException e) {
         throw new CommunicationException(e.getMessage(), e);
      }

      // collect response headers, looked up case-insensitively by name
      Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (Header header : response.getAllHeaders()) {
         // Repeated headers keep every value in arrival order under one key.
         List<String> values = responseHeaders.computeIfAbsent(header.getName(),
               k -> new ArrayList<>());
         values.add(header.getValue());
      }
      return new Response<>(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(),
            responseHeaders, stream);
   }

   /**
    * Converts HTTP response received from {@link #genericExchange(HttpMethod,
    * String, InputStream, Map)} to the response.
    *
    * @param genericResponse generic response
    * @param successChecker  the success checker to determine if the HTTP response is successful
    * @param <R>             declared class of the response body
    * @return converted response or the appropriate exception
    */
   public <R> Response<R> convert(Response<InputStream> genericResponse,
                                  SuccessChecker successChecker,
                                  ResponseDeserializer<R> responseDeserializer,
                                  ErrorDeserializer errorDeserializer) {
      boolean success = successChecker.isOk(genericResponse.code, genericResponse.reason);
      Response<R> response;
      if (success) {
         response = new Response<>(
               genericResponse.code,
               genericResponse.reason,
               genericResponse.headers,
               responseDeserializer.deserialize(genericResponse.headers, genericResponse.body)
         );
      }
      else {
         // A missing Content-Length is read as 0. A value that is not a number throws
         // NumberFormatException here, before the error deserializer runs.
         long contentLength = Long.parseLong(
               genericResponse.headers.getOrDefault("Content-Length",
                  Collections.singletonList("0")).get(0));
         // A length of 0 or less only logs a warning; the error deserializer is still called with
         // the possibly empty body.
         if (contentLength <= 0) {
            log.warn("The HTTP response has no body. Code = {}, reason = {}", genericResponse.code,
                  genericResponse.reason);
         }
         // An unsuccessful response always ends in an exception, so this method returns only on
         // success.
         throw errorDeserializer.deserialize(genericResponse.code, genericResponse.reason,
               genericResponse.headers, genericResponse.body);
      }
      return response;
   }

   /**
    * Retrieves a value of the provided cookie.
    *
    * @param cookie the desired cookie name
    * @return the cookie value, if present
    */
   public Optional<String> getCookie(String cookie) {
      // If several stored cookies share the name, any one of them may be returned, whatever its
      // domain or path.
      return cookieStore.getCookies().stream()
            .filter(c -> cookie.equals(c.getName()))
            .map(Cookie::getValue)
            .findAny();
   }

   /**
    * Stores a cookie to be sent with all subsequent requests.
    *
    * @param name   name of the cookie to set
    * @param value  value of the cookie to set
    * @param domain domain for which the cookie will be sent
    * @param path   path for which the cookie will be sent
    */
   public void setCookie(String name, String value, String domain, String path) {
      BasicClientCookie cookie = new BasicClientCookie(name, value);
      cookie.setPath(path);
      cookie.setDomain(domain);
      cookieStore.addCookie(cookie);
   }

   /**
    * The base class does not support derived copies; subclasses that do must override this.
    */
   public AbstractRestClient withHeadersSupplier(HeadersSupplier supplier) {
      throw new UnsupportedOperationException();
   }

   public AbstractRestClient withApiVersion(String apiVersion) {
      throw new UnsupportedOperationException();
   }

   protected SuccessChecker defaultSuccessChecker() {
      return DefaultConverter.defaultSuccessChecker;
   }

   protected ErrorDeserializer defaultErrorDeserializer() {
      return DefaultConverter.defaultErrorDeserializer;
   }

   protected HeadersSupplier defaultHeadersSupplier() {
      // With no default headers, requests carry only what the HTTP client adds itself.
      return () -> Collections.emptyMap();
   }
}
