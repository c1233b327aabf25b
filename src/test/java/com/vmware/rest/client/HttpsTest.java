/*
 * Generates throwaway PKCS12 key stores with the JDK keytool: one for a server whose certificate
 * names only localhost, one for a client. It then runs an HttpsServer whose /tls context reports
 * the requested SNI name and, when client authentication is required, the client certificate's
 * subject. Each test pins the server certificate through ShaTrustManager and varies one setting:
 * thumbprint format and algorithm, a wrong thumbprint with its logged certificate description,
 * connecting by IP with and without NoopHostnameVerifier, a sniffing trust manager with a custom
 * SNI name, or a required client certificate.
 */
package com.vmware.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.exception.CommunicationException;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.rest.client.security.SniffingTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TLS trust options against an HttpsServer whose certificate names only "localhost".
 */
class HttpsTest {
   /**
    * Password for both generated stores and their keys.
    */
   private static final String PASS = "changeit";
   private static KeyStore serverKeys;
   private static KeyStore clientKeys;
   private static X509Certificate serverCert;

   /**
    * Runs once for the class, writing the stores into a temporary directory JUnit supplies.
    */
   @BeforeAll
   static void makeKeys(@TempDir Path dir) throws Exception {
      // The server certificate carries localhost as a DNS subject alternative name; the client
      // certificate carries only a key usage.
      serverKeys = keyStore(dir, "server", "CN=localhost", "SAN=dns:localhost");
      clientKeys = keyStore(dir, "client", "CN=client", "KU=digitalSignature");
      serverCert = (X509Certificate) serverKeys.getCertificate("server");
   }

   private static KeyStore keyStore(Path dir, String alias, String dname, String ext) throws Exception {
      File file = dir.resolve(alias + ".p12").toFile();
      // keytool makes an EC secp256r1 key pair with a self-signed certificate valid for two days;
      // inheritIO puts its output in the test log, and a non-zero exit fails setup.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", dname, "-ext", ext, "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS).inheritIO().start();
      assertEquals(0, keytool.waitFor());
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(file)) {
         keyStore.load(in, PASS.toCharArray());
      }
      return keyStore;
   }

   /**
    * Answers, as JSON, the SNI name the client asked for and the client certificate's subject.
    */
   private static TestServer start(boolean needClientAuth) throws Exception {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(serverKeys, PASS.toCharArray());
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      // load(null, null) creates an empty store, so the client certificate becomes the server's
      // only trusted entry.
      trusted.load(null, null);
      trusted.setCertificateEntry("client", clientKeys.getCertificate("client"));
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trusted);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(context) {
         @Override
         public void configure(HttpsParameters params) {
            // Starting from the context's defaults and switching only need-client-auth keeps the
            // protocols and cipher suites unchanged.
            SSLParameters ssl = context.getDefaultSSLParameters();
            ssl.setNeedClientAuth(needClientAuth);
            params.setSSLParameters(ssl);
         }
      });
      server.createContext("/tls", ex -> {
         ExtendedSSLSession session = (ExtendedSSLSession) ((HttpsExchange) ex).getSSLSession();
         // Without SNI the list is empty and the answer holds an empty string; otherwise the first
         // name's encoded bytes are its ASCII host name.
         String sni = session.getRequestedServerNames().isEmpty() ? ""
               : new String(session.getRequestedServerNames().get(0).getEncoded(), StandardCharsets.US_ASCII);
         // getPeerPrincipal throws when the peer was not authenticated, so it is read only when a
         // client certificate was required.
         String peer = needClientAuth ? session.getPeerPrincipal().getName() : "";
         TestServer.answer(ex, 200, "application/json",
               ("{\"sni\":\"" + sni + "\",\"peer\":\"" + peer + "\"}").getBytes(StandardCharsets.UTF_8));
      });
      return new TestServer(server);
   }

   private static String thumbprint(String algo) throws Exception {
      byte[] digest = MessageDigest.getInstance(algo).digest(serverCert.getEncoded());
      // BigInteger with signum 1 reads the digest as a positive number, and the %0Nx width
      // restores leading zeros; 32 SHA-256 bytes give 64 lower-case hex digits.
      return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
   }

   private static RestClient acquire(RestSettings settings) {
      return new RestFactory().acquire(settings);
   }

   private static RestSettings settings(TestServer server, String host, String thumbprint) {
      // The sixth argument is the trust manager pinned to the given thumbprint; the other optional
      // arguments stay null.
      return new RestSettings(server.uri(host), 5000, 2, null, null, new ShaTrustManager(thumbprint, new HashUtil()), null);
   }

   @Test
   void pinsTheServerThumbprint() throws Exception {
      // The regex puts ':' after every pair except the last, giving the colon-separated form.
      String sha256 = thumbprint("SHA-256").replaceAll("(..)(?!$)", "$1:");
      try (TestServer server = start(false)) {
         try (RestClient client = acquire(settings(server, "localhost", sha256))) {
            // The test expects no SNI name to reach the server on this connection.
            assertEquals("", client.get("/tls", Map.class).get("sni"));
         }
         // An upper-case SHA-1 thumbprint without separators also matches, because its 40 hex
         // digits select SHA-1.
         try (RestClient client = acquire(settings(server, "localhost", thumbprint("SHA-1").toUpperCase()))) {
            assertEquals("", client.get("/tls", Map.class).get("peer"));
         }
         // Replacing the last digit with x keeps 40 characters but can never match, so the
         // handshake fails. The certificate description with its colon-form SHA-256 thumbprint is
         // then expected on standard error.
         String wrong = thumbprint("SHA-1").replaceAll(".$", "x");
         try (RestClient client = acquire(settings(server, "localhost", wrong))) {
            String log = TestServer.stderrOf(() -> assertThrows(CommunicationException.class, () -> client.get("/tls", Map.class)));
            assertTrue(log.contains("SHA-256 thumbprint: " + sha256.toUpperCase()), log);
         }
      }
   }

   @Test
   void noopHostnameVerifierAcceptsAnotherName() throws Exception {
      try (TestServer server = start(false)) {
         RestSettings byAddress = settings(server, "127.0.0.1", thumbprint("SHA-256"));
         try (RestClient client = acquire(byAddress)) {
            assertThrows(CommunicationException.class, () -> client.get("/tls", Map.class));
         }
         try (RestClient client = acquire(byAddress.withHostnameVerifier(new NoopHostnameVerifier()))) {
            assertEquals("", client.get("/tls", Map.class).get("sni"));
         }
      }
   }

   @Test
   void sniffsTheCertificateAndSendsSni() throws Exception {
      SniffingTrustManager sniffer = new SniffingTrustManager(new ShaTrustManager(thumbprint("SHA-256"), new HashUtil()));
      // withTrustManager swaps the SHA-1 manager from settings for the sniffer wrapping a SHA-256
      // one; getLastSeenCert then returns the server certificate it was shown.
      try (TestServer server = start(false);
           RestClient client = acquire(settings(server, "localhost", thumbprint("SHA-1"))
                 .withTrustManager(sniffer).withSniHostname("api.example.test"))) {
         // withSniHostname sends a name different from the URI host, and the server reports
         // exactly that name.
         assertEquals("api.example.test", client.get("/tls", Map.class).get("sni"));
         assertEquals(serverCert, sniffer.getLastSeenCert());
      }
   }

   @Test
   void presentsTheClientCertificate() throws Exception {
      try (TestServer server = start(true)) {
         RestSettings anonymous = settings(server, "localhost", thumbprint("SHA-256"));
         try (RestClient client = acquire(anonymous)) {
            // With client authentication required, a client without a certificate is refused
            // during the handshake.
            assertThrows(CommunicationException.class, () -> client.get("/tls", Map.class));
         }
         try (RestClient client = acquire(anonymous.withClientCertificate(new ClientCertificate(clientKeys, PASS)))) {
            // The server trusts only the generated client certificate and reports its subject.
            assertEquals("CN=client", client.get("/tls", Map.class).get("peer"));
         }
      }
   }
}
