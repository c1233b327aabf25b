/*
 * Status error holding the body decoded as text, built by DefaultConverter.deserializeTextError
 * with the Content-Type charset, or ISO-8859-1 when none is given; toString quotes the body.
 */
package com.vmware.rest.client.exception;

public class UnexpectedTextResponseStatusError extends AbstractUnexpectedResponseStatusError {
    public final String responseBody;

    public UnexpectedTextResponseStatusError(int code, String reason, String responseBody) {
        super(code, reason);
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        return "UnexpectedTextResponseStatusError{" +
                "responseBody='" + responseBody + '\'' +
                "} " + super.toString();
    }
}
