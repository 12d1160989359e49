/*
 * Tests the AES128 and AES256 CTS HMAC-SHA1 Kerberos ciphers. The checks cover string-to-key and
 * key derivation against known vectors, raw CTS encryption, full encrypt and decrypt under key
 * usages, integrity failures, and argument checks. Most checks run both classes on the same
 * inputs.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;

import com.ibm.security.krb5.internal.KrbApErrException;

public class AesCtsHmacSha1Test {
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Strips spaces so long vectors can be written in groups; the 32-byte PBKDF2 value below is
     * two groups of 16 bytes.
     */
    private static byte[] hex(String text) {
        return HEX.parseHex(text.replace(" ", ""));
    }

    // RFC 3962 Appendix B: pass phrase, salt, iteration count, 128-bit key, 256-bit key
    private static final String[][] STRING_TO_KEY = {
        { "password", "ATHENA.MIT.EDUraeburn", "1", "42a27ca8d938251dad4fdbbc35be9349",
            "fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161" },
        { "password", "ATHENA.MIT.EDUraeburn", "1200", "4c50e3b4b406215ed4df2506a9640387",
            "55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a" },
        { "password", "\u0012\u0034\u0056\u0078\u0078\u0056\u0034\u0012", "5", "e98819ca37dd670df67096991d489b8e",
            "97a4e786be20d81a382d5ebc96d5909cabcdadc87ca48f574504159f16c36e31" },
        { "\ud834\udd1e", "EXAMPLE.COMpianist", "50", "f149c1f2e154a73452d43e7fe62a56e5",
            "4b6d9839f84406df1f09cc166db4b83c571848b784a3d6bdc346589a3e393f9e" },
    };

    @Test
    public void stringToKeyGivesTheRfc3962Keys() throws Exception {
        // Each row is checked with both classes, and the last row's password is one supplementary
        // character written as a surrogate pair.
        for (String[] row : STRING_TO_KEY) {
            int iterations = Integer.parseInt(row[2]);
            assertEquals(row[3], HEX.formatHex(AesCts128HmacSha1.passwordToKeyIterated(row[0], row[1], iterations)));
            assertEquals(row[4], HEX.formatHex(Aes256CtsHmacSha1Crypto.stringToKeyIterated(row[0], row[1], iterations)));
        }
        // The forms without a count must equal 4096 iterations.
        assertArrayEquals(AesCts128HmacSha1.passwordToKeyIterated("password", "ATHENA.MIT.EDUraeburn", 4096),
            AesCts128HmacSha1.passwordToKeyWithSalt("password", "ATHENA.MIT.EDUraeburn"));
        assertArrayEquals(Aes256CtsHmacSha1Crypto.stringToKeyIterated("password", "ATHENA.MIT.EDUraeburn", 4096),
            Aes256CtsHmacSha1Crypto.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
    }

    @Test
    public void keyDerivationFromTheRfc3962Pbkdf2Output() throws Exception {
        // This is the PBKDF2 output for the first row's inputs. The 128-bit key takes its first 16
        // bytes, and deriving with "kerberos" gives that row's keys.
        byte[] pbkdf2 = hex("cdedb5281bb2f801565a1122b2563515 0ad1f7a04bb9f3a333ecc0e2e1f70837");
        byte[] pbkdf2Short = Arrays.copyOf(pbkdf2, 16);
        assertEquals("42a27ca8d938251dad4fdbbc35be9349",
            HEX.formatHex(AesCts128HmacSha1.deriveKeyFromString(pbkdf2Short, "kerberos")));
        assertEquals("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161",
            HEX.formatHex(Aes256CtsHmacSha1Crypto.deriveKeyFromString(pbkdf2, "kerberos")));
        // A usage number is derived from as its four big-endian bytes
        assertArrayEquals(AesCts128HmacSha1.deriveKey(pbkdf2Short, new byte[] { 0, 0, 1, 2 }),
            AesCts128HmacSha1.deriveKeyFromInt(pbkdf2Short, 258));
        // 258 is 0x0102, so its four big-endian bytes are 0, 0, 1, 2. Deriving from the int must
        // equal deriving from those bytes.
        assertArrayEquals(Aes256CtsHmacSha1Crypto.deriveKey(pbkdf2, new byte[] { 0, 0, 1, 2 }),
            Aes256CtsHmacSha1Crypto.deriveKeyWithUsage(pbkdf2, 258));
    }

    @Test
    public void aesCtsGivesTheRfc3962Vectors() throws Exception {
        // 16 ASCII bytes, so both classes run AES-128 here and must give identical output.
        byte[] key = "chicken teriyaki".getBytes(StandardCharsets.US_ASCII);
        String text = "I would like the General Gau's Chicken, please, and wonton soup.";
        // Each row holds a prefix length and the expected output, which is as long as the input.
        // 17, 31 and 47 end in a partial block; 32, 48 and 64 end in a whole one.
        String[][] vectors = {
            { "17", "c6353568f2bf8cb4d8a580362da7ff7f97" },
            { "31", "fc00783e0efdb2c1d445d4c8eff7ed2297687268d6ecccc0c07b25e25ecfe5" },
            { "32", "39312523a78662d5be7fcbcc98ebf5a897687268d6ecccc0c07b25e25ecfe584" },
            { "47", "97687268d6ecccc0c07b25e25ecfe584b3fffd940c16a18c1b5549d2f838029e39312523a78662d5be7fcbcc98ebf5" },
            { "48", "97687268d6ecccc0c07b25e25ecfe5849dad8bbb96c4cdc03bc103e1a194bbd839312523a78662d5be7fcbcc98ebf5a8" },
            { "64", "97687268d6ecccc0c07b25e25ecfe58439312523a78662d5be7fcbcc98ebf5a84807efe836ee89a526730dbc2f7bc840"
                + "9dad8bbb96c4cdc03bc103e1a194bbd8" },
        };
        for (String[] vector : vectors) {
            // The IV is null in every call. Decryption is checked with the 128-bit class only.
            byte[] input = text.substring(0, Integer.parseInt(vector[0])).getBytes(StandardCharsets.US_ASCII);
            byte[] output = hex(vector[1]);
            assertArrayEquals(output, AesCts128HmacSha1.aesCtsCrypt(input, null, key, Cipher.ENCRYPT_MODE));
            assertArrayEquals(output, Aes256CtsHmacSha1Crypto.aesCtsCrypt(input, null, key, Cipher.ENCRYPT_MODE));
            assertArrayEquals(input, AesCts128HmacSha1.aesCtsCrypt(output, null, key, Cipher.DECRYPT_MODE));
        }
    }

    private static CipherBase[] ciphers() {
        return new CipherBase[] { new AesCts128HmacSha1(), new Aes256CtsHmacSha1Crypto() };
    }

    @Test
    public void encryptThenDecryptGivesTheDataBack() throws Exception {
        for (CipherBase cipher : ciphers()) {
            // A random key of the cipher's own size; usage 3 is used to encrypt and to decrypt.
            byte[] key = NonceGenerator.randomBytes(cipher.keySize());
            for (int length : new int[] { 0, 1, 16, 17, 100 }) {
                byte[] data = NonceGenerator.randomBytes(length);
                byte[] encrypted = cipher.encrypt(data, key, 3);
                // The overhead is 28 bytes whatever the length, so 0 bytes give 28 and 100 bytes
                // give 128.
                assertEquals(16 + length + 12, encrypted.length);
                // decrypt checks integrity; decryptedData then extracts the plaintext from the
                // encrypted form.
                cipher.decrypt(encrypted, key, 3);
                assertArrayEquals(data, cipher.decryptedData(encrypted));
            }
        }
    }

    @Test
    public void aChangedByteOrAnotherUsageFailsTheIntegrityCheck() throws Exception {
        for (CipherBase cipher : ciphers()) {
            byte[] key = NonceGenerator.randomBytes(cipher.keySize());
            byte[] encrypted = cipher.encrypt("some data".getBytes(StandardCharsets.US_ASCII), key, 3);
            // Decrypting with usage 4 what was encrypted with usage 3 fails before any byte is
            // changed.
            assertIntegrityFails(cipher, encrypted, key, 4);
            // One bit flipped inside the 37-byte output of the 9-byte text fails with the right
            // usage too.
            encrypted[20] ^= 1;
            assertIntegrityFails(cipher, encrypted, key, 3);
        }
    }

    /**
     * Only a KrbApErrException with return code 31 counts. fail's AssertionError escapes the
     * catch.
     */
    private static void assertIntegrityFails(CipherBase cipher, byte[] encrypted, byte[] key, int usage) throws Exception {
        try {
            cipher.decrypt(encrypted, key, usage);
            fail();
        } catch (KrbApErrException e) {
            assertEquals(31, e.returnCode());
        }
    }

    @Test
    public void wrongLengthsAndAMissingUsageAreRefused() throws Exception {
        for (CipherBase cipher : ciphers()) {
            byte[] key = new byte[cipher.keySize()];
            // The message must hold both the key size and the wrong length 5.
            assertRefused(IllegalArgumentException.class, key.length + " bytes long, not 5",
                () -> cipher.encrypt(new byte[1], new byte[5], 3));
            // An 8-byte IV is refused, and the message must name the 16 bytes needed.
            assertRefused(IllegalArgumentException.class, "16 bytes long, not 8",
                () -> cipher.decrypt(new byte[40], key, new byte[8], 3));
            // An empty expected text matches any message, so only the exception type is checked.
            assertRefused(IllegalArgumentException.class, "", () -> cipher.decrypt(new byte[11], key, 3));
            // Calls without a usage number are unsupported for encrypt and decrypt alike.
            assertRefused(UnsupportedOperationException.class, "", () -> cipher.encrypt(new byte[1], key));
            assertRefused(UnsupportedOperationException.class, "", () -> cipher.decrypt(new byte[40], key, new byte[16]));
        }
    }

    private interface Call {
        /**
         * Lets the lambdas throw checked exceptions.
         */
        void run() throws Exception;
    }

    // The message is to hold the given lengths, formatted into it
    private static void assertRefused(Class<? extends Exception> type, String lengths, Call call) throws Exception {
        // Only runtime exceptions are caught. A checked exception or fail's AssertionError ends
        // the test.
        try {
            call.run();
            fail(type.getName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(lengths));
        }
    }
}
