/*
 * Status error whose body was parsed as a JSON tree; DefaultJsonConverter builds it when the error
 * body parses, and toString puts the tree before the inherited description.
 */
package com.vmware.rest.client.exception;

import com.fasterxml.jackson.databind.JsonNode;

public class UnexpectedJsonResponseStatusError extends AbstractUnexpectedResponseStatusError {
    public final JsonNode responseBody;

    public UnexpectedJsonResponseStatusError(int code, String reason, JsonNode responseBody) {
        super(code, reason);
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        return "UnexpectedJsonResponseStatusError{" +
                "responseBody=" + responseBody +
                "} " + super.toString();
    }
}
