/*
 * Hands out RSA key pairs of 512 or 1024 bits, reusing each generated pair for a limited number of
 * takes and a limited time before making a new one. getKeyPair picks a slot by size, locks that
 * slot's CachedKeyPair and takes from it. When the entry is spent it generates a pair, passing a
 * PKCS#11 parameter spec if the generator comes from one particular provider and only the key size
 * otherwise, then stores the new entry in the slot. CachedKeyPair counts uses and tracks expiry,
 * and its take counts a use only while the pair is still valid.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class RsaKeyPairCache {
    
    private static final int SLOT_512 = 0;
    private static final int SLOT_1024 = 1;

    /**
     * Both slots start with an entry holding no pair, so the first request for each size always
     * generates one.
     */
    private final CachedKeyPair [] cache = new CachedKeyPair [] {
        new CachedKeyPair(null), new CachedKeyPair(null)
    };

    KeyPair getKeyPair(boolean is512, SecureRandom sr) {
        int keysize = 0;
        final int slot;
        if (is512) {
            keysize = 512;
            slot = SLOT_512;
        } else {
            keysize = 1024;
            slot = SLOT_1024;
        }
        
        CachedKeyPair entry = cache[slot];
        // The lock is the entry object read from the slot; once a new entry is stored, later
        // callers synchronize on that new object.
        synchronized (entry) {
           KeyPair keyPair = CachedKeyPair.takeFrom(entry);
           if (keyPair != null) {
               return keyPair;
           }
           
           try {
            KeyPairGenerator keyPairGen =
               CryptoFactory.getKeyPairGenerator(decodeString(""));
            // Only a generator from the provider named here gets the PKCS#11 parameter spec; any
            // other generator is given just the key size.
            if (keyPairGen.getProvider().getName().equals(decodeString(""))) {
                PKCS11RSAKeyPairParameterSpec keyGenParms =
                    new PKCS11RSAKeyPairParameterSpec(keysize,                          
                        null,
                        null,
                        null,
                        Boolean.FALSE, 
                        Boolean.FALSE,                                                
                        Boolean.TRUE, 
                        Boolean.TRUE,
                        Boolean.TRUE, 
                        null);    
                    
                try {                    
                    keyPairGen.initialize(keyGenParms, sr);
                    entry = new CachedKeyPair(keyPairGen.genKeyPair());
                } catch (Exception e) {
                    // retry with explicitly named parameters
                    keyGenParms =
                        new PKCS11RSAKeyPairParameterSpec(keysize,                          
                            decodeString(""),
                            decodeString(""),
                            decodeString(""),
                            Boolean.FALSE, 
                            Boolean.TRUE,                                                
                            Boolean.TRUE, 
                            Boolean.TRUE,
                            Boolean.TRUE,  
                            null);  
                    // If this second attempt throws, the outer catch wraps the failure in a
                    // RuntimeException, whereas failures in the plain key-size branch are
                    // swallowed.
                    keyPairGen.initialize(keyGenParms, sr);
                    entry = new CachedKeyPair(keyPairGen.genKeyPair());
                }
            } else {
                try {
                    keyPairGen.initialize(keysize, sr);
                    entry = new CachedKeyPair(keyPairGen.genKeyPair());
                } catch (Exception e) {
                    // the exhausted entry is kept, so no key pair is returned
                }
            }
            keyPair = CachedKeyPair.takeFrom(entry); // will return null if we failed above!
            // The slot is written even when generation failed; entry is then still the spent one,
            // whose take cleared its pair, so the next call tries to generate again.
            cache[slot] = entry;
            return keyPair;
           } catch (Exception e) {
               throw new RuntimeException(decodeString("") + e);
           }
        }      
    }
    
    
    private static class CachedKeyPair {
        private final static int MAX_USES = 200;
        /**
         * 1*60*60*1000 is 3,600,000 milliseconds, one hour; a pair is dropped after MAX_USES takes
         * or after that hour, whichever comes first.
         */
        private final static long  LIFETIME_MILLIS = 1*60*60*1000;
        private KeyPair keyPair;
        private int useCount = 0;
        private long expiresAt;
        
        private CachedKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            // The expiry clock starts when the entry is built, not when it is first taken.
            expiresAt = System.currentTimeMillis() + LIFETIME_MILLIS;
        }
        
        private boolean isUsable() {
            return (keyPair != null) && (useCount < MAX_USES) &&
                              (System.currentTimeMillis() < expiresAt);
        }

        private KeyPair take() {
            // Clearing keyPair makes the entry unusable for good, so once it expires or reaches
            // MAX_USES it never becomes usable again.
            if (!isUsable()) {
                keyPair = null;
                return null;
            }
            // For example, the 200th take sees useCount 199, which is below 200, so it returns the
            // pair and raises useCount to 200; the 201st take returns null.
            useCount++;
            return keyPair;
        }

        /**
         * To be called inside a synchronized (keypair) block
         */
        static KeyPair takeFrom(CachedKeyPair cachedKeyPair) {
            return cachedKeyPair.take();
        }
    }

    // each character is XORed with a repeating five-value key
    private static String decodeString(String s) {
        // The key cycles with index modulo 5; for example, index 8 gives 8 % 5 = 3 and so key 107.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
