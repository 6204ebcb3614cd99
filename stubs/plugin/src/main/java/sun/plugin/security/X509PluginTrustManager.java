/*
 * Stand-in for the trust manager of the browser's Java plug-in 1.4, which the console uses on
 * Java 1.4. Like the deployment one, it hands every check on to the JDK's default X509TrustManager.
 */
package sun.plugin.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import com.sun.deploy.security.X509DeployTrustManager;

public class X509PluginTrustManager implements X509TrustManager {
    private final X509TrustManager jdk;

    public X509PluginTrustManager() throws java.security.GeneralSecurityException {
        jdk = X509DeployTrustManager.defaultTrustManager();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return jdk.getAcceptedIssuers();
    }
}
