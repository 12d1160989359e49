package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961, section 5.1: stretches or shrinks the input to the given
 * number of bytes.
 */
public final class NFold {
    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Returns the input n-folded to length bytes: copies of it, each rotated 13 bits right of the
     * one before, laid end to end up to the least common multiple of the two lengths, then added
     * up in blocks of length bytes with end-around carry.
     */
    public byte[] fold(int length) {
        int inputLength = input.length;
        int lcm = length * inputLength / gcd(length, inputLength);
        int inputBits = inputLength * 8;
        byte[] out = new byte[length];
        int carry = 0;
        for (int i = lcm - 1; i >= 0; i--) {
            // Byte i of the concatenation is byte i % inputLength of copy i / inputLength: the
            // 8 bits of the input from the rotated position on
            int rotation = 13 * (i / inputLength) % inputBits;
            int bit = ((i % inputLength) * 8 - rotation + inputBits) % inputBits;
            int value = (byteAt(bit) << 8 | byteAt((bit + 8) % inputBits)) >>> (8 - bit % 8) & 0xff;
            carry += (out[i % length] & 0xff) + value;
            out[i % length] = (byte) carry;
            carry >>>= 8;
        }
        // End-around carry
        for (int i = length - 1; carry != 0; i = (i + length - 1) % length) {
            carry += out[i] & 0xff;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }

    // The byte that holds the given bit
    private int byteAt(int bit) {
        return input[bit / 8] & 0xff;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
