package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name (RFC 4120, 6.2) written as "component/component@REALM": its
 * components, its realm (the default realm of krb5.conf where the name has none) and its name type.
 */
public class PrincipalName {
    private final String[] nameStrings;
    private final int nameType;
    private final String realm;
    private String salt;

    public PrincipalName(String name) throws RealmException {
        this(name, 0);
    }

    public PrincipalName(String name, int nameType) throws RealmException {
        int i = name.indexOf('@');
        this.realm = i == -1 ? defaultRealm() : name.substring(i + 1);
        this.nameStrings = (i == -1 ? name : name.substring(0, i)).split("/", -1);
        this.nameType = nameType;
    }

    private static String defaultRealm() throws RealmException {
        try {
            return Config.getInstance().getDefault("default_realm", "libdefaults");
        } catch (KrbException e) {
            throw new RealmException(e.getMessage());
        }
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public int getNameType() {
        return nameType;
    }

    public Realm getRealm() {
        return realm == null ? null : new Realm(realm);
    }

    public String getRealmString() {
        return realm;
    }

    /** The salt for keys made from a password: by default the realm, then the components (RFC 4120, 4). */
    public String getSalt() {
        return salt != null ? salt : (realm == null ? "" : realm) + String.join("", nameStrings);
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public boolean equals(Object other) {
        return other instanceof PrincipalName
                && Arrays.equals(nameStrings, ((PrincipalName) other).nameStrings)
                && Objects.equals(realm, ((PrincipalName) other).realm);
    }

    /** The DER SEQUENCE of the name type and the components; the realm is encoded apart. */
    public byte[] asn1Encode() {
        DerOutputStream strings = new DerOutputStream();
        for (String component : nameStrings) {
            strings.putGeneralString(component);
        }
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, new DerOutputStream()
            .putField(0, new DerOutputStream().putInteger(nameType))
            .putField(1, new DerOutputStream().write(DerOutputStream.tag_Sequence, strings))).toByteArray();
    }

    public String toString() {
        return String.join("/", nameStrings) + (realm == null ? "" : "@" + realm);
    }
}
