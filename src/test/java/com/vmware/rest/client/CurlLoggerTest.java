/*
 * Captures standard error while the client posts and gets /echo. It checks that each request is
 * logged as a runnable curl command with Accept, Content-Type, method and full URL. A POST body
 * travels base64-encoded and piped into curl through -d @-, and the test decodes it back to the
 * JSON it sent.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.rest.client.http.CurlLogger;
import com.vmware.rest.client.json.RestClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The curl-style trace of {@link CurlLogger}, at TRACE by src/test/resources/simplelogger.properties.
 */
class CurlLoggerTest {

   @Test
   void logsRequestsAsCurlCommands() throws Exception {
      try (TestServer server = new TestServer(); RestClient client = server.acquire()) {
         String log = TestServer.stderrOf(() -> {
            client.post("/echo", List.of("it's"), Map.class);
            client.get("/echo", Map.class);
         });
         // The body holds an apostrophe; as base64 it needs no shell quoting inside the
         // single-quoted command.
         Matcher post = Pattern.compile("CurlLogger - echo (\\S+) \\| base64 -d \\| curl -H 'Accept: application/json' "
               + "-H 'Content-Type: application/json' -X POST -d @- '" + server.uri("127.0.0.1") + "/echo'").matcher(log);
         assertTrue(post.find(), log);
         assertEquals("[\"it's\"]", new String(Base64.getDecoder().decode(post.group(1)), StandardCharsets.UTF_8));
         assertTrue(log.contains("CurlLogger - curl -H 'Accept: application/json' -X GET '"
               + server.uri("127.0.0.1") + "/echo'"), log);
      }
   }
}
