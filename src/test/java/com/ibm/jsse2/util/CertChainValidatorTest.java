/*
 * Exercises CertChainValidator of both types, collection and PKIX, on certificates made with
 * TestCertificate: a trusted root, an intermediate CA under it and a server leaf under that. An
 * accepted chain is expected back completed up to and including the trusted certificate, so a leaf
 * plus intermediate yields three certificates. On rejection, the collection validator is expected
 * to set the exception's type, while the PKIX validator carries the platform's path exception as
 * its cause. The identity string decides which certificate uses are checked.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.CertChainValidator.TYPE_COLLECTION;
import static com.ibm.jsse2.util.CertChainValidator.TYPE_PKIX;
import static com.ibm.jsse2.util.ChainValidationException.CONSTRAINT_VIOLATION;
import static com.ibm.jsse2.util.ChainValidationException.NO_TRUSTED_ROOT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.security.x509.X509CertImpl;

import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

public class CertChainValidatorTest {
    private static final String SERVER = "tls server";
    private static final String[] TYPES = {TYPE_COLLECTION, TYPE_PKIX};
    private static final TestCertificate root = TestCertificate.ca("CN=Root", -1, null);
    private static final TestCertificate intermediate = TestCertificate.ca("CN=Intermediate", 0, root);
    private static final TestCertificate server = new TestCertificate("CN=server").issue(intermediate);

    private static X509Certificate[] chain(TestCertificate... certs) {
        return Arrays.stream(certs).map(certificate -> certificate.cert).toArray(X509Certificate[]::new);
    }

    /**
     * Every validator built here trusts root alone.
     */
    private static CertChainValidator validator(String type, String identity) {
        return CertChainValidator.getInstance(type, identity, Collections.singleton(root.cert));
    }

    /**
     * Returns the exception of a rejected chain. Acceptance, or any other exception, fails the
     * test, so a case cannot pass by failing the wrong way.
     */
    private static ChainValidationException rejection(CertChainValidator validator, X509Certificate[] chain, Collection extra) {
        try {
            validator.validate(chain, extra);
        } catch (ChainValidationException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("chain accepted");
    }

    /** The collection validator must give the type, the PKIX validator fail for the reason. */
    private static void assertRejected(Object type, CertPathValidatorException.Reason reason, TestCertificate... certs) {
        assertEquals(type, rejection(validator(TYPE_COLLECTION, SERVER), chain(certs), null).getType());
        // PKIX rejections must carry a CertPathValidatorException cause; a cause of another class
        // makes the cast throw.
        Throwable cause = rejection(validator(TYPE_PKIX, SERVER), chain(certs), null).getCause();
        assertEquals(reason, ((CertPathValidatorException) cause).getReason());
    }

    @Test
    public void validatesUpToTrustedCertificateOfEachSource() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("root", root.cert);
        // A key entry with its chain sits beside the trusted entry, yet the check below expects
        // only root as trusted.
        keyStore.setKeyEntry("key", server.keys.getPrivate(), new char[1], chain(server, intermediate, root));
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(keyStore, null);
        parameters.setRevocationEnabled(false);
        CertChainValidator[] validators = {validator(TYPE_COLLECTION, SERVER), validator(TYPE_PKIX, SERVER),
            CertChainValidator.getInstance(TYPE_COLLECTION, SERVER, keyStore),
            CertChainValidator.getInstance(TYPE_PKIX, SERVER, keyStore),
            CertChainValidator.getInstance(TYPE_PKIX, SERVER, parameters)};
        for (CertChainValidator validator : validators) {
            assertEquals(List.of(root.cert), List.copyOf(validator.getTrustedCertificates()));
            // The chain sent without root comes back with root appended, for every source of
            // trust.
            assertArrayEquals(chain(server, intermediate, root), validator.validate(chain(server, intermediate)));
        }
        // A chain sent on past its trusted certificate is cut there
        X509Certificate[] sent = chain(server, intermediate, root, TestCertificate.ca("CN=Other Root", -1, null));
        assertArrayEquals(chain(server, intermediate, root), validator(TYPE_COLLECTION, SERVER).validate(sent));
    }

    @Test
    public void rejectsBadDatesIssuersAndSignatures() {
        // The expired certificate's period, -10 to -1, ends before now; the future one's, 1 to 10,
        // starts after it.
        assertRejected(ChainValidationException.EXPIRED, BasicReason.EXPIRED,
                new TestCertificate("CN=expired").validity(-10, -1).issue(intermediate), intermediate);
        assertRejected(ChainValidationException.NOT_YET_VALID, BasicReason.NOT_YET_VALID,
                new TestCertificate("CN=future").validity(1, 10).issue(intermediate), intermediate);
        // Signed with the intermediate's key but naming a different issuer, so only name chaining
        // fails.
        assertRejected(ChainValidationException.ISSUER_MISMATCH, PKIXReason.NAME_CHAINING,
                new TestCertificate("CN=stray").issue(new X500Name("CN=Other"), intermediate.keys.getPrivate()), intermediate);
        // Names chain correctly, but the root's key made the signature, so it does not verify
        // under the intermediate's key.
        assertRejected(ChainValidationException.VERIFY_FAILED, BasicReason.INVALID_SIGNATURE,
                new TestCertificate("CN=forged").issue(intermediate, root.keys.getPrivate()), intermediate);
    }

    @Test
    public void validationDateReplacesNow() throws Exception {
        TestCertificate expired = new TestCertificate("CN=expired").validity(-10, -1).issue(intermediate);
        for (String type : TYPES) {
            CertChainValidator validator = validator(type, SERVER);
            // Five days back falls inside the expired certificate's period of -10 to -1. Both
            // types therefore accept and return leaf, intermediate and root: three.
            validator.setValidationDate(new Date(System.currentTimeMillis() - 5 * TestCertificate.DAY));
            assertEquals(3, validator.validate(chain(expired, intermediate)).length);
        }
    }

    @Test
    public void rejectsCaCertificatesBreakingConstraints() {
        // Key usage allows signing certificates, but there are no CA basic constraints.
        TestCertificate notCa = new TestCertificate("CN=Not CA").keyUsage(KeyUsage.keyCertSign).issue(root);
        assertRejected(CONSTRAINT_VIOLATION, PKIXReason.NOT_CA_CERT,
                new TestCertificate("CN=leaf").issue(notCa), notCa);
        // A CA below the intermediate, whose 0 constraint admits no further CA, so the leaf's path
        // is too long.
        TestCertificate subCa = TestCertificate.ca("CN=Sub CA", -1, intermediate);
        assertRejected(CONSTRAINT_VIOLATION, PKIXReason.PATH_TOO_LONG,
                new TestCertificate("CN=leaf").issue(subCa), subCa, intermediate);
        // A CA by basic constraints whose key usage lacks keyCertSign.
        TestCertificate noCertSign = new TestCertificate("CN=No Sign").basicConstraints(-1).keyUsage(KeyUsage.digitalSignature).issue(root);
        assertRejected(CONSTRAINT_VIOLATION, PKIXReason.INVALID_KEY_USAGE,
                new TestCertificate("CN=leaf").issue(noCertSign), noCertSign);
        // Otherwise a valid CA, it carries a critical extension of unknown type, which both
        // validators must reject.
        TestCertificate unknownCritical = new TestCertificate("CN=Odd CA").basicConstraints(-1)
                .keyUsage(KeyUsage.keyCertSign).unknownCriticalExtension().issue(root);
        assertRejected(ChainValidationException.BAD_CERT, PKIXReason.UNRECOGNIZED_CRIT_EXT,
                new TestCertificate("CN=leaf").issue(unknownCritical), unknownCritical);
    }

    @Test
    public void rejectsChainWithoutTrustedCertificate() {
        // A complete chain ending in its own root, which the validators do not trust.
        TestCertificate otherRoot = TestCertificate.ca("CN=Other Root", -1, null);
        TestCertificate otherCa = TestCertificate.ca("CN=Other CA", 0, otherRoot);
        X509Certificate[] chain = chain(new TestCertificate("CN=leaf").issue(otherCa), otherCa, otherRoot);
        assertEquals(NO_TRUSTED_ROOT,
                rejection(validator(TYPE_COLLECTION, SERVER), chain, null).getType());
        // PKIX fails while building a path to a trusted anchor, so the cause is a builder
        // exception, not a validator one.
        assertTrue(rejection(validator(TYPE_PKIX, SERVER), chain, null).getCause() instanceof CertPathBuilderException);
    }

    @Test
    public void checksNetscapeCertTypeOfCaForIdentity() throws Exception {
        // A CA whose Netscape type admits only SSL clients.
        TestCertificate clientCa = new TestCertificate("CN=Client CA").basicConstraints(0)
                .netscapeCertType(NetscapeCertType.sslClient).issue(root);
        X509Certificate[] chain = chain(new TestCertificate("CN=client").issue(clientCa), clientCa);
        CertChainValidator validator = validator(TYPE_COLLECTION, SERVER);
        // For the server identity, the CA's Netscape type must be refused.
        assertEquals(CONSTRAINT_VIOLATION, rejection(validator, chain, null).getType());
        // The same CA, now as an X509CertImpl whose getExtension decodes the Netscape type; the
        // server check must still refuse it.
        chain[1] = new X509CertImpl(clientCa.cert.getEncoded());
        assertEquals(CONSTRAINT_VIOLATION, rejection(validator, chain, null).getType());
        // Client and generic identities accept the chain, and root is appended, giving three.
        assertEquals(3, validator(TYPE_COLLECTION, "tls client").validate(chain).length);
        assertEquals(3, validator(TYPE_COLLECTION, "generic").validate(chain).length);
    }

    @Test
    public void checksEndEntityUseForIdentity() throws Exception {
        // The same client purpose stated two ways: by extended key usage, then by Netscape type.
        X509Certificate[] byUsage = chain(new TestCertificate("CN=client").extendedKeyUsage(KeyPurposeId.id_kp_clientAuth)
                .issue(intermediate), intermediate);
        X509Certificate[] byType = chain(new TestCertificate("CN=client").netscapeCertType(NetscapeCertType.sslClient)
                .issue(intermediate), intermediate);
        for (String type : TYPES) {
            for (X509Certificate[] chain : List.of(byUsage, byType)) {
                assertEquals(CONSTRAINT_VIOLATION,
                        rejection(validator(type, "jsse server"), chain, null).getType());
                assertEquals(3, validator(type, "jsse client").validate(chain).length);
                assertEquals(3, validator(type, "generic").validate(chain).length);
            }
        }
    }

    @Test
    public void pkixBuildsPathThroughExtraCertificates() throws Exception {
        // Only the leaf is sent; PKIX is expected to find the intermediate among the extra
        // certificates and return the full chain.
        assertArrayEquals(chain(server, intermediate, root), validator(TYPE_PKIX, SERVER)
                .validate(chain(server), List.of(intermediate.cert)));
    }

    @Test
    public void pkixOwnIdentityChecksLastSignatureAndBuildsNoPath() throws Exception {
        CertChainValidator validator = validator(TYPE_PKIX, "jsse server");
        // For its own identity, PKIX accepts a chain sent complete but for the root, and returns
        // three.
        assertEquals(3, validator.validate(chain(server, intermediate)).length);
        // It builds no path, though: with the intermediate only among the extras, no trusted root
        // is reached.
        assertEquals(NO_TRUSTED_ROOT,
                rejection(validator, chain(server), List.of(intermediate.cert)).getType());
        // Same name as root but other keys. Trusted alone, it must not anchor the chain, because
        // the intermediate's signature does not verify under its key.
        TestCertificate impostor = TestCertificate.ca("CN=Root", -1, null);
        assertEquals(NO_TRUSTED_ROOT, rejection(CertChainValidator.getInstance(TYPE_PKIX,
                "jsse server", Collections.singleton(impostor.cert)), chain(server, intermediate), null).getType());
    }
}
