/*
 * Holds a Kerberos EncryptedData value, built either by encrypting plain text through the
 * CipherBase of the key's encryption type or by reading its DER fields. It is then decrypted with
 * a key of the same type, or re-encoded. Static helpers classify encryption type numbers and name
 * them.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.CipherBase;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Encrypted data (RFC 4120, 5.2.9): the encryption type, the key version where given, and the
 * cipher text.
 */
public class EncryptedData {
    private int eType;
    /**
     * An Integer, so that an absent key version stays null and is left out of the encoding.
     */
    private Integer kvno;
    private byte[] cipher;

    /** Encrypts the plain text in the key for the key usage. */
    public EncryptedData(EncryptionKey key, byte[] plainText, int usage) throws KrbException {
        eType = key.getEType();
        // The key version stays null here, so the encoding of data made this way has no [1] field.
        cipher = EType.getInstance(eType).encrypt(plainText, key.getBytes(), usage);
    }

    /** Reads the DER SEQUENCE. */
    public EncryptedData(DerValue encoding) throws IOException {
        DerInputStream fields = encoding.getData();
        // Each field is an explicit context tag wrapping its value; unknown tags are read and
        // skipped, and a missing field keeps its default: eType 0, or a null kvno or cipher.
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            DerValue value = field.getData().getDerValue();
            if (field.isContextSpecific(0)) {
                eType = value.getInteger();
            } else if (field.isContextSpecific(1)) {
                kvno = value.getInteger();
            } else if (field.isContextSpecific(2)) {
                cipher = value.getOctetString();
            }
        }
    }

    /** The plain text, its integrity checked, in the key for the key usage. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        // The key must be of the data's encryption type; code 14 is the protocol's "no support for
        // encryption type" error.
        if (key.getEType() != eType) {
            throw new KrbException(14, "a key of " + encTypeToString(key.getEType()) + " for data of "
                + encTypeToString(eType));
        }
        CipherBase cipherBase = EType.getInstance(eType);
        cipherBase.decrypt(cipher, key.getBytes(), usage);
        return cipherBase.decryptedData(cipher);
    }

    public int getEType() {
        return eType;
    }

    public byte[] asn1Encode() {
        // Fields are written in tag order 0, 1, 2 as the SEQUENCE requires, with [1] only where a
        // key version was read.
        DerOutputStream fields = new DerOutputStream().putField(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            fields.putField(1, new DerOutputStream().putInteger(kvno));
        }
        fields.putField(2, new DerOutputStream().putOctetString(cipher));
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, fields).toByteArray();
    }

    /** des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd. */
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3 || eType == 16;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == 17;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == 18;
    }

    public static String encTypeToString(int eType) {
        switch (eType) {
            case 1: return "des-cbc-crc";
            case 2: return "des-cbc-md4";
            case 3: return "des-cbc-md5";
            case 16: return "des3-cbc-sha1-kd";
            case 17: return "aes128-cts-hmac-sha1-96";
            case 18: return "aes256-cts-hmac-sha1-96";
            // Numbers outside the table still get a readable name; for example 23 gives "etype
            // 23".
            default: return "etype " + eType;
        }
    }
}
