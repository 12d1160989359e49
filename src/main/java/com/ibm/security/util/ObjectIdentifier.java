/*
 * Holds an object identifier as dotted text, either given directly or decoded from DER contents
 * bytes. Equality and hashing depend only on that text, so two identifiers are equal exactly when
 * their strings are.
 */
package com.ibm.security.util;

import java.io.IOException;

/**
 * An ASN.1 object identifier, held in its dotted form.
 */
public final class ObjectIdentifier {
    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    ObjectIdentifier(byte[] buffer, int offset, int length) throws IOException {
        StringBuilder text = new StringBuilder();
        long component = 0;
        boolean first = true;
        for (int i = offset; i < offset + length; i++) {
            // The check runs before the 7-bit shift, so a component whose next shift would push
            // bits out of the long is rejected.
            if ((component >>> 56) != 0) {
                throw new IOException("Object identifier component too large");
            }
            // Each byte adds 7 bits, and a set high bit means the component continues; for
            // example, 86 48 gives (6 << 7) | 0x48 = 840.
            component = (component << 7) | (buffer[i] & 0x7F);
            if ((buffer[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                // The first component packs two arcs: 42 yields 1.2 (42 / 40 = 1, remainder 2),
                // and any value of 80 or more has root 2 and second arc value minus 80.
                int root = component < 80 ? (int) component / 40 : 2;
                text.append(root).append('.').append(component - 40 * root);
                first = false;
            } else {
                text.append('.').append(component);
            }
            component = 0;
        }
        // Empty contents leave first true, and short-circuiting then skips the index check; a
        // trailing byte with its continuation bit set is also rejected.
        if (first || (buffer[offset + length - 1] & 0x80) != 0) {
            throw new IOException("Invalid object identifier");
        }
        this.oid = text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) other).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid;
    }
}
