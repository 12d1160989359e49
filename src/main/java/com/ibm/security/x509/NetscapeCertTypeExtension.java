package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * The Netscape certificate type extension: a bit string of the uses a certificate is meant for.
 */
public class NetscapeCertTypeExtension {
    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");
    // Flag names by bit position; bit 4 is reserved
    private static final String[] NAMES = {
        "ssl_client", "ssl_server", "s_mime", "object_signing", null, "ssl_ca", "s_mime_ca", "object_signing_ca"
    };
    private final byte[] bits;

    /**
     * @param bits the bit string's bytes, the first flag in the most significant bit
     */
    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /**
     * Returns whether the named flag is set.
     */
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equalsIgnoreCase(NAMES[i])) {
                return Boolean.valueOf(i / 8 < bits.length && (bits[i / 8] & (0x80 >>> (i % 8))) != 0);
            }
        }
        throw new IOException("Unknown Netscape certificate type: " + name);
    }
}
