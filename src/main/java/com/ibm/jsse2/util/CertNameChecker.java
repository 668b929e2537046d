package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Matches host names against certificate names.
 */
public class CertNameChecker {
    public static final byte COMPONENT_MODE = 1;

    private static final CertNameChecker COMPONENT_MATCHER = new CertNameChecker(COMPONENT_MODE);

    public static final byte WILDCARD_MODE = 2;

    private static final CertNameChecker WILDCARD_MATCHER = new CertNameChecker(WILDCARD_MODE);

    private static final int DNS_TYPE = 2;

    private static final int IP_TYPE = 7;

    private final byte mode;

    private CertNameChecker(byte mode) {
        this.mode = mode;
    }

    public static CertNameChecker forMode(byte mode) {
        if (mode == COMPONENT_MODE) {
            return COMPONENT_MATCHER;
        }
        if (mode == WILDCARD_MODE) {
            return WILDCARD_MATCHER;
        }
        throw new IllegalArgumentException(decodeString("") + mode);
    }

    /**
     * Match the host name against the certificate.
     */
    public void verify(String hostName, X509Certificate cert) throws CertificateException {
        if (isIpLiteral(hostName)) {
            verifyIpAddress(hostName, cert);
        } else {
            verifyDnsName(hostName, cert);
        }
    }

    /**
     * Returns true if the host name looks like an IPv4 or IPv6 literal.
     */
    private static boolean isIpLiteral(String hostName) {
        final int len = hostName.length();
        if (len == 0) {
            return false;
        }
        int n = 0;
        while (n < len && (isDigit(hostName.charAt(n)) || hostName.charAt(n) == '.')) {
            n++;
        }
        if (n == len && isDigit(hostName.charAt(0))) {
            // Only digits and dots, from a leading digit: an IPv4 address
            return true;
        }
        if (!isHexDigit(hostName.charAt(len - 1))) {
            // All IPv6 literals must end in a hex character
            return false;
        }
        int i = hostName.indexOf(':');
        if (i == -1) {
            // No colon, so it's not an IPv6 address
            return false;
        }
        if (hostName.lastIndexOf(':') == i) {
            // Only one colon, so it's not an IPv6 address
            return false;
        }
        return true;
    }

    private static boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
               || (c >= 'A' && c <= 'F');
    }

    private static void verifyIpAddress(String hostName, X509Certificate cert)
                                                                              throws CertificateException {
        // Only verify IP address in a IP host name.
        final Collection alternatives = cert.getSubjectAlternativeNames();
        if (alternatives == null) {
            throw new CertificateException(decodeString(""));
        }

        for (Iterator ni = alternatives.iterator(); ni.hasNext();) {
            // Each entry is a 2-element list pair:
            // (0)Integer(nameType) (1)String|byte[](name)
            List nextEntry = (List)ni.next();
            int entryType = ((Integer)nextEntry.get(0)).intValue();
            if (entryType == IP_TYPE) {
                String altName = (String)nextEntry.get(1);
                if (hostName.equalsIgnoreCase(altName)) {
                    return; // Testing equality of String ip addresses
                    // without conversion overhead.
                }
            }
        }

        throw new CertificateException(decodeString("")
                                       + hostName
                                       + decodeString(""));
    }

    private void verifyDnsName(String hostName, X509Certificate cert) throws CertificateException {
        // Subject alternative DNS names take precedence over the common name.
        final Collection alternatives = cert.getSubjectAlternativeNames();
        if (alternatives != null) {
            boolean dnsNamePresent = false;
            for (Iterator ni = alternatives.iterator(); ni.hasNext();) {
                // Each entry is a 2-element list pair:
                // (0)Integer(nameType) (1)String|byte[](name)
                List nextEntry = (List)ni.next();
                int entryType = ((Integer)nextEntry.get(0)).intValue();
                if (entryType == DNS_TYPE) {
                    dnsNamePresent = true;
                    String altName = (String)nextEntry.get(1);
                    if (matches(hostName, altName)) {
                        return;
                    }
                }
            }

            // DNS names were present but none matched, so the common name is not tried.
            if (dnsNamePresent) {
                throw new CertificateException(decodeString("")
                                               + hostName + decodeString(""));
            }
        }

        // No subject alternative name of the type DNS found. Let's fall back
        // and try it with the common name.
        X500Name subjectName = getSubjectName(cert);
        DerValue derValue = subjectName.findMostSpecificAttribute(X500Name.commonName_oid);

        if (derValue != null) {
            try {
                if (matches(hostName, derValue.getAsString())) {
                    return;
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        String msg = decodeString("")
                     + hostName + decodeString("");
        throw new CertificateException(msg);
    }

    /**
     * @return a X500Name from the subject DN of the certificate
     */
    public static X500Name getSubjectName(X509Certificate cert)
                                                               throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name) {
                return (X500Name)subjectDN;
            }
            return new X500Name(cert.getSubjectX500Principal().getEncoded());
        } catch (IOException e) {
            CertificateParsingException certificateException = new CertificateParsingException();
            certificateException.initCause(e);
            throw certificateException;
        }
    }

    private boolean matches(String host, String subject) {
        if (mode == COMPONENT_MODE) {
            return matchComponents(host, subject);
        } else if (mode == WILDCARD_MODE) {
            return matchWildcard(host, subject);
        }
        return false;
    }

    private static boolean matchComponents(String host, String name) {
        // server name matching is case insensitive
        host = host.toLowerCase();
        name = name.toLowerCase();
        StringTokenizer tokenHost = new StringTokenizer(host, "");
        StringTokenizer tokenName = new StringTokenizer(name, "");
        if (tokenHost.countTokens() != tokenName.countTokens()) {
            return false;
        } else {
            while (tokenHost.hasMoreTokens()) {
                String hostToken = tokenHost.nextToken();
                String nameToken = tokenName.nextToken();
                if (!matchSegments(hostToken, nameToken)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean matchWildcard(String host, String name) {
        // server name matching is case insensitive
        host = host.toLowerCase();
        name = name.toLowerCase();
        // Check if wildcard was found in the common name
        int wildcardIndex = name.indexOf("");
        int dotIndex = host.indexOf("");
        if (wildcardIndex == -1) {
            wildcardIndex = name.length(); // no wildcard
        }
        if (dotIndex == -1) {
            dotIndex = host.length();
        }

        if (matchSegments(host.substring(0, dotIndex), name.substring(0, wildcardIndex))) {
            // match rest of name
            return name.substring(wildcardIndex).equals(host.substring(dotIndex));
        }
        return false;
    }

    private static boolean matchSegments(String hostSegment, String nameSegment) {
        int starIndex = nameSegment.indexOf("");
        if (starIndex == -1) {
            // segments must be equal
            return hostSegment.equals(nameSegment);
        }
        boolean first = true;
        String subName = nameSegment;
        while (starIndex != -1) {
            String subString = subName.substring(0, starIndex);
            subName = subName.substring(starIndex + 1);
            int index = hostSegment.indexOf(subString);
            if (index == -1) {
                return false;
            } else if (first && index != 0) {
                // First substring is prefix of hostSegment
                return false;
            }
            first = false;
            hostSegment = hostSegment.substring(index + subString.length());
            starIndex = subName.indexOf("");
        }
        // Last substring is suffix of hostSegment
        return hostSegment.endsWith(subName);
    }

    private static String decodeString(String message) {
        int key = 5;

        char[] messageChars = message.toCharArray();
        if (key > 1) {
            for (int i = 0; i < messageChars.length; i++) {
                switch (i % key) {
                    case 0:
                        messageChars[i] ^= 0x59;
                        break;
                    case 1:
                        messageChars[i] ^= 0x7E;
                        break;
                    case 2:
                        messageChars[i] ^= 0x7F;
                        break;
                    case 3:
                        messageChars[i] ^= 0x47;
                        break;
                    default:
                        messageChars[i] ^= 0x73;
                }
            }
        }

        return new String(messageChars);
    }
}
