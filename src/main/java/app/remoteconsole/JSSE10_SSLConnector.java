/*
 * Installs the JSSE internal provider and returns the platform's default SSL socket factory.
 */
package app.remoteconsole;

import java.security.GeneralSecurityException;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

/**
 * JSSE 1.0 specific: creates a socket factory.
 */
class JSSE10_SSLConnector extends SecureConnector
{
  public JSSE10_SSLConnector ()
  {
    name = "JSSE10";
  }

  public SSLSocketFactory createSocketFactory () throws GeneralSecurityException
  {
    // If a provider with the same name is already installed, addProvider returns -1 and changes
    // nothing.
    Security.addProvider (new com.sun.net.ssl.internal.ssl.Provider ());
    SSLSocketFactory ssf =
      (SSLSocketFactory)SSLSocketFactory.getDefault ();
    return ssf;
  }
}
