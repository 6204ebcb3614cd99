/*
 * Stand-in for the trust manager of the browser's Java plug-in 1.4, which the console uses on
 * Java 1.4. Like the deployment one, it hands every check on to the JDK's default X509TrustManager.
 */
package sun.plugin.security;

import com.sun.deploy.security.X509DeployTrustManager;

public class X509PluginTrustManager extends X509DeployTrustManager {
    public X509PluginTrustManager() throws java.security.GeneralSecurityException {
        super();
    }
}
