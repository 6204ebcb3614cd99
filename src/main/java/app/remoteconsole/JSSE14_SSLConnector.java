/*
 * Builds the SSL socket factory from a TLS context that uses the X509PluginTrustManager as its
 * only trust manager. The key managers and the random source are left at their defaults.
 */
package app.remoteconsole;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * JSSE 1.4 specific: creates a socket factory.
 */
class JSSE14_SSLConnector extends SecureConnector
{
  public JSSE14_SSLConnector ()
  {
    name = "JSSE14";
  }

  public SSLSocketFactory createSocketFactory () throws GeneralSecurityException
  {
    TrustManager[] tms = new TrustManager[]
      {
	// Part of Java Plugin
	new sun.plugin.security.X509PluginTrustManager ()
      };
    SSLContext sc = SSLContext.getInstance ("TLS");

    sc.init (null, tms, null);
    SSLSocketFactory ssf = sc.getSocketFactory ();
    return ssf;
  }
}
