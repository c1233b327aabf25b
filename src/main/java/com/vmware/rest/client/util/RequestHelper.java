/*
 * Static helpers for REST requests made through RestClient: streaming a GET response body into a
 * file or stream, reading a file into bytes, turning path templates into format strings,
 * URL-encoding, and building query URIs from name/value pairs. Download overloads without a
 * progress callback pass null. The file variant opens and closes its own output, while the stream
 * variant does not close the caller's stream itself. Checked IO, URI and encoding exceptions are
 * rethrown unchecked.
 */
package com.vmware.rest.client.util;

import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class RequestHelper {
    public static void downloadFile(RestClient client, String path, Map<String, List<String>> headers, File downloadTo) {
        downloadFile(client, path, headers, downloadTo, null);
    }

    public static void downloadFile(RestClient client, String path, Map<String, List<String>> headers, File downloadTo, Runnable onProgress) {
        // try-with-resources closes the file even when the download throws; FileOutputStream
        // truncates a file that already exists.
        try (final FileOutputStream fos = new FileOutputStream(downloadTo)) {
            downloadFileToOutputStream(client, path, headers, fos, onProgress);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void downloadFileToOutputStream(RestClient client, String path, Map<String, List<String>> headers, OutputStream downloadToStream) {
        downloadFileToOutputStream(client, path, headers, downloadToStream, null);
    }

    public static void downloadFileToOutputStream(RestClient client, String path, Map<String, List<String>> headers, OutputStream downloadToStream, Runnable onProgress) {
        // Sends a GET with null for the other request arguments. The response handler copies the
        // body into the stream and runs onProgress after each chunk, and errors go to the client's
        // default error deserializer.
        client.exchange(HttpMethod.GET, path, null, headers, null, null,
                (hdrs, response) -> StreamUtil.copyStream(response, downloadToStream, onProgress),
                client.defaultErrorDeserializer);
    }

    public static byte[] fileToByteArray(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String pathToFmt(String path) {
        // Each brace-delimited placeholder becomes %s for String.format. For example,
        // "/vm/{id}/disk/{diskId}" gives "/vm/%s/disk/%s".
        return path.replaceAll("\\{[^\\}]*\\}", "%s");
    }


    public static URI buildUri(String baseUri, List<NameValuePair> pairs) {
        try {
            URIBuilder builder = new URIBuilder(baseUri);
            // A null or empty list leaves the base URI with no added query parameters.
            if (pairs != null && pairs.size() > 0) {
                builder.addParameters(pairs);
            }

            return builder.build();
        } catch (URISyntaxException e) {
            // The exception message is the rejected base URI; the URISyntaxException cause is not
            // attached.
            throw new IllegalArgumentException(baseUri);
        }
    }

    public static String encode(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static URI buildUri(String baseUri, String name, boolean b) {
        return buildUri(baseUri, Collections.singletonList(buildNameValuePair(name, Boolean.toString(b))));
    }

    public static URI buildUri(String baseUri, String name, String value) {
        return buildUri(baseUri, Collections.singletonList(buildNameValuePair(name, value)));
    }

    public static URI buildUri(String baseUri, String name, Optional<String> value) {
        // A null or absent Optional yields the base URI with no parameter, rather than the name
        // with an empty value.
        if (value == null || !value.isPresent()) {
            return buildUri(baseUri, Collections.emptyList());
        }
        return buildUri(baseUri, name, value.get());
    }

    public static NameValuePair buildNameValuePair(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    public static NameValuePair buildNameValuePair(String name, Integer value) {
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        // Concatenation gives the decimal form; for example, 42 becomes "42".
        return new BasicNameValuePair(name, "" + value);
    }

    public static NameValuePair buildNameValuePair(String name, Long value) {
        if (value == null) {
            throw new IllegalArgumentException("value can't be null");
        }
        return new BasicNameValuePair(name, "" + value);
    }
}
