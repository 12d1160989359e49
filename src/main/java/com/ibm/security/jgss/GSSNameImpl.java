package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * GSS-API name types beyond those of org.ietf.jgss.GSSName.
 */
public final class GSSNameImpl {
    /**
     * The host-based service name type under its other OID, 1.3.6.1.5.6.2, that RFC 2743 (4.1)
     * keeps for compatibility; GSSName.NT_HOSTBASED_SERVICE holds the recommended one.
     */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

    static {
        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GSSNameImpl() {
    }
}
