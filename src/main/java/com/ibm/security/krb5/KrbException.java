/*
 * Carries a Kerberos error code together with a message built from it. returnCode gives the code
 * back unchanged, while the message text comes from errorMessage's table, with any extra text
 * appended in parentheses.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure. It carries the protocol's error code (RFC 4120, 7.5.9), or one of this
 * library's own codes above 100, or 0 where there is none.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode) {
        super(errorMessage(returnCode));
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String message) {
        // For example, code 6 with "no such entry" gives "Client not found in Kerberos database
        // (no such entry)", while a null message gives the table text alone.
        super(message == null ? errorMessage(returnCode) : errorMessage(returnCode) + " (" + message + ")");
        this.returnCode = returnCode;
    }

    public KrbException(String message) {
        super(message);
        this.returnCode = 0;
    }

    public int returnCode() {
        return returnCode;
    }

    public static String errorMessage(int code) {
        switch (code) {
            case 6: return "Client not found in Kerberos database";
            case 7: return "Server not found in Kerberos database";
            case 14: return "KDC has no support for encryption type";
            case 24: return "Pre-authentication information was invalid";
            case 25: return "Additional pre-authentication required";
            case 31: return "Integrity check on decrypted field failed";
            case 60: return "Generic error";
            case 101: return "Invalid option setting in ticket request";
            // Codes outside the table still give a message, such as "Kerberos error 41".
            default: return "Kerberos error " + code;
        }
    }
}
