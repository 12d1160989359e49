package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A CertChainValidator implementation that validates chains against a set of
 * trusted certificates and uses path building if required.
 */
public final class PKIXTrustAnchorValidator extends CertChainValidator {
    private static final boolean enabled = true;
    // Trusted root certificates
    private final Set trustAnchors;
    // Holds PKIX builder parameters
    private final PKIXBuilderParameters builderParams;
    // Holds number of certs in the chain, discovered during validation
    private int chainLength = -1;
    // Trusted certificates keyed by subject
    private Map issuerCertMap;
    // Certificatefactory used to convert raw certificates to X509Certificate
    private CertificateFactory certFactory;
    // Enables signature checks on the last certificate and disables path building
    private boolean jsseMode = false;

    /**
     * Instantiate a new PKIXTrustAnchorValidator
     * @param identity name of implementation.  Used to allow implementations different "access" behaviour.
     *
     * @param trustAnchors - trusted root certificates
     */
    PKIXTrustAnchorValidator(String identity, Collection trustAnchors) {
        super(strings[2], identity);
        if (trustAnchors instanceof Set)
            this.trustAnchors = (Set)trustAnchors;
        else
            this.trustAnchors = new HashSet(trustAnchors);

        // Wrap all the trusted roots in TrustAnchors
        Set t = new HashSet();
        Iterator i = trustAnchors.iterator();
        while (i.hasNext()) {
            t.add(new TrustAnchor((X509Certificate)i.next(), null));
        }

        // Create PKIX parameters
        try {
            builderParams = new PKIXBuilderParameters(t, null);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[1] + e.toString(), e);
        }

        // Disable revocation checking
        disableRevocation(identity);
        initialize();
    }

    /**
     * Instantiate a new PKIXTrustAnchorValidator
     * @param identity name of implementation.  Used to allow implementations different "access" behaviour.
     *
     * @param builderParams - PKIX parameters
     */
    PKIXTrustAnchorValidator(String identity, PKIXBuilderParameters builderParams) {
        super(strings[2], identity);
        Set trustAnchors = new HashSet();
        Iterator i = builderParams.getTrustAnchors().iterator();
        while (i.hasNext()) {
            X509Certificate cert = ((TrustAnchor)i.next()).getTrustedCert();
            if (cert != null)
                trustAnchors.add(cert);
        }
        this.trustAnchors = trustAnchors;
        this.builderParams = builderParams;
        initialize();
    }

    /**
     * Initialize common variables
     */
    private void initialize() {
        // Populate the issuerCertMap
        issuerCertMap = new HashMap();
        Iterator i = trustAnchors.iterator();
        while (i.hasNext()) {
            X509Certificate cert = (X509Certificate)i.next();
            issuerCertMap.put(cert.getSubjectX500Principal(), cert);
        }

        // Create certificate factory for converting X509 certificates
        try {
            certFactory = CertificateFactory.getInstance(strings[4], strings[3]);
        }
        catch (CertificateException e) {
            throw new RuntimeException(strings[7], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e);
        }
        jsseMode = identity.equals(strings[5]);
    }

    /**
     * @see com.ibm.jsse2.util.CertChainValidator#getTrustedCertificates()
     */
    @Override
    public Collection getTrustedCertificates() {
        return trustAnchors;
    }

    /**
     * Returns the number of certificates in the last validated chain.
     */
    public int getChainLength() {
        return chainLength;
    }

    /**
     * Disable revocation checking.
     *
     * @param identity identity of implementation that is calling this.
     */
    private void disableRevocation(String identity) {
        // Disable revocation checking
        builderParams.setRevocationEnabled(false);
    }

	/**
	 * Get the current parameters for the CertPathValidator algorithm.
	 */
	public PKIXBuilderParameters getBuilderParams() {
		return builderParams;
	}

    /**
     * Implementation of doValidate(). See the superclass for complete javadoc.
     */
    @Override
    X509Certificate[] doValidate(X509Certificate[] chain, Collection extraCerts, Object parameter) throws CertificateException {
        // No null or empty chains allowed
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[0]);
        }

        // If a certificate in the chain is trusted, only the certificates
        // before it need to be validated.
        for (int i = 0; i < chain.length; i++) {
            if (trustAnchors.contains(chain[i])) {
                if (i == 0)
                    return new X509Certificate[] { chain[0] };
                else {
                    X509Certificate[] s = new X509Certificate[i];
                    System.arraycopy(chain, 0, s, 0, i);
                    return validateChain(s);
                }
            }
        }

        // Check the last certificate in the chain. If it is not issued by a
        // trusted certificate then try to build up from the chain to find a
        // trusted root certificate.
        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal lastCertIssuer = lastCert.getIssuerX500Principal();
        X500Principal lastCertSubject = lastCert.getSubjectX500Principal();
        if (!issuerCertMap.containsKey(lastCertIssuer) ||
            lastCertIssuer.equals(lastCertSubject) ||
            !isSignedBy((X509Certificate)issuerCertMap.get(lastCertIssuer), lastCert)) {
            if (jsseMode) {
                PKIXBuilderParameters b;
                if (chain.length > 1) {
                    // Strip the last cert off for validation
                    X509Certificate[] s = new X509Certificate[chain.length - 1];
                    System.arraycopy(chain, 0, s, 0, s.length);

                    // Clone the builder parameters and change T.A. certificates
                    b = (PKIXBuilderParameters) builderParams.clone();
                    // Use the last certificate of the chain as the only trust anchor
                    try {
                        b.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                    } catch (InvalidAlgorithmParameterException ex) {
                        throw new CertificateException(ex);
                    }
                    validatePath(s, b);
                }
                throw new ChainValidationException(ChainValidationException.NO_TRUSTED_ROOT);
            }
            return buildPath(chain, extraCerts);
        }

        // Try to validate the entire chain
        return validateChain(chain);
    }

    /**
     * Helper method to check if a certificate is signed by another certificate.
     *
     * @param signer Certificate that signed the cert
     * @param cert Signed certificate
     * @return true if not in jsseMode, otherwise true if the signature verifies
     */
    private boolean isSignedBy(X509Certificate signer, X509Certificate cert) {
        if (jsseMode) {
            try {
                cert.verify(signer.getPublicKey());
                return true;
            }
            catch (Exception e) {}
            return false;
        }
        return true;
    }

    /**
     * Convert a PKIX CertPath and the trust anchor to an X509Certificate[] chain.
     *
     * @param p CertPath to be converted
     * @param anchor Trust anchor to be added at the end of the chain
     * @return X509Certificate chain, leading with the target.  The trust anchor is the last cert in the chain.
     * @throws CertificateException
     */
     private static X509Certificate[] toCertificateChain(CertPath p, TrustAnchor anchor) throws CertificateException {
        // Convert the certpath into an X509Certificate[]
        List certs = p.getCertificates();
        X509Certificate[] ret = new X509Certificate[certs.size()+1];
        certs.toArray(ret);

        // Add the trust anchor cert
        X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert == null) {
            // Public keys as trust anchors are not supported
            throw new ChainValidationException(strings[11]);
        }
        ret[ret.length-1] = trustedCert;
        return ret;
    }


    /**
     * Helper method for applying the date.
     *
     * @param builder Builder parameters to be adjusted
     */
    private void applyDate(PKIXBuilderParameters builder) {
        if (validationDate != null)
            builder.setDate(validationDate);
    }

    /**
     * Validate a full chain using a copy of the builder parameters.
     *
     * @param s Certificate chain to perform the validation
     * @return replacement chain
     * @throws CertificateException Validation error
     */
    private X509Certificate[] validateChain(X509Certificate[] s) throws CertificateException {
        PKIXBuilderParameters b = (PKIXBuilderParameters)builderParams.clone();
        return validatePath(s, b);
    }

    /**
     * Implementation of the CertPathValidator algorithm.
     *
     * @param s Certificate chain to validate
     * @param b Builder parameters used for the PKIX validator
     * @return validated chain, ending with the trust anchor certificate
     * @throws CertificateException Validation error
     */
    private X509Certificate[] validatePath(X509Certificate[] s, PKIXBuilderParameters b) throws CertificateException {
        try {
            applyDate(b);

            CertPathValidator v = CertPathValidator.getInstance(strings[2], strings[10]);
            CertPath p = certFactory.generateCertPath(Arrays.asList(s));
            chainLength = s.length;
            PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult)v.validate(p, b);
            return toCertificateChain(p, r.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new ChainValidationException(strings[12] + e.toString(), e);
        }
    }

    /**
     * Implementation of the CertPathBuilder algorithm.
     *
     * @param s Certificate chain to build the path on
     * @param extraCerts Extra certificates that could be used for building the path
     * @return built chain, ending with the trust anchor certificate
     * @throws CertificateException Validation error
     */
    private X509Certificate[] buildPath(X509Certificate[] s, Collection extraCerts) throws CertificateException {
        try {
            PKIXBuilderParameters b = (PKIXBuilderParameters)builderParams.clone();
            applyDate(b);

            // Target certificate
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(s[0]);
            b.setTargetCertConstraints(selector);

            // Add the chain and the extra certificates to the cert store
            Collection certs = new ArrayList();
            certs.addAll(Arrays.asList(s));
            if (extraCerts != null)
                certs.addAll(extraCerts);
            CertStore cs = CertStore.getInstance(strings[9],
                new CollectionCertStoreParameters(certs), strings[10]);
            b.addCertStore(cs);

            // Execute the CertPathBuilder algorithm
            CertPathBuilder builder = CertPathBuilder.getInstance(strings[2], strings[10]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(b);
            return toCertificateChain(result.getCertPath(), result.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new ChainValidationException(strings[8] + e.toString(), e);
        }
    }

    // String constants, decoded at class initialization
	private static final String[] strings = new String[] {
			decode("_\u0016Jd\u0000z\u001a[q\u001dyS[x\u0008u\u001d\u0018y\u001a<\u0016U`\u001de"),
			decode("I\u001dYr\u0005ySL\u007fI\u007f\u0001]q\u001dySLx\u000c<#sY1<\u0003Yb\u0008q\u0016Lu\u001boI\u0018"),
			decode("L8qH"),
			decode("O&v"),
			decode("D]\r P"),
			decode("v\u0000KuIo\u0016Jf\u000cn"),
			decode("L\u0001Wf\u0000x\u0016J0\u0006zSLx\u000c<\u0010]b\u001du\u0015Qs\u0008h\u0016\u0018v\u0008\u007f\u0007Wb\u0010<\u001dWdIz\u001cM~\r"),
			decode("_\u0016Jd\u0000z\u001a[q\u001dyS^q\nh\u001cJiIr\u001cL0\u0008j\u0012Q|\u0008~\u001f]"),
			decode("L\u0012LxI~\u0006Q|\ru\u001d_0\u000f}\u001aTu\r&S"),
			decode("_\u001cT|\u000c\u007f\u0007Q\u007f\u0007"),
			decode("O&v"),
			decode("H\u0001Mc\u001d<\u0012Vs\u0001s\u0001K0\u001eu\u0007P\u007f\u001chSY0\ny\u0001Ly\u000fu\u0010Yd\u000c<\u0012JuIr\u001cL0\u001ai\u0003H\u007f\u001bh\u0016\\"),
			decode("L\u0012LxIj\u0012Ty\r}\u0007Q\u007f\u0007<\u0015Yy\u0005y\u0017\u00020")
	};

    /**
     * Decodes an encoded string constant by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
