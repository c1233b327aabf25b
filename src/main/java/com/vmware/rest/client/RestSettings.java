/*
 * Holds, in final fields, the connection settings that AbstractRestFactory.acquire reads to build
 * each HTTP client: the timeout, the connection cap and the TLS and login options. Each with
 * method returns a new instance copying every other field, so one settings object can be shared
 * while variants are derived from it. Equality and hashing cover all eight fields.
 */
package com.vmware.rest.client;

import com.vmware.util.ClientCertificate;

import java.net.URI;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public class RestSettings {
   public final URI baseURI;
   /**
    * Used as the connect, connection-request and socket timeout alike, in milliseconds as Apache
    * RequestConfig reads it.
    */
   public final int timeout;
   /**
    * Caps both the total pool size and the per-route pool size, so with one route the two limits
    * coincide.
    */
   public final int maxConn;
   /**
    * When non-null and the base URI is https, acquire builds its own SSLContext and a socket
    * factory that sets this name as the SNI server name on every socket.
    */
   public final String sniHostname;
   public final HostnameVerifier hostnameVerifier;
   /**
    * Non-null adds key managers from its keystore to the TLS context and switches off the default
    * user token handler.
    */
   public final ClientCertificate clientCertificate;
   /**
    * Null leaves the TLS context on the default trust managers.
    */
   public final TrustManager trustManager;
   /**
    * Null skips both login in acquire and logout on close.
    */
   public final Authenticator authenticator;

   /**
    * Leaves sniHostname null; only the protected constructor or withSniHostname set it.
    */
   public RestSettings(
         URI baseURI,
         int timeout,
         int maxConn,
         HostnameVerifier hostnameVerifier,
         ClientCertificate clientCertificate,
         TrustManager trustManager,
         Authenticator authenticator) {
      this(baseURI, timeout, maxConn, null, hostnameVerifier, clientCertificate, trustManager, authenticator);
   }

   protected RestSettings(
         URI baseURI,
         int timeout,
         int maxConn,
         String sniHostname,
         HostnameVerifier hostnameVerifier,
         ClientCertificate clientCertificate,
         TrustManager trustManager,
         Authenticator authenticator) {
      this.baseURI = baseURI;
      this.timeout = timeout;
      this.maxConn = maxConn;
      this.sniHostname = sniHostname;
      this.hostnameVerifier = hostnameVerifier;
      this.clientCertificate = clientCertificate;
      this.trustManager = trustManager;
      this.authenticator = authenticator;
   }

   /**
    * Builds a plain RestSettings through the protected constructor, keeping sniHostname and every
    * other field.
    */
   public RestSettings withBaseUri(URI baseURI) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
                              trustManager, authenticator);
   }

   public RestSettings withAuthenticator(Authenticator authenticator) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
               trustManager, authenticator);
   }

   public RestSettings withClientCertificate(ClientCertificate clientCertificate) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
               trustManager, authenticator);
   }

   public RestSettings withTimeout(int timeout) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
               trustManager, authenticator);
   }

   public RestSettings withSniHostname(String sniHostname) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
               trustManager, authenticator);
   }

   public RestSettings withTrustManager(TrustManager trustManager) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate,
               trustManager, authenticator);
   }

   public RestSettings withHostnameVerifier(HostnameVerifier verifier) {
      return new RestSettings(baseURI, timeout, maxConn, sniHostname, verifier, clientCertificate,
               trustManager, authenticator);
   }

   @Override
   public String toString() {
      return "RestSettings{" +
            "baseURI=" + baseURI +
            ", timeout=" + timeout +
            ", maxConn=" + maxConn +
            ", sniHostname='" + sniHostname + '\'' +
            ", hostnameVerifier=" + hostnameVerifier +
            ", clientCertificate=" + clientCertificate +
            ", trustManager=" + trustManager +
            ", authenticator=" + authenticator +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Requires the exact same class, so a subclass instance never equals a plain RestSettings
      // even when all fields match.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      RestSettings that = (RestSettings) o;
      return timeout == that.timeout &&
            maxConn == that.maxConn &&
            Objects.equals(baseURI, that.baseURI) &&
            Objects.equals(sniHostname, that.sniHostname) &&
            Objects.equals(hostnameVerifier, that.hostnameVerifier) &&
            Objects.equals(clientCertificate, that.clientCertificate) &&
            Objects.equals(trustManager, that.trustManager) &&
            Objects.equals(authenticator, that.authenticator);
   }

   @Override
   public int hashCode() {
      // Hashes the same eight fields equals compares, so equal settings give equal hashes.
      return Objects.hash(baseURI, timeout, maxConn, sniHostname, hostnameVerifier, clientCertificate, trustManager, authenticator);
   }
}
