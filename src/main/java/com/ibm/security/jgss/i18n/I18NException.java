/*
 * Builds and throws the library's exceptions from a message; each variant that takes an argument
 * array first fills the message's {0}, {1} placeholders with MessageFormat, so all messages with
 * arguments share one formatting path.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the library's exceptions with a message formatted from its arguments ({0}, {1}, ...).
 */
public final class I18NException {
    private I18NException() {
    }

    private static String format(String message, Object[] arguments) {
        // A null array leaves the message as given, so its braces and apostrophes are not read as
        // a MessageFormat pattern; for example "bad {0}" with {"oid"} gives "bad oid".
        return arguments == null ? message : MessageFormat.format(message, arguments);
    }

    public static void throwIllegalArgumentException(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentException(String message, Object[] arguments) {
        throw new IllegalArgumentException(format(message, arguments));
    }

    public static void throwUnsupportedOperationException(String message) {
        throw new UnsupportedOperationException(message);
    }

    public static void throwGSSException(int major, int minor, String message) throws GSSException {
        throw new GSSException(major, minor, message);
    }

    public static void throwGSSException(int major, int minor, String message, Object[] arguments)
        throws GSSException {
        throw new GSSException(major, minor, format(message, arguments));
    }
}
