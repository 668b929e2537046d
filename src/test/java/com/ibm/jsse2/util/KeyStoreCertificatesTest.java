/*
 * Builds an in-memory PKCS12 key store holding one trusted certificate entry and one key entry
 * with a two-certificate chain. It checks that KeyStoreCertificates.collectCertificates returns
 * the trusted certificate plus just the leaf of the chain, not the CA behind it, and that an
 * unloaded store yields an empty set.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class KeyStoreCertificatesTest {
    @Test
    void collectsCertificateEntriesAndFirstCertificateOfKeyChains() throws Exception {
        List<? extends Certificate> certs = List.copyOf(CertificateFactory.getInstance("X.509")
                .generateCertificates(getClass().getResourceAsStream("certs.pem")));
        Certificate ca = certs.get(0);
        Certificate server = certs.get(1);
        Certificate other = certs.get(2);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; without it, setCertificateEntry would throw
        // KeyStoreException.
        store.load(null, null);
        store.setCertificateEntry("trusted", other);
        store.setKeyEntry("server", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(),
                "secret".toCharArray(), new Certificate[] {server, ca});

        assertEquals(Set.of(other, server), KeyStoreCertificates.collectCertificates(store));
    }

    @Test
    void unloadedKeyStoreGivesNoCertificates() throws Exception {
        // This store is never loaded, so querying its aliases would throw; the expected empty set
        // shows collectCertificates handles that case rather than failing.
        assertEquals(Set.of(), KeyStoreCertificates.collectCertificates(KeyStore.getInstance("PKCS12")));
    }
}
