package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

/**
 * Kerberos debug output to the standard error stream, each line led by a prefix. It is silent
 * unless the system property com.ibm.security.krb5.Krb5Debug holds a level: messages of that
 * level and below are shown.
 */
public class Krb5Debug {
    private static final int LEVEL = Integer.getInteger("com.ibm.security.krb5.Krb5Debug", 0);

    private final String prefix;

    public Krb5Debug(String prefix) {
        this.prefix = prefix;
    }

    public static boolean on(int level) {
        return level <= LEVEL;
    }

    public void out(int level, String message) {
        if (on(level)) {
            System.err.println(prefix + message);
        }
    }

    public void out(int level, byte[] data) {
        if (on(level)) {
            System.err.print(new HexDumpEncoder().encodeBuffer(data));
        }
    }
}
