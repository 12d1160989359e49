package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos v5 GSS-API mechanism (RFC 1964): its OID, its provider and its names.
 */
public final class Krb5MechFactory {
    private static final Oid KRB5_MECH_OID;

    private static final Provider PROVIDER;

    static {
        try {
            KRB5_MECH_OID = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
        PROVIDER = new Provider("Krb5Mechanism", "1.0", "Kerberos v5 GSS-API mechanism") {
            private static final long serialVersionUID = 1L;
        };
        PROVIDER.put("GssApiMechanism." + KRB5_MECH_OID, Krb5MechFactory.class.getName());
    }

    public static Provider getKrb5Provider() {
        return PROVIDER;
    }

    public static Oid getKrb5MechOid() {
        return KRB5_MECH_OID;
    }

    /** The Kerberos name of the string; a null name type stands for a user name. */
    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    /** The Kerberos name of the bytes: an exported name token, or a name of the type in UTF-8. */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }
}
