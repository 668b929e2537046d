/*
 * Validates or builds an X.509 chain with the JDK PKIX CertPathValidator and CertPathBuilder,
 * using a set of trusted certificates as trust anchors. Both constructors fill trustedCerts and
 * the shared PKIXBuilderParameters, then init collects the trusted subjects and creates the
 * CertificateFactory. doValidate takes one of four routes: return a trusted end certificate alone,
 * cut the chain at the first trusted certificate and validate the rest, validate the whole chain
 * when its last certificate was issued by a trusted subject, or else build a path from the chain
 * plus extra certificates. The validating and building routes clone the shared parameters before
 * setting the date, and return the path with the anchor's certificate appended.
 */
package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * TrustAnchorPathBuilder provides an implementation of CertChainValidator that validates or builds
 * certificate chains from trust anchors.
 */
public final class TrustAnchorPathBuilder extends CertChainValidator {
    
    private static final boolean ENABLED = true;
    
    /**
     * Trusted certificates, used by doValidate for membership tests and by init to collect
     * subjects.
     */
    private final Set trustedCerts;
    private final PKIXBuilderParameters params;
    /**
     * Subjects of the trusted certificates; doValidate uses them to decide whether the chain's
     * last certificate was issued by an anchor.
     */
    private Set trustedSubjects;
    private CertificateFactory certFactory;
    
    /**
     * A Set argument is kept as is rather than copied; any other collection is copied into a
     * HashSet. Each certificate becomes a TrustAnchor with no name constraints.
     */
    TrustAnchorPathBuilder(String algorithm, Collection trustAnchors) {
        super(decode(""), algorithm);
        
        if (trustAnchors instanceof Set) {
            trustedCerts = (Set) trustAnchors;
        } else {
            trustedCerts = new HashSet(trustAnchors);
        }
        
        Set anchorSet = new HashSet();
        Iterator it = trustAnchors.iterator();
        while (it.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) it.next();
            anchorSet.add(new TrustAnchor(trustedCert, null));
        }
        
        // PKIXBuilderParameters rejects an empty anchor set with
        // InvalidAlgorithmParameterException, which is rethrown unchecked, so an empty collection
        // cannot build this object.
        try {
            params = new PKIXBuilderParameters(anchorSet, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(decode("") + e.toString(), e);
        }
        // Revocation checking is turned off on the shared parameters, so every later clone
        // inherits that setting.
        disableRevocation(algorithm);
        
        init();
    }
        
    /**
     * Keeps the caller's parameters object itself, revocation setting included; anchors given only
     * by name and key have no certificate and are left out of trustedCerts.
     */
    TrustAnchorPathBuilder(String algorithm, PKIXBuilderParameters params) {
        super(decode(""), algorithm);
        
        trustedCerts = new HashSet();

        Iterator it = params.getTrustAnchors().iterator();
        while (it.hasNext()) {
            TrustAnchor anchor = (TrustAnchor) it.next();
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                trustedCerts.add(trustedCert);
            }
        }
        this.params = params;
        
        init();
    }
    
    /**
     * Must run after trustedCerts is filled, since trustedSubjects is derived from it.
     */
    private void init() {
        trustedSubjects = new HashSet();
        Iterator it = trustedCerts.iterator();
        while (it.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) it.next();
            trustedSubjects.add(trustedCert.getSubjectX500Principal());
        }

        try {
            certFactory = CertificateFactory.getInstance(decode(""), decode(""));
        } catch (CertificateException e) {
            throw new RuntimeException(decode(""), e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(decode(""), e);
        }
    }
    
    public Collection getTrustedCertificates() {
        return trustedCerts;
    }
    
    private void disableRevocation(String algorithm) {
        params.setRevocationEnabled(false);
    }
    
    /**
     * Returns the live shared object; changes to it affect every later validation because each
     * validate or build call clones from it.
     */
    public PKIXBuilderParameters getParams() {
        return params;
    }
    
    X509Certificate[] doValidate(X509Certificate[] chain, Collection addedTrustedCerts, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(decode(""));
        }
        // The first trusted certificate found marks where the path to validate ends; a PKIX path
        // must not contain its anchor, so only the certificates before it are kept. With chain
        // [end, intermediate, root] and the intermediate trusted, counter is 1 and [end] is
        // validated.
        for (int counter=0; counter < chain.length; counter++) {
            if (this.trustedCerts.contains(chain[counter])) {
                if (counter == 0) {
                    return new X509Certificate[] {chain[0]};
                } else {
                    X509Certificate[] newChain = new X509Certificate[counter];
                    System.arraycopy(chain, 0, newChain, 0, counter);
                    return validatePath(newChain);
                }
            }
        }
        X509Certificate cert = chain[chain.length - 1];
        X500Principal certIssuer = cert.getIssuerX500Principal();
        X500Principal certSubject = cert.getSubjectX500Principal();
        // A self-issued last certificate is sent to path building even when its name matches an
        // anchor, because it already failed the trustedCerts membership test above.
        if (trustedSubjects.contains(certIssuer) && !certIssuer.equals(certSubject)) {
            return validatePath(chain);
        } else {
            return buildWithCollection(chain, addedTrustedCerts);
        }
    }
    
    /**
     * Appends the anchor's certificate after the path's certificates, so a path of two yields an
     * array of three. An anchor known only by name and key has no certificate and makes this
     * throw.
     */
    private static X509Certificate[] toChainArray(CertPath certPath, TrustAnchor trustAnchor) throws CertificateException {
        List certList = certPath.getCertificates();
        X509Certificate[] newChain = new X509Certificate[certList.size() + 1];
        certList.toArray(newChain);
        X509Certificate anchorCert = trustAnchor.getTrustedCert();
        if (anchorCert == null) {
            throw new ChainValidationException(decode(""));
        }
        newChain[newChain.length - 1] = anchorCert;
        return newChain;
    }

    /**
     * When no validation date is set, the clone keeps whatever date the shared parameters already
     * hold, and PKIX uses the current time if that is null too.
     */
    private void applyDate(PKIXBuilderParameters pkixParams) {
        if (validationDate != null) {
            pkixParams.setDate(validationDate);
        }
    }
    
    private X509Certificate[] validatePath(X509Certificate[] chain) throws CertificateException {
        try {
            // Cloned so that setting the per-call date does not change the shared parameters.
            PKIXBuilderParameters myParams = (PKIXBuilderParameters) params.clone();
            applyDate(myParams);
            CertPathValidator certPathValidator = CertPathValidator.getInstance(decode(""), decode(""));
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, myParams);
            return toChainArray(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // CertPathValidatorException is a GeneralSecurityException, so validation failures are
            // wrapped here along with provider lookup failures.
            throw new ChainValidationException(decode("") + e.toString(), e);
        }
    }

    
    /**
     * The target selector pins the end of the built path to exactly chain[0]; the chain and the
     * extra certificates go into a collection CertStore only as candidate intermediates, not as
     * trust anchors.
     */
    private X509Certificate[] buildWithCollection(X509Certificate[] chain, Collection addedTrustedCerts) throws CertificateException {
        try {
            PKIXBuilderParameters myParams = (PKIXBuilderParameters) params.clone();
            applyDate(myParams);
            X509CertSelector targetConstraints = new X509CertSelector();
            targetConstraints.setCertificate(chain[0]);
            myParams.setTargetCertConstraints(targetConstraints);
            
            Collection trustedAndChain = new ArrayList();
            trustedAndChain.addAll(Arrays.asList(chain));
            
            if (addedTrustedCerts != null) {
                trustedAndChain.addAll(addedTrustedCerts);
            }
            CertStore certStore = CertStore.getInstance(decode(""), 
                    new CollectionCertStoreParameters(trustedAndChain), decode(""));
            myParams.addCertStore(certStore);
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance(decode(""), decode(""));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) certPathBuilder.build(myParams);
            return toChainArray(result.getCertPath(), result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(decode("") + e.toString(), e);
        }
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
                    key = 56;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
