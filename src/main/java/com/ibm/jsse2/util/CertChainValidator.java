package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract class CertChainValidator {
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];
    public static final String TYPE_COLLECTION;
    public static final String TYPE_PKIX;
    public static final String TYPE_BASIC;
    public static final String TYPE_ANCHOR;
    public static final String TYPE_ALL;
    public static final String TYPE_NONE;
    public static final String TYPE_TRUSTED;
    public static final String TYPE_STORE;
    public static final String TYPE_CHAIN;
    final ValidationContext context;
    final String identity;
    @Deprecated
    volatile Date validationDate;
    private static final String[] messages;

    CertChainValidator(String type, String identity) {
        this.identity = identity;
        this.context = ValidationContext.getInstance(type, identity);
    }

    public static CertChainValidator getInstance(String type, String identity, KeyStore ks) {
        return getInstance(type, identity, KeyStoreCertificates.getCertificates(ks));
    }

    public static CertChainValidator getInstance(String type, String identity, Collection certs) {
        if (type.equals(TYPE_COLLECTION)) {
            return new CertChainValidator2(identity, certs);
        }
        if (type.equals(TYPE_PKIX)) {
            return new PKIXTrustAnchorValidator(identity, certs);
        }
        throw new IllegalArgumentException(messages[0] + type);
    }

    public static CertChainValidator getInstance(String type, String identity, PKIXBuilderParameters parameters) {
        if (!type.equals(TYPE_PKIX)) {
            throw new IllegalArgumentException(messages[1]);
        }
        return new PKIXTrustAnchorValidator(identity, parameters);
    }

    public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, null, null);
    }

    public final X509Certificate[] validate(X509Certificate[] chain, Collection extraCerts) throws CertificateException {
        return validate(chain, extraCerts, null);
    }

    public final X509Certificate[] validate(X509Certificate[] chain, Collection extraCerts, Object parameter) throws CertificateException {
        X509Certificate[] validatedChain = doValidate(chain, extraCerts, parameter);
        if (validatedChain.length > 1) {
            this.context.check(validatedChain[0], parameter);
        }
        return validatedChain;
    }

    abstract X509Certificate[] doValidate(X509Certificate[] chain, Collection extraCerts, Object parameter) throws CertificateException;

    public abstract Collection getTrustedCertificates();

    @Deprecated
    public void setValidationDate(Date date) {
        this.validationDate = date;
    }

    // Strings are stored XOR-obfuscated with a cycling five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        TYPE_PKIX = decode("vvWn");
        TYPE_COLLECTION = decode("eRrZtEIwY\u007f");
        TYPE_CHAIN = decode("eU\u007f_\u007f");
        TYPE_STORE = decode("uIqDt");
        TYPE_TRUSTED = decode("rOkEeCY");
        TYPE_NONE = decode("hRpS");
        TYPE_ALL = decode("gQr");
        TYPE_ANCHOR = decode("gS}^~T");
        TYPE_BASIC = decode("d\\m_r");
        String[] strings = new String[2];
        strings[0] = decode("sSuX~QS>@pJTzWeIO>BhVX$\u0016");
        strings[1] = decode("vvWnSSTrRtTm\u007fDpKXjScU\u001dpStB\u001dj^t\u0006mU\u007fI\u0006K\u007fZxB\\jYc\u0006IgFt");
        messages = strings;
    }
}
