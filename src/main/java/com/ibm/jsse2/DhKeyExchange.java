/*
 * Holds one side of a Diffie-Hellman key exchange: the constructor fixes a prime and generator,
 * init makes a key pair under them, and computeSecret combines the local private key with a peer's
 * public value into the shared secret. init must run before getPublicValue or computeSecret,
 * because it sets the private key, public value, random source and parameter spec those methods
 * read. init gets its key pair generator through CryptoFactory, while computeSecret gets its
 * KeyFactory and KeyAgreement from the provider named by JsseConfig.getProviderName(). Checked
 * cryptographic failures become RuntimeException, except a rejected peer value, which becomes
 * SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

final class DhKeyExchange {
    private static final Debug log = Debug.create(decodeString(""));

    // built-in hexadecimal parameter values
    static final BigInteger defaultPrime = new BigInteger(decodeString(""), 16);
    static final BigInteger defaultGenerator = new BigInteger(decodeString(""), 16);
    static final BigInteger secondPrime = new BigInteger(decodeString(""), 16);
    static final BigInteger secondGenerator = new BigInteger(decodeString(""), 16);
    static final BigInteger thirdPrime = new BigInteger(decodeString(""), 16);
    static final BigInteger thirdGenerator = new BigInteger(decodeString(""), 16);
    static final BigInteger alternatePrime = new BigInteger(decodeString(""), 16);
    static final BigInteger alternateGenerator = new BigInteger(decodeString(""), 16);
    static final BigInteger extraParameter = new BigInteger(decodeString(""), 16);

    // instance variables...
    private BigInteger prime;
    private BigInteger generator;
    private PrivateKey privateKey;  // randomly generated private key, as a PrivateKey
    private BigInteger publicValue; // randomly generated public key
    private SecureRandom random;
    /**
     * Set by init and reused by computeSecret to initialize the KeyAgreement, so key generation
     * and agreement use the same prime, generator and private-value length.
     */
    private DHParameterSpec paramSpec; // effective parameters for this exchange
    
    // selects one of the built-in parameter sets
    DhKeyExchange(boolean selectAlternatePrime) {
        if (selectAlternatePrime) {
           prime = alternatePrime;
           generator = alternateGenerator;
        } else {
           prime = defaultPrime;
           generator = defaultGenerator;
        }
    }
    
    /**
     * The given prime and generator are stored without any check; init's parameter spec and
     * computeSecret's public key spec use them unchanged.
     */
    DhKeyExchange(BigInteger userPrime, BigInteger userGenerator) {
        prime = userPrime;
        generator = userGenerator;
    }
    
    
    BigInteger getPrime() {
        return prime;
    }
    
    BigInteger getGenerator() {
        return generator;
    }
    
    // generate a private/public Dh key pair
    void init(SecureRandom sr, int keyLength) {
     
    // use sr for all generated random numbers
        
        random = sr;

        // a requested length of 512 bits is kept;
        // any other request uses the bit length of the prime

        int useKeyLength = ((keyLength == 512) ? keyLength : (prime.bitLength()));

        // The third argument of DHParameterSpec is the private value's length in bits. For
        // example, a request for 512 keeps 512, while a request for 1024 with a 2048-bit prime
        // gives 2048.
        paramSpec = new DHParameterSpec(prime, generator, useKeyLength);
        
        KeyPairGenerator keyGen = null;
        try {
            // Any failure getting or initializing the generator is rethrown unchecked with its
            // message appended, so init declares no checked exceptions.
            keyGen = CryptoFactory.getKeyPairGenerator(decodeString(""));
            keyGen.initialize(paramSpec, sr);
        } catch (Exception e) {
            throw new RuntimeException(decodeString("")+e);
        }

        KeyPair keyPair = keyGen.generateKeyPair();
        // The casts assume the generator returns DH keys. Only Y, the public value, is kept as a
        // number; the private key stays a key object so it can go straight into KeyAgreement.init.
        publicValue = ((DHPublicKey)(keyPair.getPublic())).getY();
        privateKey = ((DHPrivateKey)(keyPair.getPrivate()));
    }
    
     // return the public value...
    BigInteger getPublicValue() {
        return publicValue;
    }

    // derives the shared secret from the peer's public value and the local private key
    byte[] computeSecret(BigInteger peerPublic, boolean peerProvidedParams) throws IOException {
        KeyFactory keyFactory = null;
        KeyAgreement ka = null;
      
        DHPublicKey dhPublic = null;
        byte[] secret = null;

        // The peer's value is paired with this object's own prime and generator, so it is read
        // under the local parameters whatever the peer used.
        DHPublicKeySpec keySpec = new DHPublicKeySpec(peerPublic, prime, generator);
            
        if (!peerProvidedParams) { 
            // the peer's public value is checked only when peerProvidedParams is false
            try {
                // The check runs before any KeyFactory work, so a rejected value never reaches the
                // key agreement.
                com.ibm.jsse2.util.KeyUtil.validateDhPublicKeySpec(keySpec);
            } catch (InvalidKeyException ike) {
                // report as a handshake failure
                throw new SSLHandshakeException(ike.getMessage());
            }
        }
        
        try {
            keyFactory = KeyFactory.getInstance(decodeString(""), JsseConfig.getProviderName());
            dhPublic = (DHPublicKey)keyFactory.generatePublic(keySpec);

            ka = KeyAgreement.getInstance(decodeString(""), JsseConfig.getProviderName());
            // privateKey, paramSpec and random all come from init, so init must have run on this
            // object first.
            ka.init(privateKey, paramSpec, random);
            // One doPhase with lastPhase true is enough for two-party Diffie-Hellman;
            // generateSecret then returns the raw shared value as bytes.
            ka.doPhase(dhPublic, true);
            secret = ka.generateSecret();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodeString("")+e);
        } catch (NoSuchProviderException e2) {
            throw new RuntimeException(decodeString("")+JsseConfig.getProviderName()+" "+e2);
        } catch (InvalidKeyException e3) {
            throw new RuntimeException(decodeString("")+e3);
        } catch (InvalidAlgorithmParameterException e4) {
            throw new RuntimeException(decodeString("")+paramSpec+" "+e4);
        } catch (InvalidKeySpecException e5) {
            throw new RuntimeException(decodeString("")+e5);
        } catch (IllegalStateException e6) {
            throw new RuntimeException(decodeString("")+e6);
        }
        return secret;
    }
    
    // each character is XORed with a repeating five-value key
    private static String decodeString(String s) {
        // Running the routine twice returns the input, because XOR with the same key cancels. The
        // key cycles with index modulo 5: for example, index 7 gives 7 % 5 = 2 and so key 12, the
        // same key as index 2.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
