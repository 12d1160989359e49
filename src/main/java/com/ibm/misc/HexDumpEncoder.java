package com.ibm.misc;

/**
 * Formats bytes as a hex dump: lines of up to 16 bytes, each line led by the offset of its first
 * byte.
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] buffer) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += 16) {
            dump.append(String.format("%04X:", offset));
            for (int i = offset; i < Math.min(offset + 16, buffer.length); i++) {
                dump.append(String.format(" %02X", buffer[i] & 0xff));
            }
            dump.append(System.lineSeparator());
        }
        return dump.toString();
    }
}
