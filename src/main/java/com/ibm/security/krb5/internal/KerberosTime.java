package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.util.Date;

/**
 * A Kerberos time (RFC 4120, 5.2.3): a GeneralizedTime in UTC, to the second.
 */
public class KerberosTime {
    private final long time;

    /** The current time. */
    public KerberosTime() {
        this(System.currentTimeMillis());
    }

    public KerberosTime(long time) {
        this.time = time;
    }

    /** The milliseconds past the second, as microseconds. */
    public int getMicroSeconds() {
        return (int) (time % 1000) * 1000;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(new Date(time)).toByteArray();
    }
}
