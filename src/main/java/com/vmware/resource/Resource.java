package com.vmware.resource;

/**
 * A resource whose release is done by the handler its factory sets.
 */
public abstract class Resource implements AutoCloseable {
   /**
    * Volatile, so a handler set on one thread is seen by close() on another.
    */
   private volatile Runnable closeHandler;

   public void setCloseHandler(Runnable closeHandler) {
      this.closeHandler = closeHandler;
   }

   /**
    * Runs the close handler, if one was set.
    */
   @Override
   public void close() {
      // The field is read once, so a concurrent reset cannot slip in between the null check and
      // run().
      Runnable handler = closeHandler;
      if (handler != null) {
         handler.run();
      }
   }
}
