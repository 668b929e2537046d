package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Validates X.509 certificate chains.
 */
public abstract class CertChainValidator {
    static final X509Certificate[] EMPTY_CERTS = {};

    public static final String DEFAULT_TYPE = "";

    public static final String ALGORITHM_NAME = "";

    public static final String KEYSTORE_TYPE = "";

    public static final String PROVIDER_NAME = "";

    public static final String MODE_NAME = "";

    public static final String VALIDATOR_TYPE = "";

    public static final String FALLBACK_TYPE = "";

    final CertPathPolicy policy;

    final String name;

    volatile java.util.Date validationDate;

    private final static Debug debug = Debug.create(decodeString(""));

    CertChainValidator(String provider, String algorithm) {
        name = algorithm;
        policy = CertPathPolicy.create(provider, algorithm);
    }

    /**
     * Create a CertChainValidator instance based on trusted certificates found in a KeyStore.
     *
     * @param trustMode the trust mode name.
     * @param algorithm the algorithm name.
     * @param keyStore the KeyStore.
     *
     * @return the new CertChainValidator instance.
     */
    public static CertChainValidator fromKeyStore(String trustMode, String algorithm, KeyStore keyStore)
    {
        return fromCollection(trustMode, algorithm, KeyStoreCertificates.collectCertificates(keyStore));
    }

    /**
     * Create a CertChainValidator instance (see {@link #fromKeyStore
     * CertChainValidator.fromKeyStore}) based on a Collection of trusted certificates.
     *
     * @param trustMode the trust mode name.
     * @param algorithm the algorithm name.
     * @param trustedCerts the collection of trusted certificates.
     *
     * @return the new CertChainValidator instance.
     */
    public static CertChainValidator fromCollection(String trustMode, String algorithm, Collection trustedCerts) {
        if (trustMode.equals(decodeString(""))) {
            return new CollectionPathBuilder(algorithm, trustedCerts);
        }
        if (trustMode.equals(decodeString(""))) {
            return new TrustAnchorPathBuilder(algorithm, trustedCerts);
        }
        throw new IllegalArgumentException(decodeString("") + trustMode);
    }

    /**
     * Create a CertChainValidator instance from PKIXBuilderParameters.
     *
     * @param trustMode the trust mode name.
     * @param algorithm the algorithm name.
     * @param pkixParameters the PKIXBuilderParameters object.
     *
     * @return the new CertChainValidator instance.
     */
    public static CertChainValidator fromPkixParameters(
                                                        String trustMode,
                                                        String algorithm,
                                                        PKIXBuilderParameters pkixParameters) {
        if (!trustMode.equals(decodeString(""))) {
            throw new IllegalArgumentException(decodeString(""));
        }
        return new TrustAnchorPathBuilder(algorithm, pkixParameters);
    }

    /**
     * Validate a certificate chain without a key type.
     *
     * @param chain the certificate chain.
     * @return the valid certificate chain.
     * @throws CertificateException if the chain is invalid.
     */
    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validateChain(chain, null, null);
    }

    /**
     * Validate a certificate chain without a key type but with added trusted certificates.
     *
     * @param chain the certificate chain.
     * @param addedTrusted the collection of trusted certificates to add.
     *
     * @return the valid certificate chain.
     *
     * @throws CertificateException if the chain is invalid.
     */
    public final X509Certificate[] validateWithTrusted(X509Certificate[] chain,
                                                       Collection addedTrusted) throws CertificateException {
        return validateChain(chain, addedTrusted, null);
    }

    /**
     * Validate a certificate chain with a key type and with added trusted certificates.
     *
     * @param chain the certificate chain.
     * @param addedTrusted the collection of trusted certificates to add.
     * <br>It can be null.
     * @param keyType the key type of the end-entity certificate.
     * @return the valid certificate chain.
     * @throws CertificateException if the chain is invalid.
     */
    public final X509Certificate[] validateChain(
                                                 X509Certificate[] chain,
                                                 Collection addedTrusted,
                                                 Object keyType) throws CertificateException {
        X509Certificate[] result = doValidate(chain, addedTrusted, keyType);
        if (result.length > 1) {
            policy.check(result[0], keyType);
        }
        return result;
    }

    /**
     * Validate a certificate chain.
     * <br>This is implemented in subclasses to handle different cases.
     * @param chain the certificate chain.
     * @param addedTrustedCerts additional trusted certificates (can be null)
     * @param authType authentication type: same as keyType from the other validate methods.
     *
     * @return the chain so validated.
     */
    abstract X509Certificate[] doValidate(
                                          X509Certificate[] chain,
                                          Collection addedTrustedCerts,
                                          Object authType) throws CertificateException;

    /** @return the stored trusted certificates. */
    public abstract Collection getTrustedCertificates();

    /**
     * Set the validation date.
     * @param date the date to use when validating certificates.
     */
    public void setValidationDate(java.util.Date date) {
        validationDate = date;
    }

    private static String decodeString(String message) {
        int key = 5;

        char[] messageChars = message.toCharArray();
        if (key > 1) {
            for (int i = 0; i < messageChars.length; i++) {
                switch (i % key) {
                    case 0:
                        messageChars[i] ^= 0x61;
                        break;
                    case 1:
                        messageChars[i] ^= 0x3F;
                        break;
                    case 2:
                        messageChars[i] ^= 0x66;
                        break;
                    case 3:
                        messageChars[i] ^= 0x0B;
                        break;
                    default:
                        messageChars[i] ^= 0x58;
                }
            }
        }

        return new String(messageChars);
    }
}
