/*
 * Collects the X.509 certificates held in a KeyStore's trusted-certificate entries, skipping key
 * entries and certificates of other kinds, and turns a KeyStore that cannot be read into an
 * IllegalArgumentException.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Reads the trusted certificates out of a KeyStore.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Returns the X.509 certificates of the KeyStore's trusted-certificate entries.
     */
    static Collection getCertificates(KeyStore keyStore) {
        Collection certificates = new ArrayList();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries are taken, so the certificate chains of
                // private-key entries are left out of the result.
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate instanceof X509Certificate) {
                        certificates.add(certificate);
                    }
                }
            }
        } catch (KeyStoreException e) {
            // KeyStore methods throw KeyStoreException where the store has not been loaded, so the
            // checked exception becomes an unchecked one with that message.
            throw new IllegalArgumentException("KeyStore not loaded", e);
        }
        return certificates;
    }
}
