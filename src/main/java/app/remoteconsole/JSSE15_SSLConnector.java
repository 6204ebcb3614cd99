/*
 * Builds a TLS socket factory that checks server certificates only through X509DeployTrustManager.
 * The nulls passed to init leave key managers and the random source to the platform defaults.
 */
package app.remoteconsole;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * JSSE 1.5 specific: creates a socket factory.
 */
class JSSE15_SSLConnector extends SecureConnector
{
    public JSSE15_SSLConnector ()
    {
        name = "JSSE15";
    }

    public SSLSocketFactory createSocketFactory () throws GeneralSecurityException
    {
        TrustManager[] tms = new TrustManager[]
        {
            // Part of Java Plugin
            new com.sun.deploy.security.X509DeployTrustManager ()
        };
        SSLContext sc = SSLContext.getInstance ("TLS");

        sc.init (null, tms, null);
        SSLSocketFactory ssf = sc.getSocketFactory ();
        return ssf;
    }
}
