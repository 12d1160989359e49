package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

@SuppressWarnings("nls")
public final class CertChainValidator2 extends CertChainValidator {

    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String caUsageOid;
    static final ObjectIdentifier netscapeCertTypeId;
    private static final String serverAuthUsage;
    private static final String clientAuthUsage;
    private static final Debug debug;
    private Map certsBySubject;
    private Collection certs;

    CertChainValidator2(String identity, Collection certs) {
        super(strings[17], identity);
        this.certs = certs;
        certsBySubject = new HashMap();
        for (X509Certificate c : (Collection<X509Certificate>) certs) {
            X500Principal subject = c.getSubjectX500Principal();
            Collection col = (Collection) certsBySubject.get(subject);
            if (col == null) {
                col = new ArrayList(2);
                certsBySubject.put(subject, col);
            }
            col.add(c);
        }
    }

    @Override
    public Collection getTrustedCertificates() {
        return certs;
    }

    @Override
    X509Certificate[] doValidate(X509Certificate[] chain, Collection extraCerts, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[19]);
        }
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }
        X509Certificate[] newChain = buildCertPath(chain, validationDate);
        int n = newChain.length;
        int i = newChain.length - 2;
        while (i >= 0) {
            X509Certificate signingCert = newChain[i + 1];
            X509Certificate cert = newChain[i];
            try {
                cert.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }
            X500Principal certIssuer = cert.getIssuerX500Principal();
            X500Principal signingCertSubject = signingCert.getSubjectX500Principal();
            if (!certIssuer.equals(signingCertSubject)) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(signingCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.VERIFY_FAILED, cert, e);
            }
            if (i != 0) {
                checkExtensions(cert, i);
            }
            --i;
        }
        X509Certificate trustedCert = newChain[n - 1];
        try {
            trustedCert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, trustedCert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, trustedCert);
        }
        if (n - 1 != 0 && trustedCert.getVersion() == 3) {
            checkExtensions(trustedCert, newChain.length - 1);
        }
        return newChain;
    }

    private void checkExtensions(X509Certificate cert, int depth) throws CertificateException {
        Set extensions = cert.getCriticalExtensionOIDs();
        if (extensions == null) {
            extensions = Collections.EMPTY_SET;
        }
        this.checkBasicConstraints(cert, extensions, depth);
        this.checkKeyUsage(cert, extensions);
        this.checkNetscapeCertType(cert, extensions);
        if (!extensions.isEmpty()) {
            throw new ChainValidationException(ChainValidationException.BAD_CERT, cert);
        }
    }

    private void checkNetscapeCertType(X509Certificate cert, Set extensions) throws CertificateException {
        if (this.identity.equals(strings[7])) {
            return;
        }
        if (this.identity.equals(strings[6]) || this.identity.equals(strings[5])) {
            if (!CertChainValidator2.hasNetscapeCertFlag(cert, CertChainValidator2.serverAuthUsage)) {
                throw new ChainValidationException(strings[4], ChainValidationException.CONSTRAINT_VIOLATION, cert);
            }
            extensions.remove(netscapeCertTypeOid);
        } else {
            if (!this.identity.equals(strings[3]) && !this.identity.equals(strings[2])) {
                throw new CertificateException(strings[0] + this.identity);
            }
            if (!CertChainValidator2.hasNetscapeCertFlag(cert, CertChainValidator2.clientAuthUsage)) {
                throw new ChainValidationException(strings[1], ChainValidationException.CONSTRAINT_VIOLATION, cert);
            }
            extensions.remove(netscapeCertTypeOid);
        }
    }

    static boolean hasNetscapeCertFlag(X509Certificate cert, String usageOID) {
        try {
            NetscapeCertTypeExtension ncte;
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl)cert;
                ncte = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeId);
                if (ncte == null) {
                    return true;
                }
            } else {
                byte[] extension = cert.getExtensionValue(netscapeCertTypeOid);
                if (extension == null) {
                    return true;
                }
                DerInputStream in = new DerInputStream(extension);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
                ncte = new NetscapeCertTypeExtension(encoded);
            }
            return (Boolean)ncte.get(usageOID);
        } catch (IOException x) {
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate cert, Set extensions, int depth) throws CertificateException {
        extensions.remove(basicConstraintsOid);
        int constraints = cert.getBasicConstraints();
        if (constraints < 0) {
            throw new ChainValidationException(strings[8], ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
        if (depth - 1 > constraints) {
            throw new ChainValidationException(strings[9], ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set extensions) throws CertificateException {
        extensions.remove(keyUsageOid);
        extensions.remove(extendedKeyUsageOid);
        boolean[] ku = cert.getKeyUsage();
        if (ku != null && (ku.length < 6 || !ku[5])) {
            throw new ChainValidationException(strings[18], ChainValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    private X509Certificate[] buildCertPath(X509Certificate[] chain, Date validationDate) throws CertificateException {
        int i;
        List list = new ArrayList(chain.length);
        for (i = 0; i < chain.length; ++i) {
            X509Certificate root = findMatchingCert(chain[i]);
            if (root == null) continue;
            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[15]);
                System.out.println(root);
            }
            return Arrays.copyOf(chain, i + 1);
        }
        for (i = 0; i < chain.length; ++i) {
            list.add(chain[i]);
            if (debug == null || !Debug.isOn(strings[10])) continue;
            System.out.println(strings[13] + chain[i].toString());
        }
        X509Certificate root = chain[chain.length - 1];
        X500Principal subject = root.getSubjectX500Principal();
        X500Principal issuer = root.getIssuerX500Principal();
        if (!subject.equals(issuer)) {
            List certList = (List)this.certsBySubject.get(issuer);
            if (certList != null) {
                Iterator it = certList.iterator();
                while (it.hasNext()) {
                    X509Certificate cert = (X509Certificate)it.next();
                    try {
                        cert.checkValidity(validationDate);
                        root.verify(cert.getPublicKey());
                        list.add(cert);
                        if (debug != null && Debug.isOn(strings[10])) {
                            System.out.println(strings[15]);
                            System.out.println(cert);
                        }
                        return (X509Certificate[]) list.toArray(EMPTY_CHAIN);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(strings[10])) {
                            System.out.println(strings[12]);
                            System.out.println(cert);
                            continue;
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(strings[10])) {
                            System.out.println(strings[11]);
                            System.out.println(cert);
                            continue;
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug == null || !Debug.isOn(strings[10])) continue;
                        System.out.println(strings[16]);
                        System.out.println(cert);
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(strings[10])) {
            System.out.println(strings[14]);
        }
        throw new ChainValidationException(ChainValidationException.NO_TRUSTED_ROOT);
    }

    private X509Certificate findMatchingCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List list = (List)this.certsBySubject.get(subject);
        if (list == null) {
            return null;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            X509Certificate c = (X509Certificate)it.next();
            if (!c.equals(cert)) continue;
            return cert;
        }
        return null;
    }

    private static final String[] strings;

    // First decoding step: strings shorter than two characters get their first character XORed with 7.
    private static char[] xorChars(String string) {
        char[] stringChars = string.toCharArray();
        int length;
        do {
            length = stringChars.length;
            if (length >= 2) return stringChars;
        } while (length == 0);
        stringChars[0] = (char)(stringChars[0] ^ 7);
        return stringChars;
    }

    // Second decoding step: XORs every character with a five-value rolling key.
    private static String charsToString(char[] chars) {
        int length = chars.length;
        int index = 0;
        boolean xorDone = length > 1;
        while (true) {
            if (xorDone) {
                if (length <= index) return new String(chars).intern();
                xorDone = false;
                continue;
            }
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
            xorDone = true;
        }
    }

    // Decodes the obfuscated string constants.
    static {
        extendedKeyUsageOid = charsToString(xorChars(":zj{51zlb"));
        keyUsageOid = charsToString(xorChars(":zj{51zn`"));
        basicConstraintsOid = charsToString(xorChars(":zj{51znl"));
        clientAuthUsage = charsToString(xorChars("{'3\ndd=:;s"));
        netscapeCertTypeOid = charsToString(xorChars(":znc)0`o{6&enf0;dqd)9"));
        serverAuthUsage = charsToString(xorChars("{'3\ntm&)0u"));
        caUsageOid = charsToString(xorChars("{'3\ndi"));
        String[] decoded = new String[20];
        decoded[0] = charsToString(xorChars("]:4;h\u007f:\u007f<cm:+<sqn\u007f"));
        decoded[1] = charsToString(xorChars("F1+&di$:udm&+usq$:uhnt+=b(\u0017\u001eudm&+<aa7>!b(000t(:0!'x1-8n|t\u000c\u0006K(73<bf \u007f tm"));
        decoded[2] = charsToString(xorChars("b',0'k860i|"));
        decoded[3] = charsToString(xorChars("|8,udd=:;s"));
        decoded[4] = charsToString(xorChars("F1+&di$:udm&+usq$:uhnt+=b(\u0017\u001eudm&+<aa7>!b(000t(:0!'x1-8n|t\u000c\u0006K(':'qm&\u007f tm"));
        decoded[5] = charsToString(xorChars("b',0'{1-#bz"));
        decoded[6] = charsToString(xorChars("|8,utm&)0u"));
        decoded[7] = charsToString(xorChars("o110ua7"));
        decoded[8] = charsToString(xorChars("M:;xbf 6!~(7:'sa266f|1\u007f tm0\u007f4t(5\u007f\u0016F(7:'sa266f|1"));
        decoded[9] = charsToString(xorChars("X5+='d112s`t<:i{ -4nf \u007f:a( 70'K\u0015\u007f6bz 63nk5+0'm,<0bl1;"));
        decoded[10] = charsToString(xorChars("~1-7h{1"));
        decoded[11] = charsToString(xorChars("\\&*&sm0\u007f6bz 63nk5+0'f;+u~m \u007f#fd=;o"));
        decoded[12] = charsToString(xorChars("\\&*&sm0\u007f6bz 63nk5+0'm,/<um0e"));
        decoded[13] = charsToString(xorChars("K1-!nn=<4smt6;'|<:ud`56;=("));
        decoded[14] = charsToString(xorChars("F;\u007f!u}'+0c(7:'sa266f|1\u007f3h}:;"));
        decoded[15] = charsToString(xorChars("N;*;c( - t|1;udm&+<aa7>!b2"));
        decoded[16] = charsToString(xorChars("[=8;f|!-0'g2\u007f!omt+'r{ :1'k1-!nn=<4smt;:b{t1:s(\":'nn-e"));
        decoded[17] = charsToString(xorChars("K;39bk 6:i"));
        decoded[18] = charsToString(xorChars("C1&ur{580'g2\u007f!omt\u001c\u0014'k1-!nn=<4smt;:b{t1:s($:'ja \u007f6bz 63nk5+0'{=8;nf3"));
        decoded[19] = charsToString(xorChars("K1-!nn=<4smt<=fa:\u007f<t(12%sq"));
        strings = decoded;
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(charsToString(xorChars("k1-!wi 7")));
    }
}
