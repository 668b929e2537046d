package com.ibm.net.ssl.www2.protocol.http;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table of lower-case keys and their values. Part of the table is filled when
 * the class loads, the rest on the first lookup that misses.
 */
public class HttpTokenTable {

    private static Map<String, String> table = new ConcurrentHashMap<String, String>(460, 1.0f);
    // lazy initialization
    private static volatile boolean initialized;

    /**
     * Returns the value for the token, loading the rest of the table on a miss.
     */
    public static String lookup(String token) {
        if (token.startsWith("")) {
            token = token.substring(1);
        }
        token = token.toLowerCase(Locale.US);
        String value = table.get(token);
        if (value == null && !initialized) {
            populate();
            value = table.get(token);
        }
        return value;
    }

    private static boolean altMode;

    private static synchronized void populate()
    {
        if (initialized)
       		return;

        altMode = false;
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        if (altMode) {
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
        } else {
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
            table.put(decode(""), decode(""));
        }

        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        initialized = true;
    }

    /**
     * Reads a system property in a privileged block, maps it through the
     * table and falls back to a fixed value.
     */
    static String readSystemProperty() {
       
        String language = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String language = System.getProperty(decodeXor("")); // $NON-NLS-1$
                if (language.equals(decodeXor("")) || language.equals(decodeXor(""))) { // $NON-NLS-1$ $NON-NLS-2$
                    language = decodeXor(""); // $NON-NLS-1$
                } else {
                    language = System.getProperty(decodeXor(""), null); // $NON-NLS-1$
                }
                return language;
            }
            private static String decodeXor(String s) {
                char[] chars = s.toCharArray();
                for (int i = 0, len = chars.length; i < len; i++) {
                    chars[i] ^= 
                    switch(i % 5) {
                    case 0:    
                        {
                            yield  'f';
                        }
                     
                    case 1:    
                        {
                            yield  '&';
                        }
                     
                    case 2:    
                        {
                            yield  'm';
                        }
                     
                    case 3:    
                        {
                            yield  'Z';
                        }
                     
                    default:    
                        {
                            yield  '@';
                        }
                    } ;
                } 
                return new String(chars);
            }
        });
       
        if (language != null) {
            if (language.equals(decode(""))) { // $NON-NLS-1$
                return language;
            }
            language = lookup(language);
        }
        if (language == null || !language.equals(decode(""))) { // $NON-NLS-1$
            language = decode(""); // $NON-NLS-1$
        }

        return language;
    }

    /*
     * Returns one of two constants, depending on a system property
     */
    static String getDefaultValue() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {                                
                String language = System.getProperty(decodeXor("")); // $NON-NLS-1$
                if (language.equals(decodeXor("")) || language.equals(decodeXor(""))) { // $NON-NLS-1$ $NON-NLS-2$
                    return decodeXor(""); // $NON-NLS-1$
                } else {
                    return decodeXor(""); // $NON-NLS-1$
                }
                
            }
            private static String decodeXor(String s) {
                char[] chars = s.toCharArray();
                for (int i = 0, len = chars.length; i < len; i++) {
                    chars[i] ^= 
                    switch(i % 5) {
                    case 0:    
                        {
                            yield  '`';
                        }
                     
                    case 1:    
                        {
                            yield  'k';
                        }
                     
                    case 2:    
                        {
                            yield  '7';
                        }
                     
                    case 3:    
                        {
                            yield  '\u0004';
                        }
                     
                    default:    
                        {
                            yield  '\u000F';
                        }
                    } ;
                } 
                return new String(chars);
            }
        });

    }
    
    // XOR with a repeating five-character key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= 
            switch(i % 5) {
            case 0:    
                {
                    yield  '?';
                }
             
            case 1:    
                {
                    yield  '}';
                }
             
            case 2:    
                {
                    yield  'o';
                }
             
            case 3:    
                {
                    yield  'l';
                }
             
            default:    
                {
                    yield  '*';
                }
            } ;
        } 
        return new String(chars);
    }    

    static {
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
        table.put(decode(""), decode(""));
    }
}
