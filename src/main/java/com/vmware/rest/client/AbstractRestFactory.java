package com.vmware.rest.client;

import com.vmware.resource.ResourceFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.NoopUserTokenHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base factory for acquisition of {@link AbstractRestClient}s.
 * Subclasses specify concrete {@link AbstractRestClient} to acquire.
 */
public abstract class AbstractRestFactory<R extends AbstractRestClient, S extends RestSettings>
      implements ResourceFactory<R, S> {
   /**
    * System property; when set to "true", the base URI host is treated as a public suffix for
    * cookie matching.
    */
   public static final String DISABLE_COOKIE_SUFFIX_MATCHER =
         "com.vmware.rest.client.DisableCookieSuffixMatcher";

   private static final Logger log = LoggerFactory.getLogger(AbstractRestFactory.class);

   @Override
   public R acquire(final S settings) {
      // One timeout value is used for connecting, for leasing a pooled connection and for socket
      // reads.
      RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(settings.timeout)
            .setConnectionRequestTimeout(settings.timeout)
            .setSocketTimeout(settings.timeout)
            .build();
      CookieStore cookieStore = new BasicCookieStore();

      HttpClientBuilder clientBuilder = HttpClients.custom()
            .setMaxConnTotal(settings.maxConn)
            .setMaxConnPerRoute(settings.maxConn)
            .setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(requestConfig);

      if (settings.clientCertificate != null) {
         // Prevent default userTokenHandler from messing with the connection pool.
         clientBuilder.setUserTokenHandler(NoopUserTokenHandler.INSTANCE);
      }

      PublicSuffixMatcher publicSuffixMatcher = null;
      if ("true".equals(System.getProperty(DISABLE_COOKIE_SUFFIX_MATCHER, "false"))) {
         // Setup explicit suffix matcher, using the rest API base URI host.
         publicSuffixMatcher =
               new PublicSuffixMatcher(Collections.emptyList(), Arrays.asList(settings.baseURI.getHost()));
         clientBuilder.setPublicSuffixMatcher(publicSuffixMatcher);
      }

      if ("https".equals(settings.baseURI.getScheme())) {

         if (settings.hostnameVerifier != null) {
            clientBuilder.setSSLHostnameVerifier(settings.hostnameVerifier);
         }

         KeyManager[] keyManagers = null;
         if (settings.clientCertificate != null) {
            // Client certificate authentication.
            KeyManagerFactory kmf;
            try {
               kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
               // Throws if the keystore password is null, because toCharArray is called on it.
               kmf.init(settings.clientCertificate.getKeystore(), settings.clientCertificate.getKeystorePass().toCharArray());
            }
            catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
               throw new RuntimeException(e);
            }
            keyManagers = kmf.getKeyManagers();
         }

         // null means the default trust managers are used
         TrustManager[] trustManagers = null;
         if (settings.trustManager != null) {
            trustManagers = new TrustManager[]{settings.trustManager};
         }
         // A custom SSL context is built only when key managers, trust managers or SNI are needed;
         // otherwise the builder's default context is used.
         if (keyManagers != null || trustManagers != null || settings.sniHostname != null) {
            SSLContext sc;
            try {
               sc = SSLContext.getInstance("TLS");
               // A null key manager or trust manager array makes SSLContext.init fall back to the
               // platform defaults.
               sc.init(keyManagers, trustManagers, new SecureRandom());
            }
            catch (NoSuchAlgorithmException | KeyManagementException e) {
               throw new RuntimeException(e);
            }
            if (settings.sniHostname == null) {
               clientBuilder.setSSLContext(sc);
            }
            else {
               // Configure SNI host name on each socket. The custom socket factory
               // takes precedence over setSSLContext().
               HostnameVerifier verifier = settings.hostnameVerifier != null ?
                     settings.hostnameVerifier :
                     (publicSuffixMatcher == null ?
                           null :
                           new DefaultHostnameVerifier(publicSuffixMatcher));
               SSLConnectionSocketFactory sslFactory =
                     new SSLConnectionSocketFactory(sc, verifier) {
                        @Override
                        protected void prepareSocket(SSLSocket socket) throws IOException {
                           super.prepareSocket(socket);
                           // New parameters are taken from the context's defaults, so only the SNI
                           // server name changes from the usual settings.
                           SSLParameters params = sc.getDefaultSSLParameters();
                           params.setServerNames(
                                 Arrays.asList(new SNIServerName[]{new SNIHostName(settings.sniHostname)}));
                           socket.setSSLParameters(params);
                        }
                     };
               clientBuilder.setSSLSocketFactory(sslFactory);
            }
         }

      }

      CloseableHttpClient httpClient = clientBuilder.build();
      R client = mkClient(settings, httpClient, cookieStore);
      // The close handler logs out before closing the HTTP client, because logout needs the
      // connection; failures in either step are logged and ignored.
      client.setCloseHandler(() -> {
         try {
            if (settings.authenticator != null) {
               settings.authenticator.logout(client);
            }
         }
         catch (Exception e) {
            log.warn("Ignoring unsuccessful logout", e);
         }
         try {
            httpClient.close();
         }
         catch (Exception e) {
            log.warn("Ignoring problem when releasing client resources", e);
         }
      });

      R result = client;
      if (settings.authenticator != null) {
         // Login may return a different client instance; that instance, not the raw one, goes to
         // postConfigure. A failed login releases the HTTP client, which no caller gets to close.
         try {
            result = settings.authenticator.login(client);
         }
         catch (RuntimeException e) {
            try {
               httpClient.close();
            }
            catch (IOException closeFailure) {
               e.addSuppressed(closeFailure);
            }
            throw e;
         }
      }

      return postConfigure(result, settings);
   }

   /**
    * Constructs {@link R} REST client with the provided parameters.
    *
    * @param settings    settings for the client to use
    * @param httpClient  configured low-level HTTP client,
    *                    will close the client when closed
    * @param cookieStore cookie store
    * @return constructed {@link R}
    */
   protected abstract R mkClient(
         S settings,
         CloseableHttpClient httpClient,
         CookieStore cookieStore);

   /**
    * Hook for making specific settings on the provided client.
    *
    * @param client the constructed client
    * @return possibly modified client
    */
   protected R postConfigure(R client, S settings) {
      return client;
   }

}
