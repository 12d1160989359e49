/*
 * Hands out new random byte arrays drawn from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and nonces.
 */
public final class NonceGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() {
    }

    public static byte[] randomBytes(int length) {
        // A length of 0 yields an empty array, and a negative length throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
