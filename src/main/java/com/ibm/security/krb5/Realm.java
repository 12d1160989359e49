package com.ibm.security.krb5;

/**
 * A Kerberos realm, such as EXAMPLE.COM.
 */
public class Realm {
    private final String name;

    public Realm(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
