/*
 * Builds an SSLContext for HTTPS and returns its socket factory together with the trust manager it
 * was initialised with. Given certificates form the trust store. An optional keystore with a
 * password supplies client keys. Security exceptions are rethrown as IOException, so callers
 * handle a single exception type.
 */
package com.pelronor.hybird.md.engine.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Https 证书：信任给定的证书（没有时信任所有服务器），可带客户端证书秘钥库
 */
public class HttpsUtils {
    public static class SSLParams {
        /**
         * The factory and the trust manager are returned together, so callers get exactly the
         * trust manager the context uses.
         */
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory(InputStream certificates) throws IOException {
        // Same as the three-argument form without client keys.
        return getSslSocketFactory(null, null, certificates);
    }

    public static SSLParams getSslSocketFactory(InputStream bksFile, String password, InputStream certificates) throws IOException {
        try {
            SSLParams sslParams = new SSLParams();
            sslParams.trustManager = certificates != null ? trustManager(certificates) : new TrustAllManager();
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // The same password unlocks both the keystore and its private keys.
                clientKeyStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientKeyStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null random source makes SSLContext use its default SecureRandom.
            sslContext.init(keyManagers, new TrustManager[]{sslParams.trustManager}, null);
            sslParams.sslSocketFactory = sslContext.getSocketFactory();
            return sslParams;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static X509TrustManager trustManager(InputStream certificates) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty store in memory, ready to receive the certificate entries.
        keyStore.load(null);
        int index = 0;
        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(certificates)) {
            // Every certificate in the stream is added under a running alias "0", "1" and so on,
            // so a stream holding several certificates trusts them all.
            keyStore.setCertificateEntry(Integer.toString(index++), certificate);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        // The first trust manager from the default factory is used; it is cast to
        // X509TrustManager.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
