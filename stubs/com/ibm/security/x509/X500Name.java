// Stand-in for an outside library class: an X.500 distinguished name, parsed by X500Principal.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {
    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");

    private static final String WANTED = "WANTED";

    private final X500Principal principal;

    public X500Name(byte[] encoded) throws IOException {
        try {
            principal = new X500Principal(encoded);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getName() {
        return principal.getName();
    }

    /** @return the value of the last (most specific) attribute of the type, or null */
    public DerValue findMostSpecificAttribute(ObjectIdentifier type) {
        try {
            // the wanted type gets a keyword of its own; getRdns() lists the most specific last
            String name = principal.getName(X500Principal.RFC2253, Map.of(type.toString(), WANTED));
            Object found = null;
            for (Rdn rdn : new LdapName(name).getRdns()) {
                if (rdn.getType().equals(WANTED)) {
                    found = rdn.getValue();
                }
            }
            if (found == null) {
                return null;
            }
            if (found instanceof byte[]) {
                return new DerValue((byte[]) found); // a value given as #hex is its DER encoding
            }
            // A value printed as text is re-encoded as a UTF8String here, so its original string
            // type is lost; the library method returns the value as it is encoded in the name.
            byte[] text = ((String) found).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream der = new ByteArrayOutputStream();
            der.write(0x0C); // UTF8String
            if (text.length > 0xff) {
                der.write(0x82);
                der.write(text.length >> 8);
            } else if (text.length > 0x7f) {
                der.write(0x81);
            }
            der.write(text.length);
            der.writeBytes(text);
            return new DerValue(der.toByteArray());
        } catch (InvalidNameException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
