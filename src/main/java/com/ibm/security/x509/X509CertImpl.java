/*
 * Parses a DER certificate with the platform's X.509 CertificateFactory and wraps the result,
 * forwarding nearly every X509Certificate method to it. It adds two things. The subject name is
 * also parsed once, at construction, into an X500Name, which getSubjectDN returns. getExtension
 * returns an extension's content decoded rather than as the raw octet string. Construction throws
 * a CertificateException if either the certificate or its subject name cannot be parsed, so a
 * built instance always has both.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate decoded from its DER encoding, whose extensions can be read decoded.
 */
public class X509CertImpl extends X509Certificate {
    private static final long serialVersionUID = 1L;
    /**
     * The platform-parsed certificate; every override below except getSubjectDN reads from it.
     */
    private final X509Certificate cert;
    private final X500Name subjectName;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        // generateCertificate returns a Certificate, which for the X.509 type is an
        // X509Certificate, hence the cast; malformed input throws CertificateException here.
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        try {
            // Parsing the subject now makes a bad name fail the constructor rather than a later
            // getSubjectDN. The IOException is kept as the cause, and the cast is needed because
            // initCause returns Throwable.
            subjectName = new X500Name(cert.getSubjectX500Principal().getEncoded());
        } catch (IOException e) {
            throw (CertificateParsingException) new CertificateParsingException().initCause(e);
        }
    }

    /**
     * Returns the decoded extension with the given identifier, or null if the certificate has none:
     * a NetscapeCertTypeExtension for its identifier, else the extension's DER value.
     */
    public Object getExtension(ObjectIdentifier id) throws IOException {
        // getExtensionValue gives the DER encoding of an OCTET STRING that wraps the extension's
        // value, or null when the certificate lacks that extension.
        byte[] value = cert.getExtensionValue(id.toString());
        if (value == null) {
            return null;
        }
        // Strips that OCTET STRING and parses its contents as one DER value.
        DerValue extension = new DerValue(new DerInputStream(value).getOctetString());
        if (id.equals(NetscapeCertTypeExtension.NetscapeCertType_Id)) {
            // The Netscape type is a BIT STRING. Its bytes go to NetscapeCertTypeExtension, whose
            // get tests flag i with mask 0x80 >>> (i % 8) in byte i / 8, so ssl_server, index 1,
            // is 0x40 of the first byte.
            return new NetscapeCertTypeExtension(extension.getUnalignedBitString().toByteArray());
        }
        return extension;
    }

    @Override
    public Principal getSubjectDN() {
        // Returns the X500Name parsed at construction, so callers can cast to it and use
        // findMostSpecificAttribute; getIssuerDN instead returns whatever the wrapped certificate
        // returns.
        return subjectName;
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // Checks against the given date instead of now, which lets a caller validate as of another
        // time.
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // The signature is checked by the wrapped certificate, with the provider it selects for
        // the algorithm.
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        // The raw, still-wrapped OCTET STRING encoding; getExtension is the decoded form.
        return cert.getExtensionValue(oid);
    }
}
