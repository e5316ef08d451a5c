/*
 * Builds a TLS socket factory from optional trust and client-key material: prepareTrustManager
 * puts the given X.509 certificates into an in-memory key store, prepareKeyManager loads a BKS
 * client key store, and both results go into one SSLContext. Each helper closes the streams it
 * reads, and any failure comes out as an IllegalStateException.
 */
package com.ft.login.http.https;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an SSL socket factory that trusts the given certificates and, with a BKS key store,
 * presents a client certificate.
 */
public class HttpsUtils {

    /**
     * @param certificates X.509 certificates to trust; null or empty keeps the system's trust
     * @param bksFile      client key store in BKS format, or null for none
     * @param password     the key store's password
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManager[] trustManagers = prepareTrustManager(certificates);
            KeyManager[] keyManagers = prepareKeyManager(bksFile, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null array from either helper makes SSLContext.init use the platform default for
            // that side, so passing no certificates keeps the system trust.
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the SSL socket factory", e);
        }
    }

    private static TrustManager[] prepareTrustManager(InputStream... certificates) throws Exception {
        if (certificates == null || certificates.length <= 0) return null;
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store that will hold only the given certificates.
        keyStore.load(null);
        int index = 0;
        for (InputStream certificate : certificates) {
            try {
                Certificate cert = certificateFactory.generateCertificate(certificate);
                // Entries are named "0", "1", ... by position; a certificate that fails to parse
                // throws, and its stream is still closed.
                keyStore.setCertificateEntry(Integer.toString(index++), cert);
            } finally {
                closeQuietly(certificate);
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The resulting trust managers accept only chains that end in these certificates, not the
        // system's.
        trustManagerFactory.init(keyStore);
        return trustManagerFactory.getTrustManagers();
    }

    private static KeyManager[] prepareKeyManager(InputStream bksFile, String password) throws Exception {
        // Both the stream and a password are needed; missing either means no client certificate is
        // presented.
        if (bksFile == null || password == null) return null;
        try {
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and its private keys.
            keyManagerFactory.init(clientKeyStore, password.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } finally {
            closeQuietly(bksFile);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
