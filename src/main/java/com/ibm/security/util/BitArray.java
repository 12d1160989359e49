package com.ibm.security.util;

/**
 * A string of bits, the first bit being the most significant bit of the first byte.
 */
public class BitArray {
    private final byte[] bits;

    /**
     * Takes the first length bits of the given bytes.
     */
    public BitArray(int length, byte[] bits) {
        this.bits = new byte[(length + 7) / 8];
        System.arraycopy(bits, 0, this.bits, 0, this.bits.length);
        if (length % 8 != 0) {
            this.bits[this.bits.length - 1] &= (byte) (0xFF << (8 - length % 8));
        }
    }

    /**
     * Returns the bits packed into bytes, unused bits of the last byte cleared.
     */
    public byte[] toByteArray() {
        return bits.clone();
    }
}
