package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one GSS-API mechanism holds it.
 */
public interface GSSNameSpi {
    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    /** The name as an exported name token's mechanism-specific part. */
    byte[] export() throws GSSException;

    Oid getMechanism();

    String toString();

    boolean isAnonymousName();

    Oid getStringNameType();
}
