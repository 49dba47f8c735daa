/*
 * Builds the TLS socket factory and host name verifier that HttpManager attaches to each HTTPS
 * connection. The factory trusts the single certificate shipped as an app asset. That certificate
 * is parsed as X.509, stored in a fresh in-memory KeyStore, turned into trust managers, and used
 * to initialize an SSLContext. Any of the caught failures is printed and yields null instead of a
 * factory.
 */
package com.garledex.lam_dew.source.HttpHelper;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper {
     static SSLSocketFactory buildSslSocketFactory(Context context) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().getAssets().open("api.lam18.com.crt");

            Certificate ca;
            // Closing the buffered wrapper at the end of this block also closes the asset stream
            // it wraps.
            try (InputStream in = new BufferedInputStream(caInput)) {
                ca = cf.generateCertificate(in);
                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty keystore; setCertificateEntry throws on a
                // keystore that was never loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // A null key manager array means no client certificate is offered; only the trust
                // side is customized.
                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();

            }


        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

     static HostnameVerifier hostnameVerifier(){
        return org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
    }
}
