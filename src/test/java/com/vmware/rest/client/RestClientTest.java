/*
 * Exercises the JSON RestClient end to end against a fresh TestServer for each test. It covers
 * JSON bodies with their Accept and Content-Type headers, TypeReference results and DELETE with a
 * body. It also covers status errors mapped to JSON or text exceptions by content type and
 * charset, wrong content types, unmappable bodies and cookie storage. Further tests cover
 * Authenticator login during acquire and logout on close, and clients derived by
 * withHeadersSupplier and withApiVersion, which share the parent's cookies and close with it.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.exception.DeserializationException;
import com.vmware.rest.client.exception.InvalidResponseContentTypeError;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.rest.client.exception.UnexpectedTextResponseStatusError;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The JSON client as {@link RestFactory} gives it: calls, errors, cookies, sessions and derived clients.
 */
class RestClientTest {
   private final TestServer server;
   private final RestClient client;

   /**
    * JUnit creates a new instance per test method by default, so each test gets its own server and
    * client.
    */
   RestClientTest() throws Exception {
      server = new TestServer();
      client = server.acquire();
   }

   @AfterEach
   void stop() {
      // derivedClientsShareConnectionAndCookies has already closed the client, so a second close
      // here must not throw.
      client.close();
      server.close();
   }

   @Test
   void sendsAndMapsJson() {
      Map<?, ?> posted = client.post("/echo", Map.of("name", "a"), Map.class);
      assertEquals("POST", posted.get("method"));
      assertEquals("application/json", posted.get("Accept"));
      assertEquals("application/json", posted.get("Content-Type"));
      assertEquals("{\"name\":\"a\"}", posted.get("body"));

      Map<String, String> patched = client.patch("/echo", List.of(1, 2), new TypeReference<Map<String, String>>() {});
      assertEquals("PATCH", patched.get("method"));
      assertEquals("[1,2]", patched.get("body"));

      // The query asks for the JSON body {"n":7}; the number maps to an Integer, so the result
      // equals Map.of("n", 7).
      Map<String, Object> got = client.get("/answer?body=%7B%22n%22%3A7%7D&type=application/json",
            new TypeReference<Map<String, Object>>() {});
      assertEquals(Map.of("n", 7), got);

      // a DELETE carries its body, and a Void answer is closed and gives null
      assertNull(client.delete("/answer", Map.of("id", 3), Void.class));
      Map<?, ?> deleted = client.delete("/echo", Map.of("id", 3), Map.class);
      assertEquals("DELETE", deleted.get("method"));
      assertEquals("{\"id\":3}", deleted.get("body"));
   }

   @Test
   void errorsBecomeTypedExceptions() {
      UnexpectedJsonResponseStatusError json = assertThrows(UnexpectedJsonResponseStatusError.class,
            () -> client.get("/answer?code=404&type=application/json&body=%7B%22e%22%3A%22gone%22%7D", Map.class));
      assertEquals(404, json.code);
      assertEquals("Not Found", json.reason);
      assertEquals("gone", json.responseBody.get("e").asText());

      // The charset in the content type is honored: the two UTF-8 bytes of é decode to one
      // character.
      UnexpectedTextResponseStatusError utf8 = assertThrows(UnexpectedTextResponseStatusError.class,
            () -> client.get("/answer?code=500&type=text/plain;charset=UTF-8&body=d%C3%A9j", Map.class));
      assertEquals(500, utf8.code);
      assertEquals("d\u00e9j", utf8.responseBody);
      // Without a charset the same two bytes decode as two ISO-8859-1 characters, Ã and ©.
      UnexpectedTextResponseStatusError latin = assertThrows(UnexpectedTextResponseStatusError.class,
            () -> client.get("/answer?code=500&type=text/plain&body=d%C3%A9j", Map.class));
      assertEquals("d\u00c3\u00a9j", latin.responseBody);

      // A successful text/html answer is refused for a JSON call, and the exception keeps the
      // content type.
      InvalidResponseContentTypeError type = assertThrows(InvalidResponseContentTypeError.class,
            () -> client.get("/answer?type=text/html&body=x", Map.class));
      assertEquals("text/html", type.responseContentType);
      // A JSON array cannot become a Map, so mapping fails with DeserializationException.
      assertThrows(DeserializationException.class,
            () -> client.get("/answer?type=application/json&body=%5B1%5D", Map.class));
   }

   @Test
   void keepsAndSendsCookies() {
      // The server sets the cookie session=s1 with path /; the client stores it and sends it on
      // the next call.
      client.get("/answer?type=application/json&body=%7B%7D&cookie=session%3Ds1%3B%20Path%3D%2F", Map.class);
      assertEquals("s1", client.getCookie("session").orElse(null));
      assertEquals("session=s1", client.get("/echo", Map.class).get("Cookie"));

      client.setCookie("extra", "e2", "127.0.0.1", "/");
      String sent = (String) client.get("/echo", Map.class).get("Cookie");
      // Cookie order in the header is not fixed, so the header is split and compared as a set.
      assertEquals(Set.of("extra=e2", "session=s1"), Set.of(sent.split("; ")));
   }

   @Test
   void sessionLoginAndLogout() throws Exception {
      List<String> events = new ArrayList<>();
      Authenticator authenticator = new Authenticator() {
         @Override
         public <T extends AbstractRestClient> T login(T c) {
            // Login runs inside acquire and may already use the client; the string is sent as a
            // JSON string, quotes included.
            events.add("login " + ((RestClient) c).post("/echo", "secret", Map.class).get("body"));
            return c;
         }

         @Override
         public void logout(AbstractRestClient c) {
            events.add("logout " + ((RestClient) c).delete("/echo", null, Map.class).get("method"));
         }
      };
      RestClient session = new RestFactory().acquire(
            new RestSettings(server.uri("127.0.0.1"), 5000, 2, null, null, null, authenticator));
      assertEquals(List.of("login \"secret\""), events);
      session.close();
      assertEquals(List.of("login \"secret\"", "logout DELETE"), events);
      // After close the client refuses further calls with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> session.get("/echo", Map.class));

      List<RestClient> refused = new ArrayList<>();
      Authenticator refusing = new Authenticator() {
         @Override
         public <T extends AbstractRestClient> T login(T c) {
            refused.add((RestClient) c);
            throw new IllegalArgumentException("wrong password");
         }

         @Override
         public void logout(AbstractRestClient c) {
         }
      };
      // A failing login propagates out of acquire, and the client it received is left closed, as
      // the next assertion shows.
      assertThrows(IllegalArgumentException.class, () -> new RestFactory().acquire(
            new RestSettings(server.uri("127.0.0.1"), 5000, 2, null, null, null, refusing)));
      assertThrows(IllegalStateException.class, () -> refused.get(0).get("/echo", Map.class));
   }

   @Test
   void derivedClientsShareConnectionAndCookies() {
      client.setCookie("shared", "yes", "127.0.0.1", "/");
      RestClient tagged = client.withHeadersSupplier(() -> Map.of("X-Test", List.of("t1", "t2")));
      Map<?, ?> seen = tagged.get("/echo", Map.class);
      // Two values for one header arrive joined by a comma.
      assertEquals("t1,t2", seen.get("X-Test"));
      // The supplier's headers replace the default ones, so no Accept header is sent, while the
      // cookie store is still shared.
      assertNull(seen.get("Accept"));
      assertEquals("shared=yes", seen.get("Cookie"));

      RestClient versioned = tagged.withApiVersion("v2");
      assertEquals("v2", versioned.apiVersion);
      assertEquals("t1,t2", versioned.get("/echo", Map.class).get("X-Test"));
      // Closing the parent also disables every client derived from it.
      client.close();
      assertThrows(IllegalStateException.class, () -> versioned.get("/echo", Map.class));
   }
}
