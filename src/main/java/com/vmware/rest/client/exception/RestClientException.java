package com.vmware.rest.client.exception;

/**
 * Super {@link RuntimeException} type for various errors arising from or while processing REST calls.
 */
public class RestClientException extends RuntimeException {
    /**
     * Base type for REST client errors; a null cause is allowed.
     */
    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
