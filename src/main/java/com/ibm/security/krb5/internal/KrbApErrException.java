/*
 * Exception type for Kerberos protocol errors that carries a numeric code.
 */
package com.ibm.security.krb5.internal;

import java.text.MessageFormat;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos protocol error (KRB_AP_ERR_...), carrying its error code.
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }

    public KrbApErrException(int returnCode, String message, Object[] arguments) {
        // With null arguments the message is kept verbatim, so braces and apostrophes in it are
        // not taken as MessageFormat patterns.
        super(returnCode, arguments == null ? message : MessageFormat.format(message, arguments));
    }
}
