/*
 * Decides from the status code and reason phrase whether a response counts as a success.
 */
package com.vmware.rest.client.http;

public interface SuccessChecker {

    boolean isOk(int code, String reason);
}
