/*
 * Builds EC test certificates with Bouncy Castle. The constructor makes the key pair, and the
 * chained setters queue extensions, alternative names and a validity window. issue signs a
 * certificate from them into the cert field. To issue a child, the issuer must already have been
 * issued, because its name is read from its cert. issue can be called again to re-sign with the
 * current settings under a new serial.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes EC certificates for the tests: call the setters, then issue. */
final class TestCertificate {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86_400_000L;
    /**
     * Shared by all instances and incremented before each build, so the certificates of one run
     * get serials 1, 2, 3 and so on.
     */
    private static long serial;

    final KeyPair keys;
    X509Certificate cert;
    private final X500Name subject;
    /**
     * By default a certificate is valid from 30 days ago to a year ahead, so a fresh one is
     * current.
     */
    private Date notBefore = new Date(System.currentTimeMillis() - 30 * DAY);
    private Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
    /**
     * Each entry holds an OID and a value, plus a third element for a critical extension. issue
     * reads criticality from the array's length alone.
     */
    private final List<Object[]> extensions = new ArrayList<>();
    /**
     * Put into a single non-critical subjectAltName extension at issue time, in the order added.
     */
    private final List<GeneralName> altNames = new ArrayList<>();

    TestCertificate(String subject) {
        this(new X500Name(subject));
    }

    /**
     * Each instance gets its own 256-bit EC key pair. A failure to make it is rethrown as
     * IllegalStateException.
     */
    TestCertificate(X500Name subject) {
        this.subject = subject;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CA certificate with keyCertSign; pathLength below 0 means no limit. */
    static TestCertificate ca(String subject, int pathLength, TestCertificate issuer) {
        // The issuer must already be issued; passing null makes the CA self-signed.
        return new TestCertificate(subject).basicConstraints(pathLength).keyUsage(KeyUsage.keyCertSign).issue(issuer);
    }

    TestCertificate basicConstraints(int pathLength) {
        // A negative length gives BasicConstraints(true), a CA with no path limit. Any other value
        // is kept as the limit.
        return extension(Extension.basicConstraints, pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength));
    }

    TestCertificate keyUsage(int usage) {
        return extension(Extension.keyUsage, new KeyUsage(usage));
    }

    TestCertificate extendedKeyUsage(KeyPurposeId... usages) {
        return extension(Extension.extendedKeyUsage, new ExtendedKeyUsage(usages));
    }

    TestCertificate netscapeCertType(int types) {
        return extension(MiscObjectIdentifiers.netscapeCertType, new NetscapeCertType(types));
    }

    /** An extension that no validator knows, marked critical. */
    TestCertificate unknownCriticalExtension() {
        extensions.add(new Object[] {new ASN1ObjectIdentifier("1.2.3.4"), DERNull.INSTANCE, true});
        return this;
    }

    TestCertificate altName(int type, String name) {
        altNames.add(new GeneralName(type, name));
        return this;
    }

    TestCertificate validity(long fromDays, long toDays) {
        // The days are offsets from now, so validity(-10, -1) gives a certificate that expired
        // yesterday.
        notBefore = new Date(System.currentTimeMillis() + fromDays * DAY);
        notAfter = new Date(System.currentTimeMillis() + toDays * DAY);
        return this;
    }

    private TestCertificate extension(ASN1ObjectIdentifier oid, ASN1Encodable value) {
        // A two-element entry, so issue adds it as non-critical.
        extensions.add(new Object[] {oid, value});
        return this;
    }

    /** Signs with the issuer's key (self-signed if issuer is null). */
    TestCertificate issue(TestCertificate issuer) {
        return issue(issuer, issuer == null ? keys.getPrivate() : issuer.keys.getPrivate());
    }

    /** Names the issuer but signs with the given key. */
    TestCertificate issue(TestCertificate issuer, PrivateKey signer) {
        // With an issuer, its subject name is copied from its issued cert in DER form, so
        // issuer.cert must be set first.
        return issue(issuer == null ? subject : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()), signer);
    }

    TestCertificate issue(X500Name issuerName, PrivateKey signer) {
        try {
            // The serial is taken here, before any build step that could fail.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                    BigInteger.valueOf(++serial), notBefore, notAfter, subject, keys.getPublic());
            for (Object[] extension : extensions) {
                // The critical flag is whether the entry has a third element. Only
                // unknownCriticalExtension adds one.
                builder.addExtension((ASN1ObjectIdentifier) extension[0], extension.length > 2, (ASN1Encodable) extension[1]);
            }
            if (!altNames.isEmpty()) {
                // Alternative names go after the other extensions. No subjectAltName is added when
                // the list is empty.
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(altNames.toArray(new GeneralName[0])));
            }
            // The new certificate replaces cert from any earlier issue, and this is returned for
            // chains such as issue(null).cert.
            cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
