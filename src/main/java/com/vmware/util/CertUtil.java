package com.vmware.util;

import java.security.cert.X509Certificate;

/**
 * Describes certificates for logs.
 */
public class CertUtil {

   /**
    * Subject, issuer, serial number, validity and SHA-256 thumbprint, one per line.
    */
   public static String toHumanFriendlyString(X509Certificate cert) {
      String nl = System.lineSeparator();
      // The serial number is printed in hex. The thumbprint is printed upper case and
      // colon-separated, the same form HashUtil.parseSha gives, so it can be copied as a pin.
      return "Subject: " + cert.getSubjectX500Principal().getName() + nl
            + "Issuer: " + cert.getIssuerX500Principal().getName() + nl
            + "Serial number: " + cert.getSerialNumber().toString(16) + nl
            + "Valid from " + cert.getNotBefore() + " to " + cert.getNotAfter() + nl
            + "SHA-256 thumbprint: " + HashUtil.thumbprint("SHA-256", cert);
   }
}
