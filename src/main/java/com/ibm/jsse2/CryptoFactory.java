/*
 * Builds the Cipher, Signature, MessageDigest, KeyPairGenerator and SecureRandom objects used by
 * the JSSE code, and chooses which installed provider each one comes from. The order is fixed:
 * first a provider or generator already remembered for the algorithm; then the JsseConfig provider
 * when FIPS mode is on; then a platform-dependent preferred provider if Security reports it
 * installed. The configured provider is the fallback whenever the preferred one fails. Key-based
 * lookups instead pick the provider from the private key's class. The static maps and the single
 * SecureRandom are shared by every caller in the JVM, and the string constants are passed through
 * decode before use.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoFactory {
	
	/**
	 * The private constructor and final class leave only the static factory methods in use.
	 */
	private CryptoFactory() {
	}

	private static final Debug debugLog = Debug.create(decode(""));

	// The shared SecureRandom for this JVM
	private static SecureRandom random = null;

	// A table of security providers for this JVM, indexed by algorithm
	private static HashMap cipherProviders = new HashMap();

	// A table of key pair generators for this JVM, indexed by algorithm
	private static HashMap keyPairGenerators = new HashMap();

	// System properties that decide which provider is tried first
	final static String secondaryProperty = System.getProperty(decode(""));
	final static String primaryProperty = System.getProperty(decode(""));
	/**
	 * This is true only when primaryProperty matches one of three encoded values and
	 * secondaryProperty matches one of two. It picks between the constantK/constantL and
	 * constantM/constantN provider pairs in the factory methods below.
	 */
	final static boolean isTargetPlatform = (primaryProperty.equals(decode("")) ||
			primaryProperty.equals(decode("")) ||
			primaryProperty.equals(decode(""))) &&
			(secondaryProperty.equals(decode("")) || secondaryProperty.equals(decode("")));

	/**
	 * These are encoded strings for messages and provider names, and they are always read through
	 * decode.
	 */
	static final String constantH = "";
	static final String constantI = "";
	static final String constantJ = "";
	static final String constantK = "";
	static final String constantL = "";
	static final String constantM = "";
	static final String constantN = "";
	static final String constantO = "";
	static final String constantP = "";
	static final String constantQ = "";
	static final String constantR = "";
	static final String constantS = "";

	// Creates a Cipher, reusing the provider that served the algorithm before.
	static Cipher createCipher(String algorithm) throws NoSuchAlgorithmException {
		Cipher c = null;
		String provider = null;
		// Before we select a new Cipher, check to see if we've tried to do this.
		if (cipherProviders.containsKey(algorithm)) {
			try {
				// The map holds only the provider name, so each call still builds a new Cipher. A
				// cached algorithm is never retried with another provider, and any failure here
				// becomes NoSuchAlgorithmException.
				provider = (String) cipherProviders.get(algorithm);
				c = Cipher.getInstance(algorithm, provider);
				if (debugLog != null) {
					if (Debug.isEnabled(decode(""))) {
						System.out.println (decode(constantH) + algorithm + decode(constantI) + c.getProvider().getName());
					}
				}
				return c;
			} catch (Exception e) {
				String eMessage = decode(constantH) + algorithm + decode(constantJ);
				System.out.println (eMessage);
				throw new NoSuchAlgorithmException(eMessage);					
			}
		} else if (JsseConfig.isFipsEnabled()) {
			// Only the configured provider may be used.
			return findCipherFallback(algorithm);
		} else if (isTargetPlatform) {
			// This checks whether the preferred provider is registered with Security. A null
			// result goes straight to the configured provider without trying the preferred one.
			if (Security.getProvider(decode(constantK)) == null) {
				// Provider not installed, use the configured one.
				return findCipherFallback(algorithm);
			} else {
				return createCipher(algorithm, decode(constantL));
			}
		} else {
			if (Security.getProvider(decode(constantM)) == null) {
				// Provider not installed, use the configured one.
				return findCipherFallback(algorithm);
			} else {
				return createCipher(algorithm, decode(constantN));
			}
		}
	}

	// Creates a Cipher from the configured provider.
	private static Cipher findCipherFallback(String algorithm)
			throws NoSuchAlgorithmException {
		try {
			Cipher c = Cipher.getInstance(algorithm, JsseConfig.getProviderName());
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println (decode(constantH) + algorithm + decode(constantI) + JsseConfig.getProviderName());
				}
			}
			// Remembering the configured provider makes later createCipher(String) calls for this
			// algorithm take the cached branch.
			cipherProviders.put(algorithm, JsseConfig.getProviderName());
			return c;
		} catch (Exception e) {
			String eMessage = decode(constantH) + algorithm + decode(constantJ);
			throw new NoSuchAlgorithmException(eMessage);
		}
	}

	// Creates a Cipher from the given provider, falling back to the configured one.
	private static Cipher createCipher(String algorithm, String provider)
			throws NoSuchAlgorithmException {
		try {
			// A failure from getInstance or from the self-test below leads to findCipherFallback,
			// so the caller sees an exception only if the configured provider also fails.
			Cipher c = Cipher.getInstance(algorithm, provider);
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println (decode(constantH) + algorithm + decode(constantI) + provider);
				}
			}
			// For these two algorithms the cipher must pass a test encryption,
			// otherwise the configured provider is used instead.
			if ((algorithm.equals(decode("")) || algorithm.equals(decode("")))) {
				try {
					SecretKeySpec key;
					IvParameterSpec ivSpec;
					// The IV is a fixed 8 bytes. The key is 8 bytes for the first algorithm and 24
					// bytes (the same 8-byte pattern three times) for the second.
					byte[] ivBytes = { 0,1,2,3,4,5,6,7 };
					byte[] keyBytes = null;
					SecureRandom secureRandom = CryptoFactory.getSecureRandom(decode(""));

					// Set up each algorithm's parameters.
					if (algorithm.equals(decode(""))) {
						keyBytes = new byte[] { 0,1,2,3,4,5,6,7 };
						key  = new SecretKeySpec(keyBytes, decode(""));
					} else {
						keyBytes = new byte[] { 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7, 0,1,2,3,4,5,6,7 };
						key  = new SecretKeySpec(keyBytes, decode(""));
					}

					// Initialize and run a test.
					ivSpec = null;
					ivSpec = new IvParameterSpec(ivBytes);
					c.init(Cipher.ENCRYPT_MODE, key, ivSpec, secureRandom);
					// doFinal with no input runs the provider's init and finalisation steps, which
					// is enough to show the cipher works; its output is discarded.
					c.doFinal();					
				} catch (Exception e1) {
					if (debugLog != null) {
						if (Debug.isEnabled(decode(""))) {
							System.out.println (decode(constantH) + algorithm + decode(constantR) + provider);
						}
					}
					// The self-test failed, so this provider is not cached and the configured
					// provider is used.
					return findCipherFallback(algorithm);
				}
			}
			// Caching happens only after any self-test has passed, so a provider that failed the
			// test is never remembered.
			cipherProviders.put(algorithm, provider);
			return c;
		} catch (Exception e) {
			// Fall back to the configured provider.
			return findCipherFallback(algorithm);
		}
	}

	/*
	 * Returns a Cipher from the provider that matches the type of the private key.
	 */
	static Cipher getCipher(String transformation, PrivateKey key) throws NoSuchAlgorithmException {
		// The key's algorithm name, compared case-insensitively, picks between the branch that
		// tests RSAPrivateKey types and the branch that tests DSAPrivateKey types. Within each
		// branch, the key's class selects the provider.
		String keyAlgorithm = key.getAlgorithm();
		Cipher c = null;
		String cipherProvider = null;
		try {
			if (keyAlgorithm.equalsIgnoreCase(decode(""))) {
				if (key instanceof PKCS11RSAPrivateKey) {
					cipherProvider= decode(constantH);
					// In FIPS mode this provider is refused. The catch below rethrows with its own
					// generic message, so this FIPS text appears only in debug output.
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else if (key instanceof RSAPrivateKey) {
					if (isTargetPlatform) {
						// On the target platform, one specific key class gets its own provider,
						// and every other RSAPrivateKey uses the configured provider.
						if (key.getClass().getName().equals(decode(""))) {
							cipherProvider= decode(constantI);
							if (JsseConfig.isFipsEnabled()) { 
								throw new NoSuchAlgorithmException(decode(constantO));
							}
						} else {
							cipherProvider = JsseConfig.getProviderName();
						}
					} else {
						cipherProvider = JsseConfig.getProviderName();
					}
				} else {
					// A key of neither expected type is rejected; this exception is also rewrapped
					// by the catch.
					String eMessage = decode(constantJ) + key;
					throw new NoSuchAlgorithmException(eMessage);
				}
				c = Cipher.getInstance(transformation, cipherProvider);
			} else {
				if (key instanceof PKCS11DSAPrivateKey) {
					cipherProvider = decode(constantP);
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else if (key instanceof DSAPrivateKey)  {
					cipherProvider = JsseConfig.getProviderName();
				} else if (key.getClass().getName().equals(decode(""))) {
					cipherProvider = decode(constantQ);
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else {
					String eMessage = decode(constantJ) + key;
					throw new NoSuchAlgorithmException(eMessage);
				}
				c = Cipher.getInstance(transformation, cipherProvider);
			}
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println (decode(constantJ) + keyAlgorithm + decode(constantI) + cipherProvider);
				}
			}
			return c;
		} catch (Exception e) {
			// Every failure, including provider lookup errors, leaves as NoSuchAlgorithmException
			// with only this message; the original exception is not attached as the cause.
			String eMessage = decode(constantJ) + transformation + decode(constantJ);
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					if (e.getMessage() != null) {
						System.out.println(e.getMessage());
					}
					System.out.println(eMessage);
				}
			}
			throw new NoSuchAlgorithmException(eMessage);
		}
		
	}

	/*
	 * Creates the specified Signature using the configured provider
	 */
	static Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
		try {
			// This always uses the configured provider, with no caching and no fallback.
			Signature signature = Signature.getInstance(algorithm, JsseConfig.getProviderName());
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(decode(constantJ) + algorithm + decode(constantI) + JsseConfig.getProviderName());
				}
			}
			return signature;
		} catch (Exception e) {
			String eMessage = decode(constantJ) + algorithm + decode(constantJ) + JsseConfig.getProviderName();
			throw new NoSuchAlgorithmException(eMessage);
		}
	}

	/*
	 * Returns a Signature from the provider that matches the type of the private key.
	 */
	static Signature getSignature(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
		// Provider selection follows the same key-type rules as getCipher, except that a PKCS11
		// RSA key maps to constantK here rather than constantH.
		String keyAlgorithm = key.getAlgorithm();
		Signature signature = null;
		try {
			String signatureProvider;

			if (keyAlgorithm.equalsIgnoreCase(decode(""))) {

				if (key instanceof PKCS11RSAPrivateKey) {
					signatureProvider = decode(constantK);
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else if (key instanceof RSAPrivateKey) {
					if (isTargetPlatform) {						
						if (key.getClass().getName().equals(decode(""))) {
							signatureProvider = decode(constantI);
							if (JsseConfig.isFipsEnabled()) { 
								throw new NoSuchAlgorithmException(decode(constantO));
							}
						} else {
							signatureProvider = JsseConfig.getProviderName();						
						}
					} else {
						signatureProvider = JsseConfig.getProviderName();
					}
				} else {
					String eMessage = decode(constantJ) + key;
					throw new NoSuchAlgorithmException(eMessage);
				}
			} else {

				if (key instanceof PKCS11DSAPrivateKey) {
					signatureProvider = decode(constantP);
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else if (key instanceof DSAPrivateKey) {
					signatureProvider = JsseConfig.getProviderName();
				} else if (key.getClass().getName().equals(decode(""))) {
					signatureProvider = decode(constantQ);
					if (JsseConfig.isFipsEnabled()) { 
						throw new NoSuchAlgorithmException(decode(constantO));
					}
				} else {
					String eMessage = decode(constantJ) + key;
					throw new NoSuchAlgorithmException(eMessage);
				}
			}

				signature = Signature.getInstance(algorithm, signatureProvider);
				if (debugLog != null) {
					if (Debug.isEnabled(decode(""))) {
						System.out.println (decode(constantJ) + algorithm + decode(constantI) + signatureProvider);
					}
				}
			return signature;
		} catch (Exception e) {
			// The message names the configured provider even when a different provider was chosen
			// for the key.
			String eMessage = decode(constantJ) + algorithm + decode(constantJ) + JsseConfig.getProviderName();
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					if (e.getMessage() != null) {
						System.out.println(e.getMessage());
					}
					System.out.println(eMessage);
				}
			}
			throw new NoSuchAlgorithmException(eMessage);
		}		
	}

	static MessageDigest getMd5Digest() {
		// This always uses the configured provider; lookup failures come back as RuntimeException
		// from createMessageDigest.
		return createMessageDigest(decode(""), JsseConfig.getProviderName());
	}	
	
	static MessageDigest getShaDigest() {
		if (isTargetPlatform) {
			if (Security.getProvider(decode(constantK)) == null) {
				// Provider not installed, use the configured one.
				return createMessageDigest(decode(""), JsseConfig.getProviderName());
			} else {
				// When the preferred provider is present and FIPS is on, this throws an unchecked
				// exception instead of falling back, unlike the not-installed case.
				if (JsseConfig.isFipsEnabled()) {
					throw new RuntimeException(decode(constantO));
				} else {
					return createMessageDigest(decode(""), decode(constantR));
				}
			}
		} else {
			return createMessageDigest(decode(""), JsseConfig.getProviderName());
		}
	}

	private static MessageDigest createMessageDigest(String algorithm, String provider) {
		try {
	        // Checked lookup exceptions become RuntimeException with the original as cause, so the
	        // digest getters need no throws clause.
	        MessageDigest md =  MessageDigest.getInstance(algorithm, provider);
	        if (debugLog != null) {
	            if (Debug.isEnabled(decode(""))) {
	            	System.out.println (decode("") + algorithm + decode("") + provider);
	            }
	        }	
	        return md;
		} catch (NoSuchAlgorithmException e2) {
	    	String eMessage = decode("") + algorithm + decode("") + provider;
	    	if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(eMessage);	    		
				}
			}
			throw new RuntimeException(decode("") + algorithm + decode(""), e2);	      

		} catch (NoSuchProviderException e4) {
	    	String eMessage = decode("") + provider;
	    	if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(eMessage);	    		
				}
			}
			throw new RuntimeException(decode("") + provider, e4);	      
		}

	}

	/*
	 * Returns a KeyPairGenerator for the algorithm
	 */
	static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = null;
      
        // Check for a KeyPairGenerator stored for this algorithm.
        if (keyPairGenerators.containsKey(algorithm)) {
        	// The cached object itself is returned, so all callers for the same algorithm share
        	// one KeyPairGenerator and whatever initialisation was last applied to it.
        	generator = (KeyPairGenerator) keyPairGenerators.get(algorithm);
            if (debugLog != null) {
	            if (Debug.isEnabled(decode(""))) {
	            	System.out.println (decode(constantH) + algorithm + decode(constantI) + generator.getProvider().getName());
	            }
            }
            return generator;
        }
        else if (JsseConfig.isFipsEnabled()) {
        	// Only the configured provider may be used.
        	return createKeyPairGenerator(algorithm);
        } else if (isTargetPlatform)	{
        	if (Security.getProvider(decode(constantK)) == null) {
    			// Provider not installed, use the configured one.
        		return createKeyPairGenerator(algorithm);
        	} else {
    			return createKeyPairGeneratorFor(algorithm, decode(constantL));
        	}
        } else {
            if (Security.getProvider(decode(constantM)) == null) {
    			// Provider not installed, use the configured one.
        		return createKeyPairGenerator(algorithm);
            } else {
    			return createKeyPairGeneratorFor(algorithm, decode(constantN));
            }
        }
    }
	
	private static KeyPairGenerator createKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
		try {
			// If this fails there is no further fallback, and the caller gets
			// NoSuchAlgorithmException.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, JsseConfig.getProviderName());
			if (debugLog != null) {
	            if (Debug.isEnabled(decode(""))) {
                    System.out.println (decode(constantH) + algorithm + decode(constantI) + JsseConfig.getProviderName());
	            }
            }
            // Storing the generator makes the next getKeyPairGenerator call for this algorithm
            // return this same instance.
            keyPairGenerators.put(algorithm, generator);
            return generator;
		} catch (Exception e) {
			String eMessage = decode(constantH) + algorithm + decode(constantJ) + JsseConfig.getProviderName();
			throw new NoSuchAlgorithmException(eMessage);
		}
	}
	
	private static KeyPairGenerator createKeyPairGeneratorFor(String algorithm, String provider) throws NoSuchAlgorithmException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
			if (debugLog != null) {
	            if (Debug.isEnabled(decode(""))) {
                    System.out.println (decode(constantH) + algorithm + decode(constantI) + provider);
	            }
            }
            // The generator is cached only on success; any failure retries with the configured
            // provider.
            keyPairGenerators.put(algorithm, generator);
            return generator;
		} catch (Exception e) {
			// Fall back to the configured provider.
            return createKeyPairGenerator(algorithm);
		}
	}

	static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
		// Only one SecureRandom is used in the JVM.
		if (random != null)	{
			// Once random is set, the algorithm argument is ignored and the existing instance is
			// returned whatever algorithm is requested.
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println (decode(constantB()) + algorithm + decode(constantI) + random.getProvider().getName());
				}
			}
			return random;
		} else if (JsseConfig.isFipsEnabled()) {
			// Only the configured provider may be used.
			return createDefaultSecureRandom(algorithm);
		} else if (isTargetPlatform) {
			if (Security.getProvider(decode(constantK)) == null) {
				// Provider not installed, use the configured one.
				return createDefaultSecureRandom(algorithm);
			} else {
				return createSecureRandom(algorithm, decode(constantL));
			}
		} else {
			if (Security.getProvider(decode(constantM)) == null) {
				// Provider not installed, use the configured one.
				return createDefaultSecureRandom(algorithm);
			} else {
				return createSecureRandom(algorithm, decode(constantN));			
			}
		}
	}

	/**
	 * This returns an encoded prefix for the debug message in getSecureRandom.
	 */
	private static String constantB() {
		return "";
	}

	private static SecureRandom createSecureRandom(String algorithm, String provider) throws NoSuchAlgorithmException {
		SecureRandom sr = null;
		try {
			sr = SecureRandom.getInstance(algorithm, provider);
			// Storing the instance in the shared field makes every later getSecureRandom call
			// return it.
			random = sr;
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(decode("") + algorithm + decode(constantI) + provider);
				}
			}
			return sr;
		} catch (Exception e1) {
			// Fall back to the configured provider.
			return createDefaultSecureRandom(algorithm);
		}	    
	}
	
	private static SecureRandom createDefaultSecureRandom(String algorithm) throws NoSuchAlgorithmException {
		SecureRandom sr = null;
		try {
			// This also sets the shared field. On failure there is no further fallback, and the
			// caller gets NoSuchAlgorithmException.
			sr = SecureRandom.getInstance(algorithm, JsseConfig.getProviderName());
			random = sr;
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(decode("") + algorithm + decode(constantI) + JsseConfig.getProviderName());
				}
			}
			return sr;
		} catch (Exception e1) {
			String eMessage = decode("") + algorithm + decode(constantJ) + JsseConfig.getProviderName();
			if (debugLog != null) {
				if (Debug.isEnabled(decode(""))) {
					System.out.println(eMessage);
				}
			}
			throw new NoSuchAlgorithmException(eMessage);
		}	 	    
	}

	// Reverses the XOR encoding of the string constants.
	private static String decode(String constant) {
		int offsets[] = {
				0x30,
				0x04,
				0x5f,
				0x08,
				0x09,
		};
		char[] c = constant.toCharArray();
		int i = 0;
		do {
			// Each char is XORed with offsets[i % 5]; for example, the char at index 7 uses
			// offsets[2]. Because XOR undoes itself, the same routine both encodes and decodes.
			c[i] = (char)(c[i] ^ offsets[i % (offsets.length)]);
			i++;
		} while (i < c.length);
		// toCharArray works on a copy, so the argument string is left unchanged.
		return new String(c);
	}	
}
