package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception that is thrown when a certificate chain is not valid.
 */
public class ChainValidationException extends CertificateException {

    /**
     * No certificate path found.
     */
    public final static Object NO_PATH = decodeString("");

    public final static Object UNSPECIFIED_FAILURE = decodeString("");

    /**
     * Certificate constraints failure.
     */
    public final static Object CONSTRAINTS_FAILED = decodeString("");

    /**
     * Certificate expired.
     */
    public final static Object EXPIRED = decodeString("");

    /**
     * Certificate not yet valid.
     */
    public final static Object NOT_YET_VALID = decodeString("");

    /**
     * Signature failure.
     */
    public final static Object SIGNATURE_FAILED = decodeString("");

    public final static Object ISSUER_MISMATCH = decodeString("");

    private Object type;

    private X509Certificate cert;

    /**
     * Constructor.
     * 
     * @param details The specific reason for the exception.
     */
    public ChainValidationException(String details) {
        super(details);
    }

    /**
     * Constructor.
     * 
     * @param details The specific reason for the exception.
     * @param cause The underlying cause.
     */
    public ChainValidationException(String details, Throwable cause) {
        super(details);
        initCause(cause);
    }

    /**
     * Constructor.
     * 
     * @param type The failure type.
     */
    public ChainValidationException(Object type) {
        this(type, null);
    }

    /**
     * Constructor.
     * 
     * @param type The failure type.
     * @param cert The certificate causing the failure.
     */
    public ChainValidationException(Object type, X509Certificate cert) {
        super((String) type);
        this.type = type;
        this.cert = cert;
    }

    /**
     * Constructor.
     * 
     * @param type The failure type.
     * @param cert The certificate causing the failure.
     * @param cause The underlying cause.
     */
    public ChainValidationException(Object type, X509Certificate cert, Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    /**
     * Constructor.
     * 
     * @param details The specific reason for the exception.
     * @param type The failure type.
     * @param cert The certificate causing the failure.
     */
    public ChainValidationException(String details, Object type, X509Certificate cert) {
        super(details);
        this.type = type;
        this.cert = cert;
    }

    /**
     * Constructor.
     * 
     * @param details The specific reason for the exception.
     * @param type The failure type.
     * @param cert The certificate causing the failure.
     * @param cause The underlying cause.
     */
    public ChainValidationException(String details, Object type, X509Certificate cert, Throwable cause) {
        this(details, type, cert);
        initCause(cause);
    }

    /**
     * Get the failure type.
     * 
     * @return The failure type.
     */
    public Object getType() {
        return type;
    }

    /**
     * Get the certificate associated with the failure. Will return <code>null</code> if no certificate is available.
     * 
     * @return The certificate causing the failure.
     */
    public X509Certificate getCert() {
        return cert;
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String input) {
        char[] c = input.toCharArray();
        int pos = 0;
        do {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 68;
                    break;
            }
            c[pos] = (char) (c[pos] ^ key);
            pos++;
        } while (pos < c.length);
        return new String(c);
    }
}
