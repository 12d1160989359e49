package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks the end-entity certificate of a validated chain for the use the validator's identity
 * stands for: a TLS server or a TLS client.
 */
final class ValidationContext {
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    // The extended key usage and Netscape cert type flag required, or null for no check
    private final String extendedKeyUsage;
    private final String netscapeFlag;

    private ValidationContext(String extendedKeyUsage, String netscapeFlag) {
        this.extendedKeyUsage = extendedKeyUsage;
        this.netscapeFlag = netscapeFlag;
    }

    static ValidationContext getInstance(String type, String identity) {
        if (identity.equals("tls server") || identity.equals("jsse server")) {
            return new ValidationContext(SERVER_AUTH, "ssl_server");
        }
        if (identity.equals("tls client") || identity.equals("jsse client")) {
            return new ValidationContext(CLIENT_AUTH, "ssl_client");
        }
        return new ValidationContext(null, null);
    }

    void check(X509Certificate cert, Object parameter) throws CertificateException {
        if (extendedKeyUsage == null) {
            return;
        }
        List<String> usages = cert.getExtendedKeyUsage();
        if (usages != null && !usages.contains(extendedKeyUsage)) {
            throw new ChainValidationException("Extended key usage does not permit use for " + netscapeFlag,
                    ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
        if (!CertChainValidator2.hasNetscapeCertFlag(cert, netscapeFlag)) {
            throw new ChainValidationException("Netscape cert type does not permit use for " + netscapeFlag,
                    ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }
}
