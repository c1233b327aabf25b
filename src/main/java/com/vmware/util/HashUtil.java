package com.vmware.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * Reads certificate thumbprints and checks certificates against them.
 */
public class HashUtil {

   /**
    * Normalizes a thumbprint: separators and spaces dropped, upper case, hex pairs joined by ':'.
    * For example {@code "ab cd:EF"} becomes {@code "AB:CD:EF"}.
    */
   public String parseSha(String thumbprint) {
      // Only ':' and spaces are dropped. Any other separator, such as '-', stays in and breaks the
      // length match in extractAlgo. A null thumbprint throws NullPointerException.
      return joinPairs(thumbprint.trim().replace(":", "").replace(" ", "").toUpperCase(Locale.ROOT));
   }

   /**
    * Names the digest algorithm by the thumbprint's length in bytes.
    *
    * @throws IllegalArgumentException if no supported digest has that length
    */
   public String extractAlgo(String thumbprint) {
      // Hex digits are counted, two per byte: 40 digits are 20 bytes (SHA-1), 64 digits are 32
      // bytes (SHA-256).
      String hex = parseSha(thumbprint).replace(":", "");
      switch (hex.length()) {
         case 40:
            return "SHA-1";
         case 64:
            return "SHA-256";
         case 96:
            return "SHA-384";
         case 128:
            return "SHA-512";
         default:
            throw new IllegalArgumentException("Unsupported thumbprint length: " + thumbprint);
      }
   }

   /**
    * Answers whether the certificate's digest, by the algorithm the thumbprint's length names,
    * equals the thumbprint.
    */
   public boolean verify(String thumbprint, X509Certificate cert) {
      // Both sides are in joinPairs form, so a pin given as "abcd" matches a digest rendered as
      // "AB:CD".
      return parseSha(thumbprint).equals(thumbprint(extractAlgo(thumbprint), cert));
   }

   /**
    * The certificate's digest by the given algorithm, in the form {@link #parseSha} gives.
    */
   static String thumbprint(String algo, X509Certificate cert) {
      try {
         StringBuilder hex = new StringBuilder();
         for (byte b : MessageDigest.getInstance(algo).digest(cert.getEncoded())) {
            // "%02X" keeps the leading zero of bytes below 0x10 and prints negative bytes
            // unsigned, so -1 becomes "FF". Upper case matches parseSha.
            hex.append(String.format("%02X", b));
         }
         return joinPairs(hex.toString());
      }
      catch (GeneralSecurityException e) {
         // An unknown algorithm or an unencodable certificate is turned into an unchecked error.
         throw new IllegalStateException(e);
      }
   }

   private static String joinPairs(String hex) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < hex.length(); i += 2) {
         if (i > 0) {
            sb.append(':');
         }
         // With an odd length the last digit stands alone, so "ABC" becomes "AB:C".
         sb.append(hex, i, Math.min(i + 2, hex.length()));
      }
      return sb.toString();
   }
}
