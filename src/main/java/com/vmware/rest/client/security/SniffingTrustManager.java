/*
 * Trust manager that hands every check to a wrapped trust manager. It also records the leaf
 * certificate of the most recent server chain that passed the parent's check, which callers read
 * back through getLastSeenCert.
 */
package com.vmware.rest.client.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

public class SniffingTrustManager implements X509TrustManager {
    protected final X509TrustManager parentTrustManager;
    /**
     * Volatile, so a certificate stored on one thread is visible to other threads that read it; it
     * stays null until a server chain is accepted.
     */
    protected volatile X509Certificate lastSeenCert;

    public SniffingTrustManager(X509TrustManager parentTrustManager) {
        this.parentTrustManager = parentTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.parentTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The parent runs first, so a chain it rejects throws before lastSeenCert can be replaced.
        this.parentTrustManager.checkServerTrusted(chain, authType);

        if (chain != null && chain.length > 0) {
            this.lastSeenCert = chain[0];
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.parentTrustManager.getAcceptedIssuers();
    }

    public X509Certificate getLastSeenCert() {
        return this.lastSeenCert;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        SniffingTrustManager that = (SniffingTrustManager) o;

        return Objects.equals(this.parentTrustManager, that.parentTrustManager);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.parentTrustManager);
    }
}
