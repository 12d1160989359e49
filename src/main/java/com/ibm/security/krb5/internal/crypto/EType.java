package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

/**
 * The encryption types this library implements: aes256-cts-hmac-sha1-96 (18) and
 * aes128-cts-hmac-sha1-96 (17).
 */
public final class EType {
    private static final int[] BUILT_IN_DEFAULTS = {18, 17};

    private EType() {
    }

    /** A new CipherBase for the encryption type; KDC_ERR_ETYPE_NOSUPP for one not implemented. */
    public static CipherBase getInstance(int etype) throws KrbException {
        switch (etype) {
            case 18:
                return new Aes256CtsHmacSha1Crypto();
            case 17:
                return new AesCts128HmacSha1();
            default:
                throw new KrbException(14);
        }
    }

    /**
     * The encryption types that krb5.conf lists under configName (else both of this library's),
     * in that order, less those that none of the keys has where keys are given.
     */
    public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
        int[] etypes = Config.getInstance().defaultEtype(configName);
        if (etypes == null) {
            etypes = BUILT_IN_DEFAULTS;
        }
        if (keys == null) {
            return etypes;
        }
        int count = 0;
        int[] usable = new int[etypes.length];
        for (int etype : etypes) {
            if (EncryptionKey.findKey(etype, keys) != null) {
                usable[count++] = etype;
            }
        }
        if (count == 0) {
            throw new KrbException(14);
        }
        return java.util.Arrays.copyOf(usable, count);
    }
}
