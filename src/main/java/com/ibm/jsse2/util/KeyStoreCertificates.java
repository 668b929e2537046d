/*
 * Gathers the X.509 certificates in a KeyStore into a set. A trusted-certificate entry adds its
 * own certificate, and a key entry adds only the first certificate of its chain.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * Manipulate KeyStores.
 */
public class KeyStoreCertificates {
    private KeyStoreCertificates() {
    }

    private static boolean isValidOn(X509Certificate cert, java.util.Date date) {
        try {
            cert.checkValidity(date);
            return true;
        } catch (java.security.cert.CertificateExpiredException cex) {
            return false;
        } catch (java.security.cert.CertificateNotYetValidException cex) {
            return true;
        }
    }

    /** Collect the X.509 certificates of the certificate and key entries in a KeyStore. */
    public static java.util.Set collectCertificates(KeyStore ks) {
        // A HashSet keeps a certificate stored under several aliases only once, because
        // Certificate equality compares encoded forms.
        java.util.Set result = new java.util.HashSet();
        // If the KeyStore throws, for instance when it has not been loaded, the walk stops and the
        // certificates gathered so far are returned.
        try {
            java.util.Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String)aliases.nextElement();
                if (ks.isCertificateEntry(alias)) {
                    java.security.cert.Certificate cert = ks.getCertificate(alias);
                    // Add certificate to collection even if it has expired
                    if (cert instanceof X509Certificate) {
                        result.add(cert);
                    }
                } else if (ks.isKeyEntry(alias)) {
                    // Only the end-entity certificate at index 0 is taken. A null or empty chain
                    // adds nothing, and a non-X.509 first certificate is skipped.
                    java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
                    if (chain != null && chain.length > 0) {
                        if (chain[0] instanceof X509Certificate) {
                            result.add(chain[0]);
                        }
                    }
                }
            }
        } catch (KeyStoreException e) {
        }
        return result;
    }
}
