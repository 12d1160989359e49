package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER-encoded values one after another.
 */
public class DerOutputStream extends ByteArrayOutputStream {
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_Sequence = 0x30;

    /** The tag of a constructed value of the context-specific class, [number]. */
    public static byte contextTag(int number) {
        return (byte) (0xA0 | number);
    }

    /** The tag of a constructed value of the application class, [APPLICATION number]. */
    public static byte applicationTag(int number) {
        return (byte) (0x60 | number);
    }

    /** Writes a value of the tag whose contents are the bytes. */
    public void write(byte tag, byte[] contents) {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xFFFF ? 3 : (length > 0xFF ? 2 : 1);
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(contents, 0, contents.length);
    }

    /** Writes a value of the tag whose contents are what out holds. */
    public DerOutputStream write(byte tag, DerOutputStream out) {
        write(tag, out.toByteArray());
        return this;
    }

    /** Writes a field of a SEQUENCE: the value, explicitly tagged [number]. */
    public DerOutputStream putField(int number, DerOutputStream value) {
        return write(contextTag(number), value);
    }

    public DerOutputStream putInteger(long value) {
        int count = 1;
        while (count < 8 && (value >> (8 * count - 1)) != 0 && (value >> (8 * count - 1)) != -1) {
            count++;
        }
        byte[] contents = new byte[count];
        for (int i = 0; i < count; i++) {
            contents[i] = (byte) (value >> (8 * (count - 1 - i)));
        }
        write(DerValue.tag_Integer, contents);
        return this;
    }

    public DerOutputStream putOctetString(byte[] value) {
        write(DerValue.tag_OctetString, value);
        return this;
    }

    public DerOutputStream putGeneralString(String value) {
        write(DerValue.tag_GeneralString, value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public DerOutputStream putGeneralizedTime(Date value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        write(tag_GeneralizedTime, format.format(value).getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /** Writes a BIT STRING of whole bytes. */
    public DerOutputStream putBitString(byte[] bits) {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
        return this;
    }
}
