/*
 * Covers genericExchange, which returns the raw Response with code, reason, headers and an
 * InputStream body. It also covers convert, which applies a caller's success check, body mapper
 * and error mapper to such a response. Two further tests are included. One shows that a body on
 * GET is refused with a RestClientException before anything reaches the server. The other shows
 * that both a closed port and a read time-out surface as CommunicationException.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.exception.CommunicationException;
import com.vmware.rest.client.converters.DefaultConverter;
import com.vmware.rest.client.exception.RestClientException;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;

/**
 * The raw exchange of {@link AbstractRestClient} and its conversion.
 */
class GenericExchangeTest {

   @Test
   void exchangesAndConverts() throws Exception {
      try (TestServer server = new TestServer(); RestClient client = server.acquire()) {
         Response<InputStream> raw = client.genericExchange(HttpMethod.PUT, "/answer?code=201",
               new ByteArrayInputStream("raw".getBytes(StandardCharsets.UTF_8)),
               Map.of("Content-Type", List.of("text/plain")));
         assertEquals(201, raw.code);
         assertEquals("Created", raw.reason);
         // The mixed-case lookup still finds Content-Type, so response header names are matched
         // without regard to case.
         assertEquals(List.of("text/plain"), raw.headers.get("content-TYPE"));
         assertEquals("raw", new String(raw.body.readAllBytes(), StandardCharsets.UTF_8));
         // The raw body stream belongs to the caller, who must close it.
         raw.body.close();

         RuntimeException refused = new IllegalStateException("refused");
         // Here the body comes from a supplier of an HttpEntity instead of a stream; 202 passes
         // the checker, so the body mapper runs and yields "text/plain:p".
         Response<String> converted = client.convert(
               client.genericExchange(HttpMethod.POST, "/answer?code=202", () -> new StringEntity("p", StandardCharsets.UTF_8),
                     Map.of("Content-Type", List.of("text/plain"))),
               (code, reason) -> code == 202,
               (headers, body) -> headers.get("Content-Type").get(0) + ":" + new String(DefaultConverter.readResponse(body)),
               (code, reason, headers, body) -> refused);
         assertEquals("text/plain:p", converted.body);
         // A 200 answer fails a checker that accepts only 202, so the error mapper's exception is
         // thrown although 200 is a success in HTTP terms.
         assertSame(refused, assertThrows(IllegalStateException.class, () -> client.convert(
               client.genericExchange(HttpMethod.GET, "/answer?code=200&body=x", (InputStream) null, Map.of()),
               (code, reason) -> code == 202, (headers, body) -> null, (code, reason, headers, body) -> refused)));
      }
   }

   @Test
   void bodyOnGetIsRefusedBeforeSending() throws Exception {
      try (TestServer server = new TestServer(); RestClient client = server.acquire()) {
         RestClientException e = assertThrows(RestClientException.class, () -> client.genericExchange(HttpMethod.GET,
               "/echo", new ByteArrayInputStream(new byte[1]), null));
         assertInstanceOf(IllegalArgumentException.class, e.getCause());
         // A hit count of 0 shows the GET body was rejected before any request was sent.
         assertEquals(0, server.hits.get());
      }
   }

   @Test
   void unreachableServerThrowsCommunicationException() throws Exception {
      int closedPort;
      // Port 0 lets the OS pick a free port; once the socket closes nothing listens there, so
      // connecting is refused.
      try (ServerSocket socket = new ServerSocket(0)) {
         closedPort = socket.getLocalPort();
      }
      RestSettings refused = new RestSettings(URI.create("http://127.0.0.1:" + closedPort), 2000, 1, null, null, null, null);
      try (RestClient client = new RestFactory().acquire(refused)) {
         assertThrows(CommunicationException.class, () -> client.genericExchange(HttpMethod.GET, "/", (InputStream) null, null));
      }
      // The same settings, pointed at the live server with a 200 ms time-out, call /slow, which
      // the test expects to answer too late; the cause is then a SocketTimeoutException.
      try (TestServer server = new TestServer();
           RestClient client = new RestFactory().acquire(refused.withBaseUri(server.uri("127.0.0.1")).withTimeout(200))) {
         CommunicationException e = assertThrows(CommunicationException.class,
               () -> client.genericExchange(HttpMethod.GET, "/slow", (InputStream) null, null));
         assertInstanceOf(SocketTimeoutException.class, e.getCause());
      }
   }
}
