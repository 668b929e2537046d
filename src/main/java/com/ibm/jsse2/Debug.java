/*
 * Builds per-option debug printers controlled by a system property that is read once under
 * doPrivileged when the class loads, then lowercased. create asks isEnabled and returns a Debug
 * only for an enabled option, otherwise null, so callers test the result before printing.
 * Instances print to standard output behind their prefix. The static helpers format byte arrays as
 * decimal lists or as colon-separated hex, and read boolean system properties strictly. One
 * particular property value prints usage and ends the JVM during class initialization.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A utility class for debugging.
 *
 */
public class Debug {

    static String debugKey = decode("");
    /**
     * The tag printed before each message; only create sets it.
     */
    private String prefix;

    /**
     * Null when the property is unset, which disables every option.
     */
    private static String property;
    static {
        property = (String)java.security.AccessController.doPrivileged
          (new java.security.PrivilegedAction() {
            // The property name comes from the anonymous class's own decode, whose constants
            // differ from those of Debug.decode.
            public Object run() { return System.getProperty(decode("")); }
	  private static String decode(String str) {
		    char[] dst = str.toCharArray();

		    for (int i = 0, size = dst.length; i < size; i++) {
		        switch (i % 5) {
		        case 0:
		          dst[i] = (char)(dst[i] ^ 0x13);
		          break;
		        case 1:
		          dst[i] = (char)(dst[i] ^ 0x1C);
		          break;
		        case 2:
		          dst[i] = (char)(dst[i] ^ 0x35);
		          break;
		        case 3:
		          dst[i] = (char)(dst[i] ^ 0x6C);
		          break;
		        case 4:
		          dst[i] = (char)(dst[i] ^ 0x19);
		        }
		    }

		    return new String(dst);
		}     });
	if (property != null) {
            property = property.toLowerCase();
            // An exact match after lowercasing triggers usage, which exits the process while the
            // class is still initializing.
            if (property.equals(decode(""))) {
                printUsage();
            }
        }
    }

    public static void printUsage() {
        System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        System.out.println(decode(""));
        System.out.println(decode(""));
        System.out.println();
        // Ends the JVM with status 0, so nothing after a usage request runs.
        System.exit(0);
    }

    /**
     * To create a new debugging object. Turn on/off by the specified option.
     * If off, nothing will be printed out.
     *
     * @param option the debug option, also used for tagging the screen output
     */
    public static Debug create(String option) {
	return create(option, option);
    }

    /**
     * Returns null when the option is off; callers must check before calling instance methods.
     */
    public static Debug create(String option, String prefix) {
        if (isEnabled(option)) {
            Debug d = new Debug();
            d.prefix = prefix;
            return d;
        } else {
            return null;
        }
    }

    /**
     * Matching is by substring in the lowercased property, so any option whose lowercase form
     * appears anywhere in it is on; for example a property holding "handshake" also enables option
     * "hand".
     */
    public static boolean isEnabled(String option) {
        if (property == null) {
            return false;
        } else if (property.indexOf(decode("")) != -1
                || property.indexOf(decode("")) != -1) {
            return true;
        } else {
            int n;
            // A third token enables every option except two excluded ones, provided a fourth token
            // does not appear at or after the position where the third was found.
            if (((n = property.indexOf(decode(""))) != -1
                        && property.indexOf(decode(""), n) == -1
                        && !option.equals(decode(""))
                        && !option.equals(decode("")))
                    || property.indexOf(option.toLowerCase()) != -1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Print a string to standard output, tagged with the prefix.
     */
    public void println(String message) {
        System.out.println(prefix + decode("") + message);
    }

    /**
     * Print a string to standard output, tagged with the prefix.
     */
    public void print(String message) {
        System.out.print(prefix + decode("") + message);
    }

    public void printPrefix() {
        System.out.println(prefix + "");
    }

    public void printPrefixInline() {
        System.out.print(prefix + "");
    }
    
    public static void staticPrintln(String prefix, String message) {
        System.out.println(prefix + decode("") + message);
    }

    public static void staticPrint(String prefix, String message) {
        System.out.print(prefix + decode("") + message);
    }

    static void printBytes(PrintStream out, String prefix, byte[] data) {
        // Output is the prefix and a separator, then the values, then a terminator on the same
        // line.
        out.print(prefix + decode(""));
	if (data == null) {
	    out.print(decode(""));
	} else {
	    for (int i = 0; i < data.length; i++) {
		if (i != 0) {
		    out.print(decode(""));
		}
		// Masking with 0xff prints bytes as unsigned values, so byte -1 appears as 255.
		out.print(data[i] & 0xff);
	    }
	}
	out.println(decode(""));
    }

    static boolean getBooleanProperty(final String name,
            boolean defaultVal) {
        
	// The read runs with this class's privileges, so it is not limited by the callers'
	// permissions.
	String value = (String)AccessController.doPrivileged(
		new PrivilegedAction() {
		  public Object run() { return System.getProperty(name); }
		});

	// An unset property returns defaultVal; the two accepted values are compared ignoring case,
	// and any other value throws RuntimeException instead of falling back.
	if (value == null) {
	    return defaultVal;
	} else if (value.equalsIgnoreCase(decode(""))) {
	    return false;
	} else if (value.equalsIgnoreCase(decode(""))) {
	    return true;
	} else {
	    throw new RuntimeException(decode("") + name + decode(""));
	}
    }


    /*
     * Hex digits used by toHexString
     */
    private static final char[] HEX_DIGITS = decode("").toCharArray();

    /**
     * Each byte becomes two digits from HEX_DIGITS, high nibble first, joined by ':'; byte 0xAB
     * gives k = 171 and indexes 10 and 11. Null input returns a fixed string instead of throwing.
     */
    static String toHexString(byte[] b){
        if (b == null) {
            return decode("");
        }
        // A capacity of three characters per byte covers two digits plus a separator.
        StringBuffer sb = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            int k = b[i] & 0xff;
            if (i != 0) {
                sb.append(':');
            }
            sb.append(HEX_DIGITS[k >>> 4]);
            sb.append(HEX_DIGITS[k & 0xf]);
        }
        return sb.toString();
    }
    /**
     * Same position-modulo-5 XOR scheme as the other decode methods, with its own constants; it
     * decodes every literal in Debug outside the anonymous action.
     */
    private static String decode(String str) {
	    char[] dst = str.toCharArray();

	    for (int i = 0, size = dst.length; i < size; i++) {
	        switch (i % 5) {
	        case 0:
	          dst[i] = (char)(dst[i] ^ 0x35);
	          break;
	        case 1:
	          dst[i] = (char)(dst[i] ^ 0x7F);
	          break;
	        case 2:
	          dst[i] = (char)(dst[i] ^ 0x22);
	          break;
	        case 3:
	          dst[i] = (char)(dst[i] ^ 0x23);
	          break;
	        case 4:
	          dst[i] = (char)(dst[i] ^ 0x1C);
	        }
	    }

	    return new String(dst);
	}

}
