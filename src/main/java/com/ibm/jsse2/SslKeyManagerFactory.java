/*
 * Supplies a key manager factory whose key manager, a KeyStoreKeyManager, is built over either a
 * key store given by the caller or one that loadKeyStore finds and loads from system property
 * values. engineInit picks the source. In the load path, loadKeyStore reads four property values
 * in a privileged block and works out a file, either from a configured name or from two fixed
 * candidate paths. It then opens that file as a URL and loads it with the configured store type
 * and password. The static password is shared by every instance, so an earlier init can decide the
 * password a later default load uses. engineGetKeyManagers works only after an engineInit call.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class SslKeyManagerFactory extends KeyManagerFactorySpi {

    /**
     * Created once for the class; every debug print below first checks that it is non-null and
     * that its category is enabled.
     */
    private final static Debug log = Debug.create(decode(""));

    /**
     * Set only by engineInit; the initialized flag below tells engineGetKeyManagers whether this
     * has happened.
     */
    private X509KeyManager km = null;

    private boolean initialized = false;

    // Shared by all instances; also set when the default key store is loaded.
    private static char[] password = null;

    /**
     * With a null store the password argument is ignored, and the shared password ends up as
     * whatever loadKeyStore sets or an earlier call left there. With a non-null store the argument
     * replaces the shared password for all instances.
     */
    protected void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (ks == null) {
            // SecurityException is caught before RuntimeException because it is a subclass of it.
            // Unchecked throwables are rethrown unchanged, and any checked exception from loading
            // is wrapped in a KeyStoreException.
            try {
                ks = loadKeyStore(decode(""));
            } catch (SecurityException sace) {
                if (log != null && Debug.isEnabled(decode("")))
                    System.out.println(decode("") + sace);
                throw sace;
            } catch (Error ae) {
                if (log != null && Debug.isEnabled(decode("")))
                    System.out.println(decode("") + ae);
                throw ae;
            } catch (RuntimeException re) {
                if (log != null && Debug.isEnabled(decode("")))
                    System.out.println(decode("") + re);
                throw re;
            } catch (Exception ex) {
                if (log != null && Debug.isEnabled(decode("")))
                    System.out.println(decode("") + ex);
                throw new KeyStoreException(decode("") + ex);
            }
        } else {
            SslKeyManagerFactory.password = password;
        }
        // Both branches meet here, so a key manager is always built. It gets a null store if
        // loadKeyStore skipped loading because the store type was empty.
        km = new KeyStoreKeyManager(ks, SslKeyManagerFactory.password);
        initialized = true;
    }

    static boolean fileExists(final File file) {
        // The existence check runs inside doPrivileged, so file permissions are checked against
        // this code's protection domain rather than the callers' on the stack.
        Object result = AccessController.doPrivileged(new PrivilegedAction() {

            private final File target = file;

            public Object run() {
                if (target.exists()) {
                    return new Boolean(true);
                } else {
                    return new Boolean(false);
                }
            }

        });
        return ((Boolean) result).booleanValue();
    }

    static URI toUri(final File file) throws Exception {
        // An exception thrown inside run reaches the caller wrapped in PrivilegedActionException,
        // which this method passes on as a plain Exception.
        final Object result = AccessController.doPrivileged(new PrivilegedExceptionAction() {

            private final File target = file;

            public Object run() throws IOException {
                return target.toURI();
            }

        });
        return (URI) result;
    }

    static InputStream openStream(final URL url) throws Exception {
        // The returned stream belongs to the caller, which must close it.
        final Object result = AccessController.doPrivileged(new PrivilegedExceptionAction() {

            private final URL target = url;

            public Object run() throws IOException {
                return target.openStream();
            }

        });
        return (InputStream) result;
    }

    /**
     * The type argument only names the debug category checked before printing. The method returns
     * null when the configured store type is empty.
     */
    static KeyStore loadKeyStore(final String type) throws Exception {
        KeyStore ks = null;

        // decoded value is not used
        decode("");
        // System properties are read inside the privileged action and copied into this map, so the
        // later steps read them without further permission checks. Three of the values have
        // fallbacks, one of them the platform's KeyStore.getDefaultType(), and one may be null.
        final HashMap list = new HashMap();
        final String filesep = File.separator;
        AccessController.doPrivileged(new PrivilegedExceptionAction() {

            private final HashMap target = list;

            public Object run() throws Exception {
                String value;
                value = "";

                target.put(decodeProperty(""), System.getProperty(decodeProperty(""), value));

                target.put(decodeProperty(""), System.getProperty(decodeProperty("")));

                value = KeyStore.getDefaultType();
                target.put(decodeProperty(""), System.getProperty(decodeProperty(""), value));

                value = decodeProperty("");
                target.put(decodeProperty(""), System.getProperty(decodeProperty(""), value));

                return null;
            }

            // Reverses the XOR masking of an embedded string.
            private static String decodeProperty(String s) {
                // Each character is XORed with a key chosen by its index modulo 5, so running the
                // routine twice on a string gives back the input.
                char[] chars = s.toCharArray();
                int i = 0;
                do {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 80;
                            break;
                        case 1:
                            key = 89;
                            break;
                        case 2:
                            key = 95;
                            break;
                        case 3:
                            key = 29;
                            break;
                        default:
                            key = 125;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                } while (i < chars.length);
                return new String(chars);
            }

        });
        String fileName = (String) list.get(decode(""));

        // An empty file name starts a search under the directory value for two fixed relative
        // paths. The first one that exists is used; if neither exists, the exception names the
        // second path.
        if (fileName.length() == 0) {
            fileName = "";

            final String securityStoreName = (String) list.get(decode(""));

            String filepath = securityStoreName + filesep + decode("") + filesep + decode("") + filesep + decode("");
            File file = new File(filepath);

            if (fileExists(file))

                fileName = file.getPath();
            else {
                filepath = securityStoreName + filesep + decode("") + filesep + decode("") + filesep + decode("");
                file = new File(filepath);

                if (fileExists(file))

                    fileName = file.getPath();
                else {
                    throw new Exception(decode("") + file);

                }
            }
        }

        URL fileURL = null;
        // The name is first tried as a URL. A MalformedURLException means it is a plain path,
        // which is converted to a URL through File.toURI only if the file exists.
        try {
            fileURL = new URL(fileName);
        } catch (MalformedURLException ex) {
            final File file = new File(fileName);

            if (fileExists(file))

            {

                fileURL = toUri(file).toURL();
            } else {
                throw new Exception(decode("") + file);

            }
        }
        // The stream is opened before the store type is checked, so it is opened and closed even
        // when nothing is loaded.
        final InputStream fileStream = openStream(fileURL);
        final String storeType = (String) list.get(decode(""));

        if (log != null && Debug.isEnabled(type)) {
            System.out.println(decode("") + fileName);

            System.out.println(decode("") + storeType);

        }
        // An empty store type skips loading entirely, and ks stays null.
        if (storeType.length() != 0) {
            if (log != null && Debug.isEnabled(type))

            System.out.println(decode(""));
            ks = KeyStore.getInstance(storeType);

            String storePass = (String) list.get(decode(""));

            // A non-empty configured password replaces the shared static one. An empty one leaves
            // whatever an earlier call stored, which may be null, and that value is passed to
            // load.
            if (storePass.length() != 0)
                password = storePass.toCharArray();
            ks.load(fileStream, password);
        }
        if (fileStream != null)
            fileStream.close();
        return ks;
    }

    protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {

        // Initialising with ManagerFactoryParameters is always rejected; only the KeyStore form
        // builds a key manager.
        throw new InvalidAlgorithmParameterException(decode(""));
    }

    protected KeyManager[] engineGetKeyManagers() {
        if (!initialized)
            throw new IllegalStateException(decode(""));
        // A new one-element array is returned on each call, but every array holds the same key
        // manager.
        return new KeyManager[] { km };
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
