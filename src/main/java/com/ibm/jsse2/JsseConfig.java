/*
 * Decides once, when the class loads, whether FIPS mode is on and which provider name the package
 * uses for cryptography, and exposes both through static getters. The system property is read
 * inside AccessController.doPrivileged, so the read is checked against this class's own
 * permissions rather than its callers'. When debug output is on, the initializer also prints the
 * chosen mode and the name of each installed security provider.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class JsseConfig {	
    static final Debug log = Debug.create(decodeString(""));
    
    /**
     * Stays false unless the property is present and matches, so a missing property means non-FIPS
     * mode.
     */
    static boolean fipsEnabled;
    /**
     * Assigned once, in the static initializer, to one of two names picked by fipsEnabled.
     */
    static String providerName;
    
    // Gets the security mode (default is non-FIPS) as well as the provider to use
    // for cryptography
    static {
        String systemProperty = ( (String) AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run()
            {
                return System.getProperty(decodePropertyName(""));
            }

            // each character is XORed with a repeating five-value key
            private String decodePropertyName(String s) {
                char[] chars = s.toCharArray();
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 81;
                            break;
                        case 1:
                            key = 2;
                            break;
                        case 2:
                            key = 99;
                            break;
                        case 3:
                            key = 17;
                            break;
                        default:
                            key = 12;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < chars.length);
                return new String(chars);
            }
        }));
        // the FIPS mode is selected through a system property
        if (systemProperty != null)
            fipsEnabled = systemProperty.equalsIgnoreCase(decodeString(""));
        
        if (fipsEnabled) {
            if(log != null && Debug.isEnabled(decodeString(""))) {
                System.out.println(decodeString(""));
            }
            providerName = decodeString("");
        } else {
            providerName = decodeString("");
        }
        
        if(log != null && Debug.isEnabled(decodeString(""))){ 
            System.out.println(decodeString(""));
            // Security.getProviders returns providers in preference order, so the listing shows
            // the order in which the platform picks them.
            Provider[] loadedProviders=Security.getProviders();
            for(int i=0; i<loadedProviders.length; i++){
                System.out.println(""+loadedProviders[i].getName());
            }
        }
    }

    /**
     * Returns the value fixed at class load; later changes to the system property have no effect.
     */
    public static boolean isFipsEnabled() {
        return fipsEnabled;
    }
    
    public static String getProviderName() {
        return providerName;
    }
    
    // each character is XORed with a repeating five-value key
    private static String decodeString(String s) {
        // The key cycles with index modulo 5; for example, index 6 gives 6 % 5 = 1 and so key 47,
        // the same key as index 1.
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
