package com.ibm.security.util;

import java.io.IOException;

/**
 * Reads DER-encoded values one after another out of a byte array.
 */
public class DerInputStream {
    private final byte[] buffer;
    private int position;
    private final int end;

    public DerInputStream(byte[] data) {
        this(data, 0, data.length);
    }

    DerInputStream(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.end = offset + length;
    }

    /**
     * Reads the next value.
     */
    public DerValue getDerValue() throws IOException {
        DerValue value = new DerValue(buffer, position, end);
        position = value.end;
        return value;
    }

    /**
     * Reads the next value, which must be an OCTET STRING, and returns its contents.
     */
    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /**
     * Returns the number of bytes not read yet.
     */
    public int available() {
        return end - position;
    }
}
