package com.vmware.exception;

/**
 * Raised when a received body could not be mapped to the requested type.
 */
public class DeserializationException extends RuntimeException {
   /**
    * The mapping error is only the cause. The message is taken from the cause's toString().
    */
   public DeserializationException(Throwable cause) {
      super(cause);
   }
}
