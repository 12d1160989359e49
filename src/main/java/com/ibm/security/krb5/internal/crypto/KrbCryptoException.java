package com.ibm.security.krb5.internal.crypto;

import java.text.MessageFormat;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     * @param literal true if the message is taken as it is, false if it is a pattern to format
     */
    public KrbCryptoException(String message, boolean literal) {
        super(literal ? message : MessageFormat.format(message, new Object[0]));
    }

    public KrbCryptoException(String message, Object[] arguments) {
        super(MessageFormat.format(message, arguments));
    }
}
