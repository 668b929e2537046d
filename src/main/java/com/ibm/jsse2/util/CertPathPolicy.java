/*
 * Checks an end-entity certificate's key usage and extended key usage for TLS use. One shared,
 * stateless instance serves every provider and algorithm. An absent extension imposes no limit. A
 * present key usage needs one of three bits, and a present extended key usage must list
 * anyExtendedKeyUsage, serverAuth or clientAuth. A certificate for either side of the connection
 * passes.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks that the end-entity certificate of a validated chain may be used for TLS.
 */
final class CertPathPolicy {
    private static final String ANY_USAGE = "2.5.29.37.0";

    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private static final CertPathPolicy POLICY = new CertPathPolicy();

    /**
     * @param provider the provider name of the validator (not needed by these checks).
     * @param algorithm the validator variant (not needed: a certificate for either purpose passes).
     */
    static CertPathPolicy create(String provider, String algorithm) {
        // Both arguments are ignored, and every caller gets the same instance.
        return POLICY;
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
        // getExtendedKeyUsage returns the purposes as dotted OID strings, matching the constants
        // above, and returns null when the extension is absent.
        if (extendedKeyUsage != null && !extendedKeyUsage.contains(ANY_USAGE)
            && !extendedKeyUsage.contains(SERVER_AUTH) && !extendedKeyUsage.contains(CLIENT_AUTH)) {
            throw new CertificateException();
        }
    }

    private static boolean isSet(boolean[] bits, int index) {
        // A key usage array shorter than the index counts as having that bit unset.
        return index < bits.length && bits[index];
    }
}
