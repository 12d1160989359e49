package com.ibm.jsse2.util;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class HostnameChecker {
    public static final byte TYPE_TLS = 1;
    private static final HostnameChecker TLS = new HostnameChecker(TYPE_TLS);
    public static final byte TYPE_LDAP = 2;
    private static final HostnameChecker LDAP = new HostnameChecker(TYPE_LDAP);
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;
    private final byte type;
    private static final String[] messages;

    private HostnameChecker(byte type) {
        this.type = type;
    }

    public static HostnameChecker forType(byte type) {
        if (type == TYPE_TLS) {
            return TLS;
        }
        if (type == TYPE_LDAP) {
            return LDAP;
        }
        throw new IllegalArgumentException(messages[3] + type);
    }

    public void verify(String host, X509Certificate cert) throws CertificateException {
        if (isIpAddress(host)) {
            verifyIpAddress(host, cert);
        } else {
            verifyDnsName(host, cert);
        }
    }

    public static boolean matchesKerberos(String hostname, KerberosPrincipal princ) {
        return hostname.equalsIgnoreCase(getKerberosHost(princ));
    }

    public static String getKerberosHost(KerberosPrincipal krbPrinc) {
        if (krbPrinc == null) {
            return null;
        }
        String host = null;
        try {
            PrincipalName pn = new PrincipalName(krbPrinc.getName(), 3);
            String[] components = pn.getNameStrings();
            if (components.length >= 2) {
                host = components[1];
            }
        } catch (Exception e) {
        }
        return host;
    }

    private static boolean isIpAddress(String name) {
        return IPAddressUtil.isIPv4LiteralAddress(name) || IPAddressUtil.isIPv6LiteralAddress(name);
    }

    private static void verifyIpAddress(String host, X509Certificate cert) throws CertificateException {
        Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames == null) {
            throw new CertificateException(messages[0]);
        }
        for (List<?> next : subjectAltNames) {
            int type = ((Integer) next.get(0)).intValue();
            if (type == IP_ADDRESS_TYPE && host.equalsIgnoreCase((String) next.get(1))) {
                return;
            }
        }
        throw new CertificateException(messages[2] + host + messages[1]);
    }

    private void verifyDnsName(String host, X509Certificate cert) throws CertificateException {
        boolean hasDnsName = false;
        Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames != null) {
            Iterator<List<?>> it = subjectAltNames.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                List<?> next = it.next();
                int type = ((Integer) next.get(0)).intValue();
                if (type == DNS_NAME_TYPE) {
                    hasDnsName = true;
                    if (matches(host, (String) next.get(1))) {
                        return;
                    }
                }
            }
            if (hasDnsName) {
                throw new CertificateException(messages[5] + host + messages[4]);
            }
        }
        X500Name x500Name = getSubjectX500Name(cert);
        DerValue derValue = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);
        if (derValue != null) {
            try {
                String cname = derValue.getAsString();
                if (matches(host, cname)) {
                    return;
                }
            } catch (IOException e) {
            }
        }
        throw new CertificateException(messages[6] + host + messages[1]);
    }

    public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateParsingException {
        X500Principal subjectPrincipal;
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name) {
                return (X500Name) subjectDN;
            }
            subjectPrincipal = cert.getSubjectX500Principal();
            return new X500Name(subjectPrincipal.getEncoded());
        } catch (IOException e) {
            throw ((CertificateParsingException) new CertificateParsingException().initCause(e));
        }
    }

    private boolean matches(String reference, String cert) {
        if (this.type == TYPE_TLS) {
            return matchTokens(reference, cert);
        }
        if (this.type == TYPE_LDAP) {
            return matchWildcard(reference, cert);
        }
        return false;
    }

    private static boolean matchTokens(String host, String cert) {
        String hostName = host.toLowerCase();
        String certName = cert.toLowerCase();
        StringTokenizer hostST = new StringTokenizer(hostName, ".");
        StringTokenizer certST = new StringTokenizer(certName, ".");
        if (hostST.countTokens() != certST.countTokens()) {
            return false;
        }
        while (hostST.hasMoreTokens()) {
            String hostToken = hostST.nextToken();
            String certToken = certST.nextToken();
            if (!matchSegments(hostToken, certToken)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchWildcard(String host, String cert) {
        String hostName = host.toLowerCase();
        String certName = cert.toLowerCase();
        int cmarker = certName.indexOf(".");
        int hmarker = hostName.indexOf(".");
        if (cmarker == -1) {
            cmarker = certName.length();
        }
        if (hmarker == -1) {
            hmarker = hostName.length();
        }
        String cPrefix = certName.substring(0, cmarker);
        String cSuffix = certName.substring(cmarker);
        String hPrefix = hostName.substring(0, hmarker);
        String hSuffix = hostName.substring(hmarker);
        return matchSegments(hPrefix, cPrefix) && cSuffix.equals(hSuffix);
    }

    private static boolean matchSegments(String host, String cert) {
        int cmarker = cert.indexOf("*");
        if (cmarker == -1) {
            return host.equals(cert);
        }
        boolean first = true;
        String remains = cert;
        while (cmarker != -1) {
            String certSegment = remains.substring(0, cmarker);
            remains = remains.substring(cmarker + 1);
            int hmarker = host.indexOf(certSegment);
            if (hmarker == -1 || (first && hmarker != 0)) {
                return false;
            }
            int hlen = certSegment.length();
            host = host.substring(hmarker + hlen);
            first = false;
            cmarker = remains.indexOf("*");
        }
        return host.endsWith(remains);
    }

    // Strings are stored XOR-obfuscated with a cycling five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] strings = new String[7];
        strings[0] = decode("\u0014\u0004\u000ff[8\u0001JvZz\nCaK(\u0005NaG,\u000e\u000f{O7\u000e\\5^(\u000e\\p@.");
        strings[1] = decode("z\r@`@>");
        strings[2] = decode("\u0014\u0004\u000ff[8\u0001JvZz\nCaK(\u0005NaG,\u000e\u000f{O7\u000e\u000fxO.\u0008G|@=KfE\u000e;\u000fKgK)\u0018\u000f");
        strings[3] = decode("\u000f\u0005D{A-\u0005\u000f}A)\u001fAtC?KL}K9\u0000Jg\u000e.\u0012_p\u0014z");
        strings[4] = decode("z\r@`@>");
        strings[5] = decode("\u0014\u0004\u000ff[8\u0001JvZz\nCaK(\u0005NaG,\u000e\u000fQ`\tKAtC?KBtZ9\u0003F{Iz");
        strings[6] = decode("\u0014\u0004\u000f{O7\u000e\u000fxO.\u0008G|@=K");
        messages = strings;
    }
}
