/*
 * Holds a realm name, encoded in DER as a GeneralString and printed unchanged.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * A Kerberos realm, such as EXAMPLE.COM.
 */
public class Realm {
    private final String name;

    public Realm(String name) {
        // The name is kept exactly as given, with no change of case.
        this.name = name;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralString(name).toByteArray();
    }

    public String toString() {
        return name;
    }
}
