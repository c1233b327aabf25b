/*
 * Runs a full round trip against the server whose base URI is the first program argument. It posts
 * a JSON document, reads it back both untyped and through a TypeReference, patches it, prints a
 * cookie, and downloads the document to a temporary file. It then shows a missing document and a
 * deleted one both surfacing as UnexpectedJsonResponseStatusError with status code and JSON body.
 * Every call goes through one RestClient held in try-with-resources, so the client is closed even
 * when a step throws.
 */
import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.util.RequestHelper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stores, reads, changes, downloads and deletes a JSON document on the server given as argument.
 */
public class Example {
   public static void main(String[] args) throws Exception {
      RestSettings settings = new RestSettings(URI.create(args[0]), 5000, 4, null, null, null, null);
      try (RestClient client = new RestFactory().acquire(settings)) {
         Map<?, ?> posted = client.post("/docs/1", Map.of("title", "First", "tags", List.of("a", "b")), Map.class);
         System.out.println("posted:     " + posted);
         System.out.println("read:       " + client.get("/docs/1", Map.class));
         Map<String, Object> typed = client.get("/docs/1", new TypeReference<Map<String, Object>>() {});
         System.out.println("tags:       " + typed.get("tags"));
         System.out.println("patched:    " + client.patch("/docs/1", Map.of("title", "Second"), Map.class));
         // getCookie returns an Optional, so an absent cookie prints "none" instead of failing.
         System.out.println("cookie:     requests=" + client.getCookie("requests").orElse("none"));

         File file = File.createTempFile("doc", ".json");
         RequestHelper.downloadFile(client, "/docs/1", null, file);
         System.out.println("downloaded: " + Files.readString(file.toPath()));
         file.delete();

         try {
            client.get("/docs/2", Map.class);
         }
         catch (UnexpectedJsonResponseStatusError e) {
            System.out.println("missing:    " + e.code + " " + e.responseBody);
         }
         // With Void.class as the answer type no body is mapped; the test suite expects such a
         // call to return null.
         client.delete("/docs/1", null, Void.class);
         try {
            client.get("/docs/1", Map.class);
         }
         catch (UnexpectedJsonResponseStatusError e) {
            System.out.println("deleted:    " + e.code + " " + e.responseBody);
         }
      }
   }
}
