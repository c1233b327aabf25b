/*
 * Trust manager that accepts a server chain only when its leaf certificate matches a thumbprint
 * fixed at construction, with the match checked by the supplied HashUtil. The thumbprint is
 * normalized once in the constructor, and its algorithm is recorded. checkServerTrusted rejects
 * empty chains and mismatches, logging the certificate it saw before throwing. Client checks do
 * nothing.
 */
package com.vmware.rest.client.security;

import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaTrustManager implements X509TrustManager {
    private final static Logger log = LoggerFactory.getLogger(ShaTrustManager.class);
    protected final String thumbprint;
    protected final String algo;
    protected final HashUtil hashUtil;

    public ShaTrustManager(String thumbprint, HashUtil hashUtil) {
        this.hashUtil = hashUtil;
        // parseSha must run first because algo is derived from the parsed thumbprint.
        this.thumbprint = hashUtil.parseSha(thumbprint);
        this.algo = hashUtil.extractAlgo(this.thumbprint);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // not applicable
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain is rejected before chain[0] is read; Arrays.toString renders a
        // null chain as "null".
        if (chain == null || chain.length < 1) {
            throw new CertificateException("Bad certificate chain: " + Arrays.toString(chain));
        }

        // Only the leaf at index 0 is compared; the rest of the chain is not examined here.
        if (!hashUtil.verify(this.thumbprint, chain[0])) {
            if (log.isTraceEnabled()) {
                log.trace("Certificate seen on the network: {}",chain[0]);
            }
            log.debug("Expected thumbprint: {}. Actual certificate:{}{}", this.thumbprint, System.lineSeparator(), CertUtil.toHumanFriendlyString(chain[0]));
            throw new CertificateException("Certificate seen on the network differs from the certificate we expected");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ShaTrustManager that = (ShaTrustManager) o;

        if (thumbprint != null ? !thumbprint.equals(that.thumbprint) : that.thumbprint != null) {
            return false;
        }
        // Equality and hashCode use only the thumbprint and the algorithm, never the hashUtil
        // instance.
        return algo != null ? algo.equals(that.algo) : that.algo == null;
    }

    @Override
    public int hashCode() {
        int result = (thumbprint != null ? thumbprint.hashCode() : 0);
        result = 31 * result + (algo != null ? algo.hashCode() : 0);
        return result;
    }
}
