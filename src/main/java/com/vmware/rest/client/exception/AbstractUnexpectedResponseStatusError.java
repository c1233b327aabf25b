package com.vmware.rest.client.exception;

/**
 * Super class of the specific {@link RestClientException} for the different response content types.
 */
public class AbstractUnexpectedResponseStatusError extends RestClientException {
    /**
     * Public and final, so callers can switch on the status code directly.
     */
    public final int code;
    public final String reason;

    public AbstractUnexpectedResponseStatusError(int code, String reason) {
        // Status errors never carry a cause; the message combines code and reason, for example
        // "Unexpected response status: 404 Not Found".
        super("Unexpected response status: " + code + " " + reason, null);
        this.code = code;
        this.reason = reason;
    }
}
