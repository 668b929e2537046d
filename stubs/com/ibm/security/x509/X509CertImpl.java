// Stand-in for an outside library class: a certificate type with typed extensions (never created here).
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

/**
 * Abstract here; the library class is concrete and parses an encoded certificate.
 */
public abstract class X509CertImpl extends X509Certificate {
    public abstract Object getExtension(ObjectIdentifier id);
}
