package com.vmware.util;

import java.security.KeyStore;

/**
 * Key store holding the client's key and certificate, with the password that opens it.
 */
public class ClientCertificate {
   private final KeyStore keystore;
   private final String keystorePass;

   /**
    * The key store is kept by reference, not copied, so later changes the caller makes to it are
    * seen here.
    */
   public ClientCertificate(KeyStore keystore, String keystorePass) {
      this.keystore = keystore;
      this.keystorePass = keystorePass;
   }

   public KeyStore getKeystore() {
      return keystore;
   }

   public String getKeystorePass() {
      return keystorePass;
   }
}
