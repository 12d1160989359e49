package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The base of the Kerberos encryption types: their sizes and codes, and encryption and
 * decryption with a key, optionally an initial vector, and a key usage.
 */
public abstract class CipherBase {

    /** Returns the encryption type code. */
    public abstract int eType();

    /** Returns the plain text left by the last decryption. */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    /** Returns the key size in bytes. */
    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] initialVector) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] initialVector, int usage)
        throws KrbCryptoException;

    /** Decrypts the data; the plain text is then given by decryptedData. */
    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] initialVector)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] initialVector, int usage)
        throws KrbApErrException, KrbCryptoException;
}
