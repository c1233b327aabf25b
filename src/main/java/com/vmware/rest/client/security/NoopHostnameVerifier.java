/*
 * Hostname verifier that returns true for every hostname and session; all instances are equal to
 * one another and share a fixed hash code.
 */
package com.vmware.rest.client.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NoopHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

    @Override
    public int hashCode() {
        return 31;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof  NoopHostnameVerifier;
    }
}
