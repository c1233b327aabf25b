/*
 * Unchecked error carrying the response Content-Type that could not be handled, both in its
 * message and as a public field.
 */
package com.vmware.rest.client.exception;

public class InvalidResponseContentTypeError extends RestClientException {
    public final String responseContentType;

    public InvalidResponseContentTypeError(String responseContentType) {
        super("Invalid response Content-Type: " + responseContentType, null);
        this.responseContentType = responseContentType;
    }
}
