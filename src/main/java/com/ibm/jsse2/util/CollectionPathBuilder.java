/*
 * Checks an X.509 chain against a fixed collection of trusted certificates, which the constructor
 * indexes by subject name. doValidate first calls buildPath, which returns the chain unchanged
 * when any of its certificates is in the collection, or else appends one trusted issuer of the
 * chain's last certificate. It then walks the resulting path from the top down, checking dates,
 * issuer names and signatures, and runs checkCertExtensions on certificates above the end one (the
 * topmost only when it is version 3). checkCertExtensions removes each critical extension OID it
 * handles from the certificate's critical set and fails if any remain. Failures are thrown as
 * ChainValidationException carrying a failure type and the failing certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * CollectionPathBuilder builds certificate chains from a Collection of Certificates.  It only checks
 * signatures, validity dates, and the following extensions: BasicConstraints, KeyUsage, and NetscapeCertType.
 */
public final class CollectionPathBuilder extends CertChainValidator {

    static final String oidBasicConstraints = "";
    
    static final String oidKeyUsage = "";
    
    static final String oidExtendedKeyUsage = "";
    
    static final String oidNameConstraints = "";
    
    static final String oidCertPolicies = "";
    
    /**
     * OID used to fetch the NetscapeCertType extension directly when the certificate is an
     * X509CertImpl; other certificate classes have their raw extension bytes parsed instead.
     */
    static final ObjectIdentifier netscapeCertTypeOid = com.ibm.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id;
    
    private static final String oidCriticalExtensions = "";    
    
    private static final String oidSubjectAltName = "";
    
    /**
     * Only its non-null test gates debug output; the messages themselves are printed to
     * System.out.
     */
    private static final Debug debugLog = Debug.create(decode(""));
    
    /**
     * Maps a subject X500Principal to the list of trusted certificates with that subject, since
     * several certificates can share one name. It is filled once in the constructor and read by
     * buildPath to find issuers and by findMatchingCert.
     */
    private Map subjectIndex;
    private Collection certificates;
    
    /**
     * Keeps the given collection as is and indexes it; every element must be an X509Certificate or
     * the cast below throws ClassCastException.
     */
    CollectionPathBuilder(String algorithm, Collection trustedCerts) {
        super(decode(""), algorithm);
        
        certificates = trustedCerts;
        subjectIndex = new HashMap();
        
        Iterator it = trustedCerts.iterator();
        while (it.hasNext()) {
            X509Certificate cert = (X509Certificate) it.next();
            X500Principal subject = cert.getSubjectX500Principal();
            // The first certificate for a subject creates its list; later ones with the same
            // subject are appended, duplicates included.
            List certList = (List) subjectIndex.get(subject);
            if (certList == null) {
                certList = new ArrayList(2);
                subjectIndex.put(subject, certList);
            }
            certList.add(cert);
        }
    }
    
    public Collection getTrustedCertificates() {
        return certificates;
    }
    
    X509Certificate[] doValidate(X509Certificate[] chain, Collection trustedCerts, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(decode(""));
        }
        // Falls back to the current time when the inherited validationDate field is null.
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }
        chain = buildPath(chain, validationDate);
        // Walks from the second-to-last certificate down to the end certificate, checking each
        // against the one above it. With three certificates, counter 1 checks chain[1] against
        // chain[2], then counter 0 checks chain[0] against chain[1]; the top certificate's own
        // signature is not verified.
        for (int counter = chain.length - 2; counter >= 0; --counter) {
            X509Certificate issuerCert = chain[counter + 1];
            X509Certificate cert = chain[counter];
            
            // check expiration
            try {
                cert.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }

            // Names are compared before the signature so a wrong issuer is reported as
            // ISSUER_MISMATCH rather than as SIGNATURE_FAILED.
            X500Principal issuer = cert.getIssuerX500Principal();
            X500Principal issuerSubject = issuerCert.getSubjectX500Principal();
            if (!issuer.equals(issuerSubject)) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_FAILED, cert, e);
            }
            
            // this is not the end certificate
            if (counter != 0) {
                // The index equals the number of certificates below this one, which
                // checkBasicConstraints uses as the path length.
                checkCertExtensions(cert, counter);
            }
        }
        // The top certificate gets only a date check and, when it is not also the end certificate
        // and is version 3, the extension checks; for a one-certificate chain counter is 0 and the
        // extension checks are skipped.
        int counter = chain.length - 1;
        X509Certificate cert = chain[counter];
        try {
            cert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
        }
        
        // this is not the end certificate
        if (counter != 0  && cert.getVersion() == 3) {
            checkCertExtensions(cert, chain.length - 1);
        }
        
        return chain;
    }

    /**
     * Each check removes the critical OIDs it handles from the set, so whatever is left afterwards
     * is a critical extension none of them understands.
     */
    private void checkCertExtensions(X509Certificate cert, int pathLength) throws CertificateException {
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            // The empty set lets the checks call remove without a null test; removing from it just
            // returns false.
            criticalExtensions = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, criticalExtensions, pathLength);
        checkKeyUsage(cert, criticalExtensions);
        checkNetscapeCertType(cert, criticalExtensions);
        // a critical extension that none of the checks handled
        if (!criticalExtensions.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.CONSTRAINTS_FAILED, cert);
        }
    }
    
    /**
     * Picks the required NetscapeCertType bit from the inherited name field: one name skips the
     * check, two groups of names each require their own bit, and any other name fails with a
     * CertificateException that includes the name.
     */
    private void checkNetscapeCertType(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        // one evaluation type needs no NetscapeCertType check
        if (!name.equals(decode(""))) {
            if (name.equals(decode("")) || name.equals(decode(""))) {
                if (!hasNetscapeCertType(cert, decode(""))) {
                    throw new ChainValidationException(decode(""), ChainValidationException.CONSTRAINTS_FAILED, cert);
                }
                criticalExtensions.remove(decode(""));
            } else if (name.equals(decode("")) || name.equals(decode(""))) {
                if (!hasNetscapeCertType(cert, decode(""))) {
                    throw new ChainValidationException(decode(""), ChainValidationException.CONSTRAINTS_FAILED, cert);
                }
                criticalExtensions.remove(decode(""));
            } else {
                throw new CertificateException(decode("") + name);
            }
        }
    }
    
    /**
     * Returns true when the certificate has no NetscapeCertType extension, so the extension
     * restricts only when present; returns false when the extension cannot be parsed.
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String bitName) {
        try {
            com.ibm.security.x509.NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                X509CertImpl certImpl = (X509CertImpl) cert;
                ext = (com.ibm.security.x509.NetscapeCertTypeExtension) certImpl.getExtension(netscapeCertTypeOid);
                if (ext == null) {
                    return true;
                }
            } else {
                // getExtensionValue returns the DER OCTET STRING that wraps the extension value,
                // so it is unwrapped once before the bit string inside is read.
                byte[] encodedExt = cert.getExtensionValue(decode(""));
                if (encodedExt == null) {
                    return true;
                }
                DerInputStream derInput = new DerInputStream(encodedExt);
                encodedExt = derInput.getOctetString();
                DerValue derValue = new DerValue(encodedExt);
                byte[] certTypeBits = derValue.getUnalignedBitString().toByteArray();
                ext = new com.ibm.security.x509.NetscapeCertTypeExtension(certTypeBits);
            }
            return ((Boolean) ext.get(bitName)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * getBasicConstraints returns -1 for a non-CA certificate, otherwise its pathLenConstraint, or
     * Integer.MAX_VALUE when no limit is set. pathLength - 1 is the number of CA certificates
     * below this one: at index 2 with a limit of 0, 1 > 0 fails; with a limit of 1 it passes.
     */
    private void checkBasicConstraints(X509Certificate cert, Set criticalExtensions, int pathLength) throws CertificateException {
        criticalExtensions.remove(decode(""));
        int basicConstraints = cert.getBasicConstraints();
        if (basicConstraints < 0) {
            // this is not a CA certificate
            throw new ChainValidationException(decode(""), ChainValidationException.CONSTRAINTS_FAILED, cert);
        } else if ((pathLength - 1) > basicConstraints) {
            // this is a restricted CA certificate
            throw new ChainValidationException(decode(""), ChainValidationException.CONSTRAINTS_FAILED, cert);
        }
    }
    
    /**
     * Index 5 of the key usage array is keyCertSign. An absent extension imposes no limit, and an
     * array too short to hold index 5 counts as the bit being clear.
     */
    private void checkKeyUsage(X509Certificate cert, Set criticalExtensions) throws CertificateException {
        criticalExtensions.remove(decode(""));
        criticalExtensions.remove(decode(""));
        
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            // no key usage extension
        } else if (keyUsage.length < 6 || !keyUsage[5]) {
            // no keyCertSigning
            throw new ChainValidationException(decode(""), ChainValidationException.CONSTRAINTS_FAILED, cert);
        }
    }

    /**
     * Extends the chain by at most one certificate: either the chain already holds a trusted
     * certificate, or one trusted issuer of its last certificate is appended; otherwise it throws
     * NO_PATH.
     */
    private X509Certificate[] buildPath(X509Certificate[] chain, Date validationDate) throws CertificateException {
        List pathList = new ArrayList(chain.length);
        
        // A trusted certificate anywhere in the chain ends the search, and the whole chain is
        // returned as given, including any certificates after the trusted one.
        for (int counter=0; counter < chain.length; counter++) {
            X509Certificate chainCert = findMatchingCert(chain[counter]);
            if (chainCert != null) {
                // this is a trusted cert
                if (debugLog != null && Debug.isEnabled(decode(""))) {
                    System.out.println(decode(""));
                    System.out.println(chainCert);
                }
                // return original chain since it is trusted
                return chain;
            }
        }
        
        for (int counter=0; counter < chain.length; counter++) {
            pathList.add(chain[counter]);
            if (debugLog != null && Debug.isEnabled(decode(""))) {
                System.out.println(decode("") + chain[counter].toString());
            }
        }
        
        X509Certificate cert = chain[chain.length - 1];
        X500Principal subject = cert.getSubjectX500Principal();
        X500Principal issuer = cert.getIssuerX500Principal();
        
        // A self-issued last certificate that is not trusted cannot be extended, so it falls
        // through to NO_PATH.
        if (!subject.equals(issuer)) {
            List issuerList = (List) subjectIndex.get(issuer);
            if (issuerList != null) {
                Iterator it = issuerList.iterator();
                while (it.hasNext()) {
                    X509Certificate issuerCert = (X509Certificate) it.next();
                    // The first candidate that is valid at the date and whose key verifies the
                    // last certificate is appended and returned; expired, not-yet-valid or
                    // non-verifying candidates are skipped and the next certificate with the same
                    // subject is tried.
                    try {
                        issuerCert.checkValidity(validationDate);
                        cert.verify(issuerCert.getPublicKey());
                        pathList.add(issuerCert);
                        if (debugLog != null && Debug.isEnabled(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(issuerCert);
                        }
                        return (X509Certificate[]) pathList.toArray(EMPTY_CERTS);
                    } catch (CertificateExpiredException e) {
                        if (debugLog != null && Debug.isEnabled(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(issuerCert);
                        }
                        // ignore and try other certs in list
                    } catch (CertificateNotYetValidException e) {
                        if (debugLog != null && Debug.isEnabled(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(issuerCert);
                        }
                        // ignore and try other certs in list
                    } catch (GeneralSecurityException e) {
                        if (debugLog != null && Debug.isEnabled(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(issuerCert);
                        }
                        // ignore and try other certs in list
                    }
                }
            }        
        }
        
        // no CA found
        if (debugLog != null && Debug.isEnabled(decode(""))) {
            System.out.println(decode(""));
        }
        throw new ChainValidationException(ChainValidationException.NO_PATH);
    }

    /**
     * Looks up trusted certificates by subject, then compares with equals, which for certificates
     * compares their encoded forms; returns the argument itself, or null when no equal trusted
     * certificate exists.
     */
    private X509Certificate findMatchingCert(X509Certificate certificate) {
        X500Principal subject = certificate.getSubjectX500Principal();
        List certList = (List) subjectIndex.get(subject);
        if (certList == null) {
            return null;
        }
        
        Iterator it = certList.iterator();
        while (it.hasNext()) {
            X509Certificate chainCert = (X509Certificate) it.next();
            if (chainCert.equals(certificate)) {
                return certificate;
            }
        }
        return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String input) {
        // XORs each character with one of five key values chosen by its position modulo 5 and
        // returns the result as a new string.
        char[] chars = input.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
