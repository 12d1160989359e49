package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that the local Kerberos configuration can't give.
 */
public class RealmException extends KrbException {
    private static final long serialVersionUID = 1L;

    public RealmException(String message) {
        super(message);
    }
}
