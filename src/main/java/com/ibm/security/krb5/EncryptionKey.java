package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1Crypto;
import com.ibm.security.krb5.internal.crypto.AesCts128HmacSha1;
import com.ibm.security.krb5.internal.crypto.EType;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Kerberos key: its encryption type and its bytes. Keys made from a password use the
 * string-to-key of aes256-cts-hmac-sha1-96 (18) or aes128-cts-hmac-sha1-96 (17).
 */
public class EncryptionKey {
    private static final int DEFAULT_ITERATIONS = 4096;

    private final int keyType;
    private final byte[] keyValue;

    public EncryptionKey(byte[] keyValue, int keyType) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
    }

    /** The key of the first default encryption type. */
    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, EType.getDefaults("default_tkt_enctypes", null)[0]);
    }

    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        this(password, salt, etype, null);
    }

    /**
     * @param s2kparams the iteration count, four bytes big-endian; null for the default, 4096
     */
    public EncryptionKey(String password, String salt, int etype, byte[] s2kparams) throws KrbException {
        int iterations = s2kparams == null ? DEFAULT_ITERATIONS : ByteBuffer.wrap(s2kparams).getInt();
        if (etype == 18) {
            keyValue = Aes256CtsHmacSha1Crypto.stringToKeyIterated(password, salt, iterations);
        } else if (etype == 17) {
            keyValue = AesCts128HmacSha1.passwordToKeyIterated(password, salt, iterations);
        } else {
            throw new KrbException(14);
        }
        keyType = etype;
    }

    /**
     * The client's keys from its password: of the preauthentication etype where it is known,
     * else of each default encryption type.
     */
    public static EncryptionKey[] acquireSecretKeys(String password, String salt, boolean usePreauth,
                                                    int etype, byte[] s2kparams) throws KrbException {
        if (usePreauth && etype != 0) {
            return new EncryptionKey[] {new EncryptionKey(password, salt, etype, s2kparams)};
        }
        int[] etypes = EType.getDefaults("default_tkt_enctypes", null);
        EncryptionKey[] keys = new EncryptionKey[etypes.length];
        for (int i = 0; i < etypes.length; i++) {
            keys[i] = new EncryptionKey(password, salt, etypes[i]);
        }
        return keys;
    }

    /** The key of the encryption type, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (keys[i].keyType == etype) {
                return keys[i];
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    /** Overwrites the key's bytes. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
