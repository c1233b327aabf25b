/*
 * Writes TRACE-level log lines that replay an outgoing request as a curl command. A request body
 * has to go through wrapEntity before it is sent, so that CurlEntityWrapper can copy the bytes as
 * the client writes them. logRequest then reads that copy back as Base64 and logs an echo | base64
 * -d | curl pipeline. If it runs before the body has been written, or the body was never wrapped,
 * the command is logged without -d. When TRACE is off, both methods return at once and nothing is
 * wrapped or buffered.
 */
package com.vmware.rest.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurlLogger {

    private static final Logger log = LoggerFactory.getLogger(CurlLogger.class);

    /**
     * The log level is checked here, when the entity is wrapped, so the in-memory copy is only
     * paid for while TRACE is on.
     */
    public static HttpEntity wrapEntity(HttpEntity httpEntity) {
        if (!log.isTraceEnabled()) {
            return httpEntity;
        }

        return new CurlEntityWrapper(httpEntity);
    }

    public static void logRequest(HttpRequestBase request) {
        if (!log.isTraceEnabled()) {
            return;
        }

        String body = null;

        if (request instanceof HttpEntityEnclosingRequest) {
            body = formatBody((HttpEntityEnclosingRequest) request);
        }

        if (body == null) {
            log.trace("curl {} -X {} '{}'",formatHeaders(request), request.getMethod(), request.getURI());
        } else {
            // The body is logged as Base64 so that binary or quote-containing bytes survive the
            // shell; base64 -d restores them and curl reads them from stdin through -d @-.
            log.trace("echo {} | base64 -d | curl {} -X {} -d @- '{}'",
                    body, formatHeaders(request), request.getMethod(), request.getURI());
        }
    }

    private static String formatBody(HttpEntityEnclosingRequest request) {

        // Only entities wrapped by wrapEntity can be shown; any other entity, or none, gives null
        // and the body-less form above.
        if (request.getEntity() instanceof CurlEntityWrapper) {
            return ((CurlEntityWrapper) request.getEntity()).getBase64Body();
        } else {
            return null;
        }
    }

    private static String formatHeaders(HttpRequestBase request) {
        StringBuilder sb = new StringBuilder();

        Header[] allHeaders = request.getAllHeaders();

        // Each header becomes -H followed by the header's toString in single quotes, with one
        // space between entries and none after the last; a request with no headers gives an empty
        // string.
        for (int i = 0; i < allHeaders.length; i++) {
            sb.append("-H ");
            sb.append("\'");
            sb.append(allHeaders[i].toString());
            sb.append("\'");
            if (i != allHeaders.length - 1) {
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    // Captures the written body so it can be logged after the request was sent
    private static class CurlEntityWrapper extends HttpEntityWrapper {

        /**
         * Replaced on every writeTo, so after a repeated write it holds only the latest copy; it
         * stays null until the first write.
         */
        private Base64StreamWrapper wrapper;

        public CurlEntityWrapper(HttpEntity wrappedEntity) {
            super(wrappedEntity);
        }

        @Override
        public void writeTo(OutputStream outStream) throws IOException {
            // The wrapper passes every byte to the real stream and keeps a copy, so what is sent
            // is unchanged while the body is captured.
            wrapper = new Base64StreamWrapper(outStream);
            super.writeTo(wrapper);
        }

        public String getBase64Body() {
            return wrapper != null ? wrapper.getBase64Result() : null;
        }

    }

    // Tees everything written to the original stream into an in-memory buffer
    private static class Base64StreamWrapper extends OutputStream {

        private final OutputStream original;
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        private Base64StreamWrapper(OutputStream original) {
            this.original = original;
        }

        @Override
        public void write(int b) throws IOException {
            original.write(b);
            bos.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            original.write(b);
            bos.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            original.write(b, off, len);
            bos.write(b, off, len);
        }

        /**
         * close and flush reach only the original stream, so the buffered copy stays readable
         * after the request has been sent.
         */
        @Override
        public void close() throws IOException {
            original.close();
        }

        @Override
        public void flush() throws IOException {
            original.flush();
        }

        /**
         * Encodes everything captured so far; if nothing was written, the result is an empty
         * string.
         */
        public String getBase64Result() {
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        }
    }
}
