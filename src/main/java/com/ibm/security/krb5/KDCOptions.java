package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * The KDC options of a ticket request (RFC 4120, 5.4.1), a 32-bit string whose bit 0 comes first.
 */
public class KDCOptions {
    private final boolean[] bits = new boolean[32];

    public boolean get(int bit) {
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    /** The DER BIT STRING. */
    public byte[] asn1Encode() {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                bytes[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        return new DerOutputStream().putBitString(bytes).toByteArray();
    }
}
