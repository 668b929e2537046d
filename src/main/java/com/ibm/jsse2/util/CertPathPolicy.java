package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks that the end-entity certificate of a validated chain may be used for TLS.
 */
final class CertPathPolicy {
    /** The variant names KeyStoreTrustManager passes for client and for server chains (hidden like its own). */
    static final String CLIENT_VARIANT = "";

    static final String SERVER_VARIANT = "";

    private static final String ANY_USAGE = "2.5.29.37.0";

    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private static final CertPathPolicy EITHER = new CertPathPolicy(null);

    private static final CertPathPolicy CLIENT = new CertPathPolicy(CLIENT_AUTH);

    private static final CertPathPolicy SERVER = new CertPathPolicy(SERVER_AUTH);

    /** The extended key usage a certificate needs, or null when either purpose will do. */
    private final String purpose;

    private CertPathPolicy(String purpose) {
        this.purpose = purpose;
    }

    /**
     * @param provider the provider name of the validator (not needed by these checks).
     * @param algorithm the validator variant: client, server, or another (blank) name for either.
     */
    static CertPathPolicy create(String provider, String algorithm) {
        if (algorithm == null || algorithm.length() == 0) {
            return EITHER;
        }
        if (algorithm.equals(CLIENT_VARIANT)) {
            return CLIENT;
        }
        if (algorithm.equals(SERVER_VARIANT)) {
            return SERVER;
        }
        return EITHER;
    }

    /**
     * Check the key usage and extended key usage of an end-entity certificate.
     *
     * @param cert the end-entity certificate.
     * @param keyType the key type of the connection (not needed by these checks).
     * @throws CertificateException if the certificate may not be used for TLS.
     */
    void check(X509Certificate cert, Object keyType) throws CertificateException {
        boolean[] keyUsage = cert.getKeyUsage();
        // digitalSignature (0), keyEncipherment (2) or keyAgreement (4)
        if (keyUsage != null && !isSet(keyUsage, 0) && !isSet(keyUsage, 2) && !isSet(keyUsage, 4)) {
            throw new CertificateException();
        }

        List extendedKeyUsage = cert.getExtendedKeyUsage();
        if (extendedKeyUsage != null && !extendedKeyUsage.contains(ANY_USAGE)) {
            boolean allowed = (purpose == null)
                              ? extendedKeyUsage.contains(SERVER_AUTH) || extendedKeyUsage.contains(CLIENT_AUTH)
                              : extendedKeyUsage.contains(purpose);
            if (!allowed) {
                throw new CertificateException();
            }
        }
    }

    private static boolean isSet(boolean[] bits, int index) {
        return index < bits.length && bits[index];
    }
}
