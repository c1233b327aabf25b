/*
 * Checks the rules other client code relies on: how HashUtil normalises thumbprints and picks a
 * digest from their length, which Content-Type headers JsonConverter accepts, that the base
 * serializer and deserializer refuse unknown media types, and how DefaultConverter decodes error
 * bodies when a Content-Type value is blank.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.rest.client.base.BaseRequestSerializer;
import com.vmware.rest.client.base.BaseResponseDeserializer;
import com.vmware.rest.client.converters.DefaultConverter;
import com.vmware.rest.client.exception.InvalidResponseContentTypeError;
import com.vmware.rest.client.exception.UnexpectedTextResponseStatusError;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: thumbprint forms, content-type checks and fallbacks.
 */
class RulesTest {

   @Test
   void hashUtilReadsThumbprints() {
      HashUtil hashUtil = new HashUtil();
      // Whitespace is dropped, letters uppercased and byte pairs joined with colons, so " ab cd:EF
      // " becomes AB:CD:EF.
      assertEquals("AB:CD:EF", hashUtil.parseSha(" ab cd:EF "));
      // The digest is chosen by length: 40 hex digits are 20 bytes, hence SHA-1.
      assertEquals("SHA-1", hashUtil.extractAlgo("00".repeat(20)));
      // Colons do not count, so 32 pairs give 64 digits, SHA-256.
      assertEquals("SHA-256", hashUtil.extractAlgo("aa:".repeat(31) + "aa"));
      assertEquals("SHA-384", hashUtil.extractAlgo("0".repeat(96)));
      assertEquals("SHA-512", hashUtil.extractAlgo("0".repeat(128)));
      // 41 digits match no digest length and are refused.
      assertThrows(IllegalArgumentException.class, () -> hashUtil.extractAlgo("0".repeat(41)));
   }

   @Test
   void jsonContentTypeIsChecked() {
      // A vendor +json type with a charset parameter passes without throwing.
      JsonConverter.checkJsonContentType(Map.of("Content-Type", List.of("application/vnd.api+json; charset=UTF-8")));
      // With no header at all the error carries a null content type.
      assertNull(assertThrows(InvalidResponseContentTypeError.class,
            () -> JsonConverter.checkJsonContentType(Map.of())).responseContentType);
      // Two values are refused even when both are JSON.
      assertThrows(InvalidResponseContentTypeError.class, () -> JsonConverter.checkJsonContentType(
            Map.of("Content-Type", List.of("application/json", "application/json"))));
      // A type that merely starts with application/json is not accepted.
      assertThrows(InvalidResponseContentTypeError.class, () -> JsonConverter.checkJsonContentType(
            Map.of("Content-Type", List.of("application/jsonp"))));
   }

   @Test
   void unknownContentTypesAreRefused() {
      Map<String, List<String>> xml = Map.of("Content-Type", List.of("application/xml"));
      assertThrows(IllegalStateException.class, () -> new BaseRequestSerializer(xml).serialize("<a/>"));
      assertNull(new BaseRequestSerializer(Map.of()).serialize("no type, no body"));

      // An array, so the anonymous stream can record that close was called.
      boolean[] closed = {false};
      ByteArrayInputStream body = new ByteArrayInputStream(new byte[1]) {
         @Override
         public void close() throws IOException {
            closed[0] = true;
         }
      };
      assertThrows(IllegalStateException.class, () -> new BaseResponseDeserializer<String>() {}.deserialize(xml, body));
      // The body stream is closed even though deserializing failed.
      assertEquals(true, closed[0]);
   }

   @Test
   void errorTextFallsBackOnUnparsableContentType() {
      // Java's UTF-16 encoder writes a byte-order mark before the text.
      byte[] utf16 = "\u00e9t\u00e9".getBytes(StandardCharsets.UTF_16);
      // The blank first value is passed over, and the charset of the second decodes the body.
      RuntimeException skipped = DefaultConverter.deserializeError(500, "E",
            Map.of("Content-Type", List.of("", "text/plain; charset=UTF-16")), new ByteArrayInputStream(utf16));
      assertEquals("\u00e9t\u00e9", assertInstanceOf(UnexpectedTextResponseStatusError.class, skipped).responseBody);

      // With only a blank value the body falls back to UTF-8.
      RuntimeException fallback = DefaultConverter.deserializeError(500, "E",
            Map.of("Content-Type", List.of("")), new ByteArrayInputStream("\u00e9".getBytes(StandardCharsets.UTF_8)));
      assertEquals("\u00e9", ((UnexpectedTextResponseStatusError) fallback).responseBody);
   }
}
