/*
 * Checks RequestHelper in two tests. The first downloads a 10000-byte answer to a file with a
 * per-chunk progress callback and reads it back, downloads to an OutputStream, and shows an error
 * answer raising UnexpectedTextResponseStatusError. The second covers query building, where a
 * space becomes '+', a reserved character is percent-encoded and an empty Optional adds no
 * parameter. It also covers path templating and the refusal of null numbers.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.rest.client.exception.UnexpectedTextResponseStatusError;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@link RequestHelper}: downloads and URI and value helpers.
 */
class RequestHelperTest {

   @Test
   void downloadsWithProgress(@TempDir Path dir) throws Exception {
      try (TestServer server = new TestServer(); RestClient client = server.acquire()) {
         File file = dir.resolve("data.bin").toFile();
         AtomicInteger chunks = new AtomicInteger();
         RequestHelper.downloadFile(client, "/bytes/10000", null, file, chunks::incrementAndGet);
         byte[] got = Files.readAllBytes(file.toPath());
         assertEquals(10000, got.length);
         // The test expects byte i to be i mod 251, so the last byte is 9999 % 251 = 210, which as
         // a signed byte is -46.
         assertEquals((byte) (9999 % 251), got[9999]);
         // The callback is expected once per chunk read, so 10000 bytes must arrive in at least
         // three calls.
         assertTrue(chunks.get() >= 3, "progress per chunk: " + chunks);
         assertArrayEquals(got, RequestHelper.fileToByteArray(file));

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         RequestHelper.downloadFileToOutputStream(client, "/bytes/300", null, out);
         assertEquals(300, out.size());

         // A 404 with a text body raises the text form of the status error.
         assertThrows(UnexpectedTextResponseStatusError.class,
               () -> RequestHelper.downloadFileToOutputStream(client, "/answer?code=404&type=text/plain&body=no", null, out));
      }
   }

   @Test
   void buildsUrisAndValues() {
      assertEquals("http://h/p?a=1&b=x+y", RequestHelper.buildUri("http://h/p",
            List.of(RequestHelper.buildNameValuePair("a", 1), RequestHelper.buildNameValuePair("b", "x y"))).toString());
      assertEquals("http://h/p?f=true", RequestHelper.buildUri("http://h/p", "f", true).toString());
      assertEquals("http://h/p?s=%26", RequestHelper.buildUri("http://h/p", "s", "&").toString());
      assertEquals("http://h/p?o=v", RequestHelper.buildUri("http://h/p", "o", Optional.of("v")).toString());
      assertEquals("http://h/p", RequestHelper.buildUri("http://h/p", "o", Optional.empty()).toString());
      // A space in the base URI is invalid URI syntax, so building it fails.
      assertThrows(IllegalArgumentException.class, () -> RequestHelper.buildUri("http://h/ p", null));

      assertEquals("a%2Fb+c%3F", RequestHelper.encode("a/b c?"));
      // Each {name} placeholder becomes %s whatever its characters, including the hyphen in
      // disk-id, ready for String.format.
      assertEquals("/vms/%s/disks/%s", RequestHelper.pathToFmt("/vms/{vm}/disks/{disk-id}"));
      assertEquals("7", RequestHelper.buildNameValuePair("l", 7L).getValue());
      assertThrows(IllegalArgumentException.class, () -> RequestHelper.buildNameValuePair("i", (Integer) null));
      assertThrows(IllegalArgumentException.class, () -> RequestHelper.buildNameValuePair("l", (Long) null));
   }
}
