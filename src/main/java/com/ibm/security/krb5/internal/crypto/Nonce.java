package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The nonce of a ticket request, which the reply must repeat.
 */
public final class Nonce {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Nonce() {
    }

    public static int value() {
        return RANDOM.nextInt() & 0x7FFFFFFF;
    }
}
