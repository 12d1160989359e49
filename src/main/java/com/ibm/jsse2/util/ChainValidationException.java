package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException {

    private static final long serialVersionUID = -2752173582448460967L;
    public static final Object NO_TRUSTED_ROOT;
    public static final Object BAD_CERT;
    public static final Object CONSTRAINT_VIOLATION;
    public static final Object EXPIRED;
    public static final Object NOT_YET_VALID;
    public static final Object VERIFY_FAILED;
    public static final Object ISSUER_MISMATCH;
    private Object type;
    private X509Certificate cert;

    public ChainValidationException(String message) {
        super(message);
    }

    public ChainValidationException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }

    public ChainValidationException(Object type) {
        this(type, null);
    }

    public ChainValidationException(Object type, X509Certificate cert) {
        super((String) type);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(Object type, X509Certificate cert, Throwable cause) {
        this(type, cert);
        this.initCause(cause);
    }

    public ChainValidationException(String message, Object type, X509Certificate cert) {
        super(message);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(String message, Object type, X509Certificate cert, Throwable cause) {
        this(message, type, cert);
        this.initCause(cause);
    }

    public Object getType() {
        return this.type;
    }

    public X509Certificate getCert() {
        return this.cert;
    }

    // Decodes the obfuscated type constants.
    static {
        NO_TRUSTED_ROOT = new String(ChainValidationException.decode("yU.%\u001eBIz4\u0008\u0017Yk#\u0018^\\g2\rC_.7\u0003BTj".toCharArray())).intern();
        BAD_CERT = new String(ChainValidationException.decode("u[jq\u000fRHz8\n^Yo%\t".toCharArray())).intern();
        CONSTRAINT_VIOLATION = new String(ChainValidationException.decode("t_|%\u0005QSm0\u0018R\u001am>\u0002DN|0\u0005YN.'\u0005XVo%\u0005XT".toCharArray())).intern();
        EXPIRED = new String(ChainValidationException.decode("t_|%\u0005QSm0\u0018R\u001ak)\u001c^Hk5".toCharArray())).intern();
        NOT_YET_VALID = new String(ChainValidationException.decode("t_|%\u0005QSm0\u0018R\u001a`>\u0018\u0017Ck%LA[b8\u0008".toCharArray())).intern();
        VERIFY_FAILED = new String(ChainValidationException.decode("t_|%\u0005QSm0\u0018R\u001a}8\u000bY[z$\u001eR\u001ax4\u001e^\\g2\rCSa?LQ[g=\tS".toCharArray())).intern();
        ISSUER_MISMATCH = new String(ChainValidationException.decode("t_|%\u0005QSm0\u0018R\u001ag\"\u001fB_|q\u0008X_}q\u0002XN.<\rCYfq\u0018__.\"\u0019UPk2\u0018\u0017Uhq\u0018__.?\tON.2\tENg7\u0005T[z4".toCharArray())).intern();
    }

    // XORs every character with a five-value rolling key.
    private static char[] decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        boolean xorDone = length > 1;
        while (true) {
            if (xorDone) {
                if (length <= index) {
                    return chars;
                }
                xorDone = false;
                continue;
            }
            int key;
            switch (index % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
            xorDone = true;
        }
    }
}
