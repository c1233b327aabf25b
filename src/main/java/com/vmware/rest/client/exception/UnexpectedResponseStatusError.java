package com.vmware.rest.client.exception;

import java.util.Arrays;

/**
 * {@link RestClientException} to be thrown when a HTTP response is arriving in a status which is not expected,
 * and the response body could not be successfully interpreted.
 */
public class UnexpectedResponseStatusError extends AbstractUnexpectedResponseStatusError {
    /**
     * The array is stored as passed, so later changes to it by whoever passed it will show through
     * here.
     */
    public final byte[] responseBody;

    public UnexpectedResponseStatusError(int code, String reason, byte[] responseBody) {
        super(code, reason);
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        return "UnexpectedResponseStatusError{" +
                "responseBody=" + Arrays.toString(responseBody) +
                "} " + super.toString();
    }
}
