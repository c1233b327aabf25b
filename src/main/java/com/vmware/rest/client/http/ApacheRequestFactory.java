/*
 * Builds Apache HttpClient request objects from an HttpMethod and a path relative to a base URI. A
 * static table maps each enum constant to a constructor lambda, and createRequest joins the base
 * and path with appendURI before applying that lambda. DELETE is built as the nested
 * HttpRequestWithBody, so a DELETE request can carry an entity.
 */
package com.vmware.rest.client.http;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

public class ApacheRequestFactory {

    /**
     * Filled once in the static block with a factory for each of the eight HttpMethod constants,
     * so the lookup in createRequest finds an entry for every enum value.
     */
    private static final Map<HttpMethod, Function<URI, HttpRequestBase>> method2request;

    static {
        method2request = new HashMap<>();
        method2request.put(HttpMethod.GET, uri -> new HttpGet(uri));
        method2request.put(HttpMethod.DELETE, uri -> new HttpRequestWithBody("DELETE", uri));
        method2request.put(HttpMethod.HEAD, uri -> new HttpHead(uri));
        method2request.put(HttpMethod.OPTIONS, uri -> new HttpOptions(uri));
        method2request.put(HttpMethod.PATCH, uri -> new HttpPatch(uri));
        method2request.put(HttpMethod.PUT, uri -> new HttpPut(uri));
        method2request.put(HttpMethod.POST, uri -> new HttpPost(uri));
        method2request.put(HttpMethod.TRACE, uri -> new HttpTrace(uri));
    }

    public static HttpRequestBase createRequest(HttpMethod method, URI baseURI, String path) {
        return method2request.get(method).apply(appendURI(baseURI, path));
    }

    public static URI appendURI(URI baseURI, String path) {
        // A null, empty or whitespace-only path returns the base URI unchanged.
        if (path == null || "".equals(path.trim())) {
            return baseURI;
        }
        return URI.create(baseURI.toString() + path);
    }

    // Request with an arbitrary method name that may carry an entity (used for DELETE with a body)
    public static class HttpRequestWithBody extends HttpEntityEnclosingRequestBase {

        public final String method;

        public HttpRequestWithBody(final String method, final URI uri) {
            super();
            setURI(uri);
            this.method = method;
        }

        @Override
        public String getMethod() {
            return method;
        }
    }
}
