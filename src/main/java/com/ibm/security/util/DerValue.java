package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One DER-encoded value: its tag and its contents.
 */
public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_T61String = 0x14;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_UniversalString = 0x1C;
    public static final byte tag_BMPString = 0x1E;

    public final byte tag;
    private final byte[] buffer;
    private final int start;
    private final int offset;
    private final int length;
    // Index just past this value's encoding in the buffer
    final int end;

    /**
     * Decodes a value that fills the whole array.
     */
    public DerValue(byte[] encoded) throws IOException {
        this(encoded, 0, encoded.length);
        if (end != encoded.length) {
            throw new IOException("Extra data after the DER value");
        }
    }

    DerValue(byte[] buffer, int start, int limit) throws IOException {
        if (limit - start < 2) {
            throw new IOException("Truncated DER value");
        }
        tag = buffer[start];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("Multi-byte DER tags are not supported");
        }
        int position = start + 1;
        int length = buffer[position++] & 0xFF;
        if (length > 0x7F) {
            int count = length & 0x7F;
            if (count == 0 || count > 3 || limit - position < count) {
                throw new IOException("Invalid DER length");
            }
            length = 0;
            while (count-- > 0) {
                length = (length << 8) | (buffer[position++] & 0xFF);
            }
        }
        if (length > limit - position) {
            throw new IOException("Truncated DER value");
        }
        this.buffer = buffer;
        this.start = start;
        this.offset = position;
        this.length = length;
        this.end = position + length;
    }

    /**
     * Returns a stream over the contents, for reading the values a constructed value holds.
     */
    public DerInputStream getData() {
        return new DerInputStream(buffer, offset, length);
    }

    /** Whether this is the field [number] of a SEQUENCE: constructed, context-specific. */
    public boolean isContextSpecific(int number) {
        return tag == (byte) (0xA0 | number);
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buffer, start, end);
    }

    /** The INTEGER's value; one of up to five bytes, such as a UInt32, gives its low 32 bits. */
    public int getInteger() throws IOException {
        checkTag(tag_Integer);
        if (length == 0 || length > 5) {
            throw new IOException("Invalid INTEGER");
        }
        int value = buffer[offset];
        for (int i = offset + 1; i < end; i++) {
            value = (value << 8) | (buffer[i] & 0xFF);
        }
        return value;
    }

    /** The text of a GeneralString, such as a Kerberos name or realm. */
    public String getGeneralString() throws IOException {
        checkTag(tag_GeneralString);
        return new String(buffer, offset, length, StandardCharsets.UTF_8);
    }

    public byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString);
        return Arrays.copyOfRange(buffer, offset, end);
    }

    /**
     * Returns a BIT STRING whose length need not be a whole number of bytes.
     */
    public BitArray getUnalignedBitString() throws IOException {
        checkTag(tag_BitString);
        if (length == 0 || (length == 1 && buffer[offset] != 0) || (buffer[offset] & 0xFF) > 7) {
            throw new IOException("Invalid BIT STRING");
        }
        return new BitArray((length - 1) * 8 - buffer[offset],
                Arrays.copyOfRange(buffer, offset + 1, end));
    }

    public ObjectIdentifier getOID() throws IOException {
        checkTag(tag_ObjectId);
        return new ObjectIdentifier(buffer, offset, length);
    }

    /**
     * Returns the text of a string value, or null if this value is no string type.
     */
    public String getAsString() throws IOException {
        Charset charset;
        switch (tag) {
            case tag_UTF8String:
                charset = StandardCharsets.UTF_8;
                break;
            case tag_PrintableString:
            case tag_IA5String:
                charset = StandardCharsets.US_ASCII;
                break;
            case tag_T61String:
                charset = StandardCharsets.ISO_8859_1;
                break;
            case tag_BMPString:
                charset = StandardCharsets.UTF_16BE;
                break;
            case tag_UniversalString:
                charset = Charset.forName("UTF-32BE");
                break;
            default:
                return null;
        }
        return new String(buffer, offset, length, charset);
    }

    private void checkTag(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + tag + " found where " + expected + " was expected");
        }
    }
}
