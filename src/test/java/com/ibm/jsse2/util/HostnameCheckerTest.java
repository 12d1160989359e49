/*
 * Tests the hostname rules of the TLS and LDAP checkers on self-signed certificates from
 * TestCertificate. The cases cover DNS alternative names, wildcards, the common-name fallback, IP
 * address names and Kerberos principals. Each test issues a certificate, then asserts through
 * accepts whether verify takes the host.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.x509.X509CertImpl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.Test;

public class HostnameCheckerTest {
    private static final HostnameChecker TLS = HostnameChecker.forType(HostnameChecker.TYPE_TLS);
    private static final HostnameChecker LDAP = HostnameChecker.forType(HostnameChecker.TYPE_LDAP);

    /**
     * Self-signed, with the given DNS alternative names. The common name is a different host, to
     * show it is ignored once DNS names exist.
     */
    private static X509Certificate dnsNames(String... names) {
        TestCertificate cert = new TestCertificate("CN=ignored.example.com");
        for (String name : names) {
            cert.altName(GeneralName.dNSName, name);
        }
        return cert.issue(null).cert;
    }

    /**
     * Only a CertificateException counts as a refusal; any other exception still fails the test.
     */
    private static boolean accepts(HostnameChecker checker, String host, X509Certificate cert) {
        try {
            checker.verify(host, cert);
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Test
    public void matchesDnsNames() {
        X509Certificate cert = dnsNames("www.example.com", "Mail.Example.com");
        for (HostnameChecker checker : new HostnameChecker[] {TLS, LDAP}) {
            assertTrue(accepts(checker, "WWW.example.com", cert));
            assertTrue(accepts(checker, "mail.example.com", cert));
            assertFalse(accepts(checker, "example.com", cert));
            assertFalse(accepts(checker, "ignored.example.com", cert));
        }
    }

    @Test
    public void wildcardsInEveryLabelByTlsRuleInFirstByLdapRule() {
        // *.example.com covers exactly one label. In w*.*.org the first label has a partial
        // wildcard and the second a full one. TLS takes web.example.org, but mail.example.org
        // fails the w* prefix. LDAP allows a wildcard only in the first label, so it refuses
        // web.example.org.
        X509Certificate cert = dnsNames("*.example.com", "w*.*.org");
        assertTrue(accepts(TLS, "www.example.com", cert));
        assertFalse(accepts(TLS, "a.b.example.com", cert));
        assertFalse(accepts(TLS, "example.com", cert));
        assertTrue(accepts(TLS, "web.example.org", cert));
        assertFalse(accepts(TLS, "mail.example.org", cert));
        assertTrue(accepts(LDAP, "www.example.com", cert));
        assertFalse(accepts(LDAP, "a.b.example.com", cert));
        assertFalse(accepts(LDAP, "web.example.org", cert));
    }

    @Test
    public void fallsBackToMostSpecificCommonName() throws Exception {
        // Two CNs with an O between them; only the later, BMPString-encoded CN counts.
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "outer.example.com")
                .addRDN(BCStyle.O, "Example").addRDN(BCStyle.CN, new DERBMPString("inner.example.com"));
        X509Certificate cert = new TestCertificate(name.build()).issue(null).cert;
        // The same certificate is checked twice: as built, and as re-parsed by X509CertImpl from
        // its encoded bytes.
        for (X509Certificate each : new X509Certificate[] {cert, new X509CertImpl(cert.getEncoded())}) {
            assertTrue(accepts(TLS, "inner.example.com", each));
            assertFalse(accepts(TLS, "outer.example.com", each));
        }
        // The certificate has an IP alternative name but no DNS one, so LDAP falls back to the
        // wildcard CN.
        X509Certificate wildcard = new TestCertificate("CN=*.example.com").altName(GeneralName.iPAddress, "10.0.0.1").issue(null).cert;
        assertTrue(accepts(LDAP, "www.example.com", wildcard));
    }

    @Test
    public void matchesIpAddressesAgainstIpAddressNamesOnly() {
        X509Certificate cert = new TestCertificate("CN=10.0.0.2").altName(GeneralName.iPAddress, "10.0.0.1")
                .altName(GeneralName.iPAddress, "2001:db8::1").altName(GeneralName.dNSName, "10.0.0.3").issue(null).cert;
        assertTrue(accepts(TLS, "10.0.0.1", cert));
        assertTrue(accepts(TLS, "2001:db8:0:0:0:0:0:1", cert));
        assertFalse(accepts(TLS, "10.0.0.2", cert));
        assertFalse(accepts(TLS, "10.0.0.3", cert));
        // Even with no alternative names at all, an IP address in the CN is refused.
        assertFalse(accepts(TLS, "10.0.0.2", new TestCertificate("CN=10.0.0.2").issue(null).cert));
    }

    @Test
    public void readsKerberosHost() {
        KerberosPrincipal principal = new KerberosPrincipal("host/server.example.com@EXAMPLE.COM");
        // The host is the second name component, without the realm. Matching ignores case, and a
        // one-component principal matches nothing.
        assertEquals("server.example.com", HostnameChecker.getKerberosHost(principal));
        assertTrue(HostnameChecker.matchesKerberos("Server.Example.com", principal));
        assertFalse(HostnameChecker.matchesKerberos("server.example.com", new KerberosPrincipal("user@EXAMPLE.COM")));
    }
}
