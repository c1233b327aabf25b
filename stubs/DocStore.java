/*
 * Stand-in server for the example: an in-memory JSON document store, JDK only, on 127.0.0.1.
 * It is not part of the library. Run it with: java stubs/DocStore.java PORT (0 picks a free port).
 *
 * POST or PUT to a path stores the request body there and answers it back; PATCH replaces it;
 * GET answers the stored body as application/json, or 404 with a JSON error body; DELETE removes
 * it and answers 204. Every answer sets the cookie "requests" to the number of requests served.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DocStore {
   private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
   private final AtomicInteger requests = new AtomicInteger();

   public static void main(String[] args) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
      server.createContext("/", new DocStore()::handle);
      server.start();
      System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
   }

   private void handle(HttpExchange ex) throws IOException {
      String path = ex.getRequestURI().getPath();
      byte[] body = ex.getRequestBody().readAllBytes();
      ex.getResponseHeaders().add("Set-Cookie", "requests=" + requests.incrementAndGet() + "; Path=/");
      switch (ex.getRequestMethod()) {
         case "POST":
         case "PUT":
         case "PATCH":
            documents.put(path, body);
            answer(ex, 200, body);
            break;
         case "GET":
            byte[] stored = documents.get(path);
            if (stored == null) {
               answer(ex, 404, ("{\"error\":\"no document at " + path + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            else {
               answer(ex, 200, stored);
            }
            break;
         case "DELETE":
            documents.remove(path);
            ex.sendResponseHeaders(204, -1);
            ex.close();
            break;
         default:
            answer(ex, 405, ("{\"error\":\"method not allowed\"}").getBytes(StandardCharsets.UTF_8));
      }
   }

   private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
      ex.getResponseHeaders().add("Content-Type", "application/json");
      ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
   }
}
