package com.vmware.exception;

/**
 * Raised when the remote side could not be reached or the exchange with it broke off.
 */
public class CommunicationException extends RuntimeException {
   /**
    * The cause is kept so that the underlying I/O failure, such as a SocketTimeoutException, stays
    * reachable through getCause().
    */
   public CommunicationException(String message, Throwable cause) {
      super(message, cause);
   }
}
