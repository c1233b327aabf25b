/*
 * Checks BaseRestClient against a local TestServer. The request body is encoded as JSON, text or a
 * raw stream according to the Content-Type header passed in, including one that carries a charset.
 * The response is decoded by the type argument of an anonymous BaseResponseDeserializer subclass.
 * The test then covers the failure path: a 409 JSON answer raises
 * UnexpectedJsonResponseStatusError, a custom success checker accepts it, a custom error
 * deserializer's exception is thrown as is, and a headers supplier adds headers to a request.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.rest.client.base.BaseResponseDeserializer;
import com.vmware.rest.client.base.BaseRestClient;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.rest.client.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

/**
 * {@link BaseRestClient}: the body format follows the Content-Type each way.
 */
class BaseRestClientTest {

   @Test
   void exchangesByContentType() throws Exception {
      try (TestServer server = new TestServer();
           BaseRestClient client = new BaseRestClient(server.uri("127.0.0.1"), HttpClients.createDefault(),
                 new BasicCookieStore())) {
         // The trailing {} makes an anonymous subclass, which keeps the full generic type in its
         // superclass signature where erasure would otherwise drop it.
         Map<String, Integer> json = client.exchange(HttpMethod.POST, "/answer", Map.of("n", 1),
               Map.of("Content-Type", List.of("application/json")),
               new BaseResponseDeserializer<Map<String, Integer>>() {}).body;
         assertEquals(Map.of("n", 1), json);
         Map<String, Integer> withCharset = client.exchange(HttpMethod.POST, "/answer", Map.of("n", 2),
               Map.of("Content-Type", List.of("application/json; charset=UTF-8")),
               new BaseResponseDeserializer<Map<String, Integer>>() {}).body;
         assertEquals(Map.of("n", 2), withCharset);

         // The é checks that a non-ASCII character survives the text body in both directions.
         String text = client.exchange(HttpMethod.PUT, "/answer", "h\u00e9", Map.of("Content-Type", List.of("text/plain")),
               new BaseResponseDeserializer<String>() {}).body;
         assertEquals("h\u00e9", text);

         InputStream bytes = client.exchange(HttpMethod.POST, "/answer", new ByteArrayInputStream(new byte[]{1, 2}),
               Map.of("Content-Type", List.of("application/octet-stream")),
               new BaseResponseDeserializer<InputStream>() {}).body;
         // Index 1 is the second of the two bytes sent, so reading 2 there shows the bytes came
         // back in order; the caller closes the stream itself.
         assertEquals(2, bytes.readAllBytes()[1]);
         bytes.close();

         // The query asks the test server for status 409, a JSON content type and the URL-encoded
         // body {"e":1}.
         String errorPath = "/answer?code=409&type=application/json&body=%7B%22e%22%3A1%7D";
         UnexpectedJsonResponseStatusError error = assertThrows(UnexpectedJsonResponseStatusError.class,
               () -> client.exchange(HttpMethod.GET, errorPath, null, Map.of(), new BaseResponseDeserializer<Map<String, Integer>>() {}));
         assertEquals(1, error.responseBody.get("e").asInt());

         // withSuccessChecker returns a client that counts 409 as success, so the same answer is
         // now mapped into the body instead of thrown.
         Map<String, Integer> accepted = client.withSuccessChecker((code, reason) -> code == 409)
               .exchange(HttpMethod.GET, errorPath, null, Map.of(), new BaseResponseDeserializer<Map<String, Integer>>() {}).body;
         assertEquals(Map.of("e", 1), accepted);

         IllegalStateException mine = new IllegalStateException();
         // The exception built by the error deserializer is thrown as the very same instance.
         assertSame(mine, assertThrows(IllegalStateException.class, () -> client.withErrorDeserializer((c, r, h, b) -> mine)
               .exchange(HttpMethod.GET, errorPath, null, Map.of(), new BaseResponseDeserializer<String>() {})));

         // Null request headers still let the supplier's X-Test header through, which /echo
         // reports back.
         Map<String, String> echoed = client.withHeadersSupplier(() -> Map.of("X-Test", List.of("base")))
               .exchange(HttpMethod.GET, "/echo", null, null, new BaseResponseDeserializer<Map<String, String>>() {}).body;
         assertEquals("base", echoed.get("X-Test"));
      }
   }
}
