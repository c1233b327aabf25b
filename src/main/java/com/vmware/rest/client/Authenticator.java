package com.vmware.rest.client;

/**
 * Opens and closes the session of a REST client; handed in by the caller through {@link RestSettings}.
 */
public interface Authenticator {
   /**
    * Logs the client in.
    *
    * @param client the newly constructed client
    * @return the client to use from now on
    */
   <T extends AbstractRestClient> T login(T client);

   /**
    * Logs the client out; called when the client is closed, before its HTTP client is released.
    */
   void logout(AbstractRestClient client);
}
