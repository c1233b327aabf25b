package com.vmware.resource;

/**
 * Acquires resources of type {@link R} configured by settings of type {@link S}.
 */
public interface ResourceFactory<R, S> {
   /**
    * R is not bound to Resource, so releasing the result depends on its type.
    */
   R acquire(S settings);
}
