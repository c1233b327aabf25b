package com.vmware.exception.converter;

import com.vmware.exception.CommunicationException;

/**
 * Turns failures of sending a request into the client's unchecked exception types.
 */
public class ClientExceptionConverter {
   /**
    * A {@link RuntimeException} is returned as it is; any other failure (connection refused, time-out,
    * TLS handshake refused) becomes a {@link CommunicationException}.
    */
   public static RuntimeException convertException(Exception e) {
      // Unchecked exceptions pass through unwrapped, so callers can still catch their own type.
      if (e instanceof RuntimeException) {
         return (RuntimeException) e;
      }
      // The message is copied from the cause, so it is null whenever the cause has none.
      return new CommunicationException(e.getMessage(), e);
   }
}
