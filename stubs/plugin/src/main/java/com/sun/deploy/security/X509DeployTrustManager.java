/*
 * Stand-in for the trust manager of the browser's Java plug-in (deployment toolkit), which the
 * console uses on Java 1.5 and later. It hands every check on to the JDK's default
 * X509TrustManager, which trusts what the javax.net.ssl.trustStore property names.
 */
package com.sun.deploy.security;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509DeployTrustManager implements X509TrustManager {
    private final X509TrustManager jdk;

    public X509DeployTrustManager() throws java.security.GeneralSecurityException {
        jdk = defaultTrustManager();
    }

    public static X509TrustManager defaultTrustManager() throws java.security.GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        throw new java.security.GeneralSecurityException("no default X509TrustManager");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Unlike the plug-in's manager, no deployment store is read and the user is never asked.
        jdk.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return jdk.getAcceptedIssuers();
    }
}
