/*
 * Checks that CertNameChecker in component mode accepts a host given as an IP literal when the
 * certificate lists that address as an IP alternative name, and rejects it otherwise, and that
 * forMode refuses an unknown mode. Both certificates come from one PEM resource, which is loaded
 * once before all tests and then shared, unchanged, by every test method.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Host checks for IP literals (the DNS-name rules run on hidden strings). */
class CertNameCheckerTest {
    private static final CertNameChecker CHECKER = CertNameChecker.forMode(CertNameChecker.COMPONENT_MODE);

    private static X509Certificate ca; // no subject alternative name

    private static X509Certificate server; // IP addresses 127.0.0.1 and ::1

    @BeforeAll
    static void loadCertificates() throws Exception {
        // generateCertificates returns the certificates in the order they appear in the stream, so
        // index 0 is the CA and index 1 the server; the order inside certs.pem is a precondition
        // for the whole class.
        List<?> certs = List.copyOf(CertificateFactory.getInstance("X.509")
                .generateCertificates(CertNameCheckerTest.class.getResourceAsStream("certs.pem")));
        ca = (X509Certificate) certs.get(0);
        server = (X509Certificate) certs.get(1);
    }

    @Test
    void ipHostListedAsIpAlternativeNameIsAccepted() throws Exception {
        CHECKER.verify("127.0.0.1", server);
        // an IPv6 literal is told by its colons; given in the form the certificate API reports
        CHECKER.verify("0:0:0:0:0:0:0:1", server);
    }

    @Test
    void ipHostNotListedIsRejected() {
        assertThrows(CertificateException.class, () -> CHECKER.verify("127.0.0.2", server));
        // The address that passes against the server fails against the CA, which lists no
        // alternative names, so acceptance rests on the certificate's own entries.
        assertThrows(CertificateException.class, () -> CHECKER.verify("127.0.0.1", ca));
    }

    @Test
    void unknownModeIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> CertNameChecker.forMode((byte) 3));
    }
}
