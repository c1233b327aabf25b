/*
 * Serves tests on a loopback port, counting each request in hits and choosing an answer by path
 * prefix: echo reports what was received as JSON, bytes sends a generated payload, slow delays a
 * fixed answer, and any other path takes status, type and body from the query or the request.
 * Every branch ends in answer, which sets headers, writes the body and closes the exchange.
 * acquire builds a client aimed at this server, and stderrOf captures log output around an action.
 */
package com.vmware.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loopback HTTP server for the tests; every answer is computed from the request:
 * <ul>
 * <li>{@code /echo}: JSON naming the method, some headers and the body received;</li>
 * <li>{@code /answer?code=&type=&body=&cookie=}: that status, Content-Type and body, defaulting to the
 * request's own Content-Type and body, with {@code cookie} as Set-Cookie;</li>
 * <li>{@code /bytes/N}: N bytes of octet-stream;</li>
 * <li>{@code /slow}: answers after one second.</li>
 * </ul>
 */
public class TestServer implements AutoCloseable {
   public final HttpServer server;
   public final AtomicInteger hits = new AtomicInteger();

   public TestServer() throws IOException {
      // Port 0 lets the system pick a free port.
      this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
   }

   public TestServer(HttpServer server) {
      this.server = server;
      server.createContext("/", this::handle);
      // Started here, so every instance must be closed to free the port.
      server.start();
   }

   public URI uri(String host) {
      // Passing an HttpsServer to the other constructor yields https URIs.
      String scheme = server instanceof HttpsServer ? "https" : "http";
      // The host is a parameter so tests can reach the same port under another name.
      return URI.create(scheme + "://" + host + ":" + server.getAddress().getPort());
   }

   public RestClient acquire() {
      return new RestFactory().acquire(new RestSettings(uri("127.0.0.1"), 5000, 4, null, null, null, null));
   }

   private void handle(HttpExchange ex) throws IOException {
      hits.incrementAndGet();
      // The body is read up front so every branch, including echo, can use it.
      byte[] body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = new LinkedHashMap<>();
      String rawQuery = ex.getRequestURI().getRawQuery();
      for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
         // Limit 2 keeps later equals signs in the value, so a=b=c maps a to b=c; only values are
         // decoded, and a repeated key keeps its last value.
         String[] kv = pair.split("=", 2);
         query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
      if (path.startsWith("/echo")) {
         Map<String, String> seen = new LinkedHashMap<>();
         seen.put("method", ex.getRequestMethod());
         for (String name : new String[]{"Accept", "Content-Type", "Cookie", "X-Test"}) {
            // Absent headers are recorded as null.
            seen.put(name, ex.getRequestHeaders().getFirst(name));
         }
         seen.put("body", new String(body, StandardCharsets.UTF_8));
         answer(ex, 200, "application/json", new ObjectMapper().writeValueAsBytes(seen));
      }
      else if (path.startsWith("/bytes/")) {
         // Everything after /bytes/ is the length, so /bytes/10 sends ten bytes.
         byte[] bytes = new byte[Integer.parseInt(path.substring(7))];
         for (int i = 0; i < bytes.length; i++) {
            // Values cycle through 0 to 250.
            bytes[i] = (byte) (i % 251);
         }
         answer(ex, 200, "application/octet-stream", bytes);
      }
      else if (path.startsWith("/slow")) {
         try {
            Thread.sleep(1000);
         }
         catch (InterruptedException e) {
            // Restores the interrupt flag and still answers.
            Thread.currentThread().interrupt();
         }
         answer(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
      }
      else {
         // Response headers must be added before answer sends them.
         if (query.containsKey("cookie")) {
            ex.getResponseHeaders().add("Set-Cookie", query.get("cookie"));
         }
         // Without a type parameter the request's Content-Type is reused; if that is absent too,
         // answer sends none.
         answer(ex, Integer.parseInt(query.getOrDefault("code", "200")),
               query.getOrDefault("type", ex.getRequestHeaders().getFirst("Content-Type")),
               query.containsKey("body") ? query.get("body").getBytes(StandardCharsets.UTF_8) : body);
      }
   }

   public static void answer(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
      if (contentType != null) {
         ex.getResponseHeaders().add("Content-Type", contentType);
      }
      // A length of -1 tells HttpExchange there is no body; 0 would mean chunked.
      ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
   }

   /**
    * Runs the action and returns what it printed to System.err, where slf4j-simple logs.
    */
   public static String stderrOf(Runnable action) {
      PrintStream original = System.err;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
      try {
         action.run();
      }
      finally {
         // Restored in finally, so a failing action cannot leave System.err redirected.
         System.setErr(original);
      }
      return captured.toString(StandardCharsets.UTF_8);
   }

   @Override
   public void close() {
      // Stops at once without waiting for exchanges in progress.
      server.stop(0);
   }
}
