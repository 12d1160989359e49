package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements encryption type 17 (aes128-cts-hmac-sha1-96) using JCA ciphers and MACs.
 */
public final class AesCts128HmacSha1 extends CipherBase {

    public static final int KEY_USAGE_1 = 1;
    public static final int KEY_USAGE_2 = 2;
    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;
    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;

    public static final byte CHECKSUM_KEY_MARK = (byte) 0x99;
    public static final byte ENCRYPTION_KEY_MARK = (byte) 0xAA;
    public static final byte INTEGRITY_KEY_MARK  = (byte) 0x55;

    public static final int KEY_LENGTH = 16;          // 128 bits
    public static final int HMAC_OUTPUT_LENGTH = 12;   // 96 bits
    public static final int CHECKSUM_TRUNCATED_LENGTH = 12;
    public static final int PBKDF2_DEFAULT_ITERATIONS = 4096;
    public static final int PBKDF2_ITERATION_LIMIT = 1000000;
    public static final int BLOCK_LENGTH = 16;        // AES block size
    public static final int IV_LENGTH = 16;           // AES block size

    private static final byte[] KERBEROS_BYTES = new byte[] { 'k', 'e', 'r', 'b', 'e', 'r', 'o', 's' };
    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // eType value for AES128-CTS-HMAC-SHA1-96
    private static final int ETYPE_AES128_CTS_HMAC_SHA1_96 = 0x11;

    private byte[] plaintext = null;

    @Override
    public int eType() {
        return ETYPE_AES128_CTS_HMAC_SHA1_96;
    }

    @Override
    public final byte[] decryptedData(byte[] data) {
        return plaintext;
    }

    @Override
    public int confounderSize() {
        return BLOCK_LENGTH;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_LENGTH;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int usage)
            throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return ETYPE_AES128_CTS_HMAC_SHA1_96;
    }

    @Override
    public int keySize() {
        return KEY_LENGTH;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[11]);
        return null;
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[11]);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[11]);
        return null;
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[11]);
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(ciphertext, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug krbDebug = new Krb5Debug(
                    MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
            krbDebug.out(7, LOG_PREFIX + MESSAGES[19] + usage);
        }

        validateArgs(ciphertext, key, ivec, usage);

        if (ciphertext.length < HMAC_OUTPUT_LENGTH) {
            I18NException.throwIllegalArgumentException(MESSAGES[16]);
        }

        if (ivec == null) {
            ivec = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try {
            // Derive encryption key: usage + 0xAA
            byte[] tempUsage = new byte[5];
            writeIntBigEndian(usage, tempUsage);
            tempUsage[4] = ENCRYPTION_KEY_MARK;
            encryptionKey = deriveKey(key, tempUsage);

            // Split ciphertext and checksum
            int cipherLen = ciphertext.length - HMAC_OUTPUT_LENGTH;
            byte[] cipherAndConf = new byte[cipherLen];
            System.arraycopy(ciphertext, 0, cipherAndConf, 0, cipherLen);

            // Decrypt
            byte[] plaintextWithConf = aesCtsCrypt(cipherAndConf, ivec, encryptionKey, Cipher.DECRYPT_MODE);

            // Read integrity checksum
            byte[] integrityChecksum = new byte[HMAC_OUTPUT_LENGTH];
            System.arraycopy(ciphertext, cipherLen, integrityChecksum, 0, HMAC_OUTPUT_LENGTH);

            // Derive integrity key: usage + 0x55
            tempUsage[4] = INTEGRITY_KEY_MARK;
            integrityKey = deriveKey(key, tempUsage);

            // Verify HMAC
            byte[] calcChecksum = hmacSha1Checksum(plaintextWithConf, integrityKey);

            if (!MessageDigest.isEqual(calcChecksum, integrityChecksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug krbDebug = new Krb5Debug(
                            MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
                    krbDebug.out(7, LOG_PREFIX + MESSAGES[14]);
                    krbDebug.out(7, LOG_PREFIX + MESSAGES[17] + (new HexDumpEncoder()).encodeBuffer(integrityChecksum));
                }
                throw new KrbApErrException(31);
            }

            // Strip confounder
            if (plaintextWithConf.length < BLOCK_LENGTH) {
                throw new KrbApErrException(31,
                        MESSAGES[15], null);
            }
            plaintext = new byte[plaintextWithConf.length - BLOCK_LENGTH];
            System.arraycopy(plaintextWithConf, BLOCK_LENGTH, plaintext, 0, plaintext.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug krbDebug = new Krb5Debug(
                        MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
                krbDebug.out(7, LOG_PREFIX + MESSAGES[18] + (new HexDumpEncoder()).encodeBuffer(plaintext));
            }
        } catch (KrbCryptoException | KrbApErrException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(plaintext, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            Krb5Debug krbDebug = new Krb5Debug(
                    MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
            krbDebug.out(7, LOG_PREFIX + MESSAGES[9] + usage);
        }

        validateArgs(plaintext, key, ivec, usage);

        if (ivec == null) {
            ivec = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey = null;

        try {
            // Derive encryption key
            byte[] tempUsage = new byte[5];
            writeIntBigEndian(usage, tempUsage);
            tempUsage[4] = ENCRYPTION_KEY_MARK;
            encryptionKey = deriveKey(key, tempUsage);

            // Derive integrity key
            tempUsage[4] = INTEGRITY_KEY_MARK;
            integrityKey = deriveKey(key, tempUsage);

            // Generate random confounder
            byte[] confounder = NonceGenerator.randomBytes(BLOCK_LENGTH);

            // Build plaintext with confounder
            byte[] plaintextWithConf = new byte[confounder.length + plaintext.length];
            System.arraycopy(confounder, 0, plaintextWithConf, 0, confounder.length);
            System.arraycopy(plaintext, 0, plaintextWithConf, confounder.length, plaintext.length);

            // Encrypt
            byte[] ct = aesCtsCrypt(plaintextWithConf, ivec, encryptionKey, Cipher.ENCRYPT_MODE);

            // Calculate integrity checksum
            byte[] ic = hmacSha1Checksum(plaintextWithConf, integrityKey);

            // Combine ciphertext + checksum
            byte[] ciphertextWithChecksum = new byte[ct.length + ic.length];
            System.arraycopy(ct, 0, ciphertextWithChecksum, 0, ct.length);
            System.arraycopy(ic, 0, ciphertextWithChecksum, ct.length, ic.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug krbDebug = new Krb5Debug(
                        MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
                krbDebug.out(7, LOG_PREFIX + MESSAGES[10] + (new HexDumpEncoder()).encodeBuffer(ciphertextWithChecksum));
            }

            return ciphertextWithChecksum;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    private void validateArgs(byte[] data, byte[] key, byte[] ivec, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[20]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[6]);
        }
        if (key.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(MESSAGES[3],
                    new Integer[] {new Integer(KEY_LENGTH), new Integer(key.length)});
        }
        if (ivec != null && ivec.length != IV_LENGTH) {
            I18NException.throwIllegalArgumentException(MESSAGES[21],
                    new Integer[] {new Integer(IV_LENGTH), new Integer(ivec.length)});
        }
    }

    /**
     * Encrypt or decrypt one buffer with the block cipher transformation in MESSAGES[28].
     * Used internally for key derivation.
     *
     * @param data the data to encrypt/decrypt
     * @param iv the initialization vector (zeros if null)
     * @param key the AES key
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the encrypted or decrypted data
     * @throws KrbCryptoException on cryptographic errors
     */
    public static final byte[] aesBlockCrypt(byte[] data, byte[] iv, byte[] key, int mode)
            throws KrbCryptoException {
        try {
            Cipher c = Cipher.getInstance(MESSAGES[28]);
            SecretKeySpec aesKey = new SecretKeySpec(key, MESSAGES[22]);
            if (iv == null) {
                iv = ZERO_IV;
            }
            c.init(mode, aesKey, new IvParameterSpec(iv), new SecureRandom());
            byte[] result = c.doFinal(data);
            if (Krb5Debug.on(7)) {
                Krb5Debug krbDebug = new Krb5Debug(
                        MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
                // The output is derived key material, so only its length is logged
                krbDebug.out(7, LOG_PREFIX + MESSAGES[24] + "[" + result.length + " bytes]");
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Encrypt or decrypt message data with the cipher transformation in MESSAGES[23].
     *
     * @param data the data to encrypt/decrypt
     * @param iv the initialization vector (zeros if null)
     * @param key the AES key
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the encrypted or decrypted data
     * @throws KrbCryptoException on cryptographic errors
     */
    public static final byte[] aesCtsCrypt(byte[] data, byte[] iv, byte[] key, int mode)
            throws KrbCryptoException {
        try {
            Cipher c = Cipher.getInstance(MESSAGES[23]);
            SecretKeySpec aesKey = new SecretKeySpec(key, MESSAGES[22]);
            if (iv == null) {
                iv = ZERO_IV;
            }
            c.init(mode, aesKey, new IvParameterSpec(iv), new SecureRandom());
            byte[] result = c.doFinal(data);
            if (Krb5Debug.on(7)) {
                Krb5Debug krbDebug = new Krb5Debug(
                        MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
                String str = (new HexDumpEncoder()).encodeBuffer(result);
                krbDebug.out(7, LOG_PREFIX + MESSAGES[24] + str);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Produce the MAC checksum truncated to 12 bytes.
     *
     * @param data the data to checksum
     * @param key the integrity key
     * @return the 12-byte truncated MAC
     * @throws KrbCryptoException on cryptographic errors
     */
    static final byte[] hmacSha1Checksum(byte[] data, byte[] key)
            throws KrbCryptoException {
        byte[] digest;
        try {
            Mac m = Mac.getInstance(MESSAGES[12]);
            SecretKeySpec hmacKey = new SecretKeySpec(key, MESSAGES[26]);
            m.init(hmacKey);
            m.update(data);
            digest = m.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // Truncate to the first 12 bytes
        byte[] result = new byte[HMAC_OUTPUT_LENGTH];
        System.arraycopy(digest, 0, result, 0, result.length);

        // Zero intermediate digest copy
        Arrays.fill(digest, (byte) 0);

        if (result.length != CHECKSUM_TRUNCATED_LENGTH) {
            throw new KrbCryptoException(MESSAGES[25],
                    new Integer[] {new Integer(result.length),
                            new Integer(CHECKSUM_TRUNCATED_LENGTH)});
        }
        return result;
    }

    /**
     * Write an int to a byte array in big-endian order.
     */
    static final void writeIntBigEndian(int num, byte[] buf) {
        buf[0] = (byte)(num >>> 24);
        buf[1] = (byte)(num >>> 16);
        buf[2] = (byte)(num >>> 8);
        buf[3] = (byte)(num);
    }

    /**
     * Convert an int to four big-endian bytes.
     */
    private static final byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(num >>> 24);
        bytes[1] = (byte)(num >>> 16);
        bytes[2] = (byte)(num >>> 8);
        bytes[3] = (byte)(num);
        return bytes;
    }

    /**
     * Perform PBKDF2 key derivation followed by key derivation with the constant "kerberos".
     * Iteration counts at or above PBKDF2_ITERATION_LIMIT fall back to the default.
     *
     * @param password the password string
     * @param salt the salt (may be null)
     * @param iterations the iteration count
     * @return the 16-byte derived key
     * @throws KrbCryptoException on cryptographic errors
     */
    public static final byte[] passwordToKeyIterated(String password, String salt, int iterations)
            throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[13]);
        }

        int actualIterations = (iterations >= PBKDF2_ITERATION_LIMIT) ?
                PBKDF2_DEFAULT_ITERATIONS : iterations;

        // The configured encoder is discarded; getBytes below does its own replacement
        STRING_CHARSET.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.getBytes(STRING_CHARSET);
        }

        byte[] passwordBytes = password.getBytes(STRING_CHARSET);

        Mac mac;
        try {
            mac = Mac.getInstance(MESSAGES[12]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] pbkdf2Result = pbkdf2(mac, passwordBytes, saltBytes,
                actualIterations, KEY_LENGTH * 8);

        return deriveKey(pbkdf2Result, KERBEROS_BYTES);
    }

    /**
     * Convert a password to an AES128 key with default iterations and no salt.
     */
    public static final byte[] passwordToKey(String password)
            throws KrbCryptoException {
        return passwordToKeyIterated(password, null, PBKDF2_DEFAULT_ITERATIONS);
    }

    /**
     * Convert a password to an AES128 key with salt.
     */
    public static final byte[] passwordToKeyWithSalt(String password, String salt)
            throws KrbCryptoException {
        return passwordToKeyIterated(password, salt, PBKDF2_DEFAULT_ITERATIONS);
    }

    /**
     * Convert a String constant to an encryption key.
     */
    public static final byte[] deriveKeyFromString(byte[] keybytes, String string)
            throws KrbCryptoException {
        if (string == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[0]);
        }
        byte[] stringBytes = null;
        try {
            stringBytes = string.getBytes(MESSAGES[8]);
        } catch (Exception ex) {
            stringBytes = string.getBytes();
        }

        return deriveKey(keybytes, stringBytes);
    }

    /**
     * Convert an int to an encryption key.
     */
    public static final byte[] deriveKeyFromInt(byte[] keybytes, int value)
            throws KrbCryptoException {
        byte[] intBytes = intToBytes(value);
        return deriveKey(keybytes, intBytes);
    }

    /**
     * Derive a key from a base key and a constant: the constant is n-folded to
     * one block and encrypted with the base key.
     */
    public static final byte[] deriveKey(byte[] keybytes, byte[] constant)
            throws KrbCryptoException {
        if (keybytes == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[6]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[0]);
        }
        if (keybytes.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(MESSAGES[3],
                    new Integer[] {new Integer(KEY_LENGTH), new Integer(keybytes.length)});
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug krbDebug = new Krb5Debug(
                    MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
            // Key material is not dumped, only its length
            krbDebug.out(7, LOG_PREFIX + MESSAGES[1] + "[" + keybytes.length + " bytes]");
            krbDebug.out(7, LOG_PREFIX + MESSAGES[5] +
                    (new HexDumpEncoder()).encodeBuffer(constant));
        }

        byte[] block = null;
        byte[] derived = new byte[KEY_LENGTH]; // zero-initialized

        // n-fold the constant to BLOCK_LENGTH bytes
        byte[] input;
        if (constant.length == BLOCK_LENGTH) {
            input = new byte[BLOCK_LENGTH];
            System.arraycopy(constant, 0, input, 0, BLOCK_LENGTH);
        } else {
            input = (new NFold(constant)).fold(BLOCK_LENGTH);
        }

        // Derive keybits worth of material with the block cipher
        for (int n = 0; n < derived.length; n += BLOCK_LENGTH) {
            block = aesBlockCrypt(input, null, keybytes, Cipher.ENCRYPT_MODE);

            if ((derived.length - n) <= BLOCK_LENGTH) {
                System.arraycopy(block, 0, derived, n, derived.length - n);
                break;
            }
            System.arraycopy(block, 0, derived, n, BLOCK_LENGTH);
            System.arraycopy(block, 0, input, 0, BLOCK_LENGTH);
        }

        // Zeroize intermediate values
        Arrays.fill(input, (byte) 0);
        Arrays.fill(block, (byte) 0);

        // Copy out the derived key
        byte[] key = new byte[KEY_LENGTH];
        System.arraycopy(derived, 0, key, 0, key.length);

        if (Krb5Debug.on(7)) {
            Krb5Debug krbDebug = new Krb5Debug(
                    MESSAGES[7] + Thread.currentThread().getName() + MESSAGES[4]);
            krbDebug.out(7, LOG_PREFIX + MESSAGES[2] + "[" + key.length + " bytes]");
        }

        return key;
    }

    /**
     * Implementation of PBKDF2 with the given MAC as PRF.
     *
     * @param mac The MAC/PRF
     * @param passwordBytes The password bytes
     * @param saltBytes The salt
     * @param iterations Number of iterations
     * @param keyLength Key length to be returned in bits
     */
    private static byte[] pbkdf2(Mac mac, byte[] passwordBytes,
                                 byte[] saltBytes, int iterations,
                                 int keyLength) {

        // Output buffer
        int keyLengthBytes = (keyLength / 8);
        byte[] output = new byte[keyLengthBytes];
        int output_bytes_written = 0;

        // Storage for Ti
        byte[] Ti = null;
        byte[] Uc = null;
        try {
            // Determine number of blocks to generate
            int macLength = mac.getMacLength();
            int l = (keyLengthBytes + macLength - 1) / macLength;
            int r = keyLengthBytes - (l - 1)*macLength;

            Ti = new byte[macLength];
            Uc = new byte[macLength];
            mac.init(new SecretKeySpec(passwordBytes, mac.getAlgorithm()));
            byte[] intBuf = new byte[4];

            for (int i = 1; i <= l; i++) {
                // U[1] = PRF(P, S || INT32(i))
                mac.update(saltBytes); // salt || INT32(i)
                intBuf[3] = (byte)i;
                intBuf[2] = (byte)((i >> 8) & 0xff);
                intBuf[1] = (byte)((i >> 16) & 0xff);
                intBuf[0] = (byte)((i >> 24) & 0xff);
                mac.update(intBuf);
                mac.doFinal(Uc, 0);
                System.arraycopy(Uc, 0, Ti, 0, Uc.length);

                // U[j] = PRF(P, U[j-1])
                for (int j = 2; j <= iterations; j++) {
                    mac.update(Uc);
                    mac.doFinal(Uc, 0);
                    for (int m=0; m < Uc.length; m++) {
                        Ti[m] ^= Uc[m];
                    }
                }

                if (i == l) {
                    // Final block: use remaining bytes
                    System.arraycopy(Ti, 0, output,
                            output_bytes_written, r);
                } else {
                    System.arraycopy(Ti, 0, output,
                            output_bytes_written, macLength);
                }
                output_bytes_written += macLength;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(MESSAGES[27]);
        }
        return output;
    }


    /** Encoded strings used by this class. */
    private static String[] MESSAGES = new String[] {
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bkto}0mb;\u007f1w1&m\u007fmd#r")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("=bb*>4fhu>")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt(";fc&h:g1${&91")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bktou:z1\"k,w1-{\u007fx!2>=ze*m\u007fo~!ys#\u007f j\u007fx 2")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u0002#")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("<l\u007f<j>meu>")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bktou:z1&m\u007fmd#r")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u0004hc-+\u007f")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\nWWb&")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt(":mr=g/w=ou:z1:m>dto")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("<ja'{-#e*f+#f&j7#r'{<hb:se#")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u001e#z*g\u007fvb.y:#x<>-f`:w-fu")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u0017np,M\u0017B ")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bkton>pb8q-g1&m\u007fmd#r")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("<kt,u,v|os6p|.j<k")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bktoz:`c6n+fuoz>wpow,#b'q-wt=>+kp!>+kto}0mw k1gt=")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bkto}6sy*l\u007fwt7j\u007fjbom7lc;{-#e'\u007f1#e'{\u007f`y*}4pd\"")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt(":{a*}+fuo}7fr$m*n+o")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("/op&p\u007fwt7je#")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt(";fr=g/w=ou:z1:m>dto")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bktoz>wpow,#\u007f:r3")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bktow1je&\u007f3#g*}+lcos*peo|:#j\u007fc\u007fah;{,#} p8/1!q+#j~c")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u001eFB")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u001eFB`]\u000bP>\u0001q\u000fbu+w1d")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u001eFBol:pd#je#")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000bkto}7fr$m*n1&m\u007fx!2>=ze*m\u007fo~!ys#\u007f j\u007fx 2")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u0017np,M\u0017B ")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u000fAZ\u000bXm#w.w3fu")))),
            decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\u001eFB`]\u001d@>\u0001q\u000fbu+w1d"))))
    };

    private static Charset STRING_CHARSET = Charset.forName(decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt("\nWWb&")))));

    private static String LOG_PREFIX = decodeStringFromChars(decodeCharsFromString(decodeStringAlt(decodeCharsAlt(">fb~,g.r;mrk|.}rpy./r:'u>"))));

    // A single-char string has its first char masked; an empty string never leaves the loop
    private static char[] decodeCharsFromString(String s) {int j;
        char[] c = s.toCharArray(), p = c;
        while (p.length < 2) {
            c = p;
            if (p.length == 0) continue;
            p = c;
            j = 0x7e;
            p[0] ^= j;
            break;
        }
        return c;
    }

    // XORs each char with a key chosen by its index modulo 5
    private static String decodeStringFromChars(char[] c) {
        int i = 0;
        do {
            String cmd = "";
            switch (i % 5) {
            case 0: cmd += ";"; break;
            case 1: cmd += "\037"; break;
            case 2: cmd += "@"; break;
            case 3: cmd += "c"; break;
            default: cmd += "~"; break;
            }
            c[i] ^= cmd.charAt(0);
            i++;
        } while (i < c.length);
        return new String(c).intern();
    }

    // A single-char string has its first char masked; an empty string never leaves the loop
    private static char[] decodeCharsAlt(String s) {int j;
        char[] c = s.toCharArray(), p = c;
        while (p.length < 2) {
            c = p;
            if (p.length == 0) continue;
            p = c;
            j = 0x60;
            p[0] ^= j;
            break;
        }
        return c;
    }

    // XORs each char with a key chosen by its index modulo 5
    private static String decodeStringAlt(char[] s) {
        int i = 0;
        do {
            String cmd = "";
            switch (i % 5) {
            case 0: cmd += "\144"; break;
            case 1: cmd += "\034"; break;
            case 2: cmd += "\121"; break;
            case 3: cmd += "\054"; break;
            default: cmd += "\140"; break;
            }
            s[i] ^= cmd.charAt(0);
            i++;
        } while (i < s.length);
        return new String(s).intern();
    }

}
