/*
 * Declares the shared key exchange, bulk cipher and MAC instances; CipherSuite implements this
 * interface so it can use them unqualified. Each allowed flag feeds the enabled test in the
 * CipherSuite constructor, and all sizes are in bytes. Identity matters: CipherSuite compares
 * ciphers with == and BulkCipher caches probe results per instance.
 */
package com.ibm.jsse2;

interface CipherSuiteConstants {

    //--- KEY EXCHANGE ALGORITHMS ---
    
    final static CipherSuite.KeyExchange NULL_KEY_EXCHANGE = new CipherSuite.KeyExchange("NULL",false);
    /**
     * An allowed key exchange only lets a suite be enabled; the suite's byDefault and cipher
     * flags, and in FIPS mode its approval, must agree too.
     */
    final static CipherSuite.KeyExchange RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("RSA",true);
    final static CipherSuite.KeyExchange RSA_EXPORT_KEY_EXCHANGE = new CipherSuite.KeyExchange("RSA_EXPORT",true);
    
    /**
     * allowed is false here, as for NULL_KEY_EXCHANGE and DH_DSS_KEY_EXCHANGE, so any suite built
     * on it is never enabled.
     */
    final static CipherSuite.KeyExchange DH_RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("DH_RSA",false);
    final static CipherSuite.KeyExchange DH_DSS_KEY_EXCHANGE = new CipherSuite.KeyExchange("",false);
    final static CipherSuite.KeyExchange DHE_DSS_KEY_EXCHANGE = new CipherSuite.KeyExchange("",true);
    final static CipherSuite.KeyExchange DHE_RSA_KEY_EXCHANGE = new CipherSuite.KeyExchange("",true);
    
    final static CipherSuite.KeyExchange DH_ANON_KEY_EXCHANGE = new CipherSuite.KeyExchange("DH_anon",true);
    
    //--- BULK CIPHERS ---

    // exportable null ciphers
    final static CipherSuite.BulkCipher NULL_CIPHER = new CipherSuite.BulkCipher("NULL",0,0,0,true);

    // exportable ciphers
    final static CipherSuite.BulkCipher RC4_40_CIPHER = new CipherSuite.BulkCipher("",5,16,0,true);
    /**
     * Five-argument form marks the cipher exportable: 5 bytes of key material expand to 16, with
     * an 8-byte IV.
     */
    final static CipherSuite.BulkCipher RC2_40_CIPHER = new CipherSuite.BulkCipher("",5,16,8,true);

    // exportable block ciphers
    final static CipherSuite.BulkCipher DES40_CIPHER = new CipherSuite.BulkCipher("DES/40",5,8,8,true);

    /**
     * Four-argument form is non-exportable, and expandedKeySize equals keySize, for example 24 for
     * TRIPLE_DES_CIPHER.
     */
    final static CipherSuite.BulkCipher RC4_128_CIPHER = new CipherSuite.BulkCipher("",16,0,true);
    final static CipherSuite.BulkCipher DES_CIPHER = new CipherSuite.BulkCipher("DES",8,8,true);
    final static CipherSuite.BulkCipher TRIPLE_DES_CIPHER = new CipherSuite.BulkCipher("",24,8,true);
    /**
     * allowed is false, so BulkCipher.isAvailable always returns false for it.
     */
    final static CipherSuite.BulkCipher IDEA_CIPHER = new CipherSuite.BulkCipher("IDEA",16,8,false);
    final static CipherSuite.BulkCipher AES128_CIPHER = new CipherSuite.BulkCipher("AES/128",16,16,true);
    /**
     * The only cipher whose availability is checked by building a real cipher object.
     */
    final static CipherSuite.BulkCipher AES256_CIPHER = new CipherSuite.BulkCipher("AES/256",32,16,true);

    //--- MAC ALGORITHMS ---

    final static CipherSuite.MacAlgorithm NULL_MAC = new CipherSuite.MacAlgorithm("NULL",0);
    /**
     * hashSize is the MAC output length in bytes: 16 here, 20 for SHA_MAC and 0 for NULL_MAC.
     */
    final static CipherSuite.MacAlgorithm MD5_MAC = new CipherSuite.MacAlgorithm("",16);
    final static CipherSuite.MacAlgorithm SHA_MAC = new CipherSuite.MacAlgorithm("SHA",20);
}
