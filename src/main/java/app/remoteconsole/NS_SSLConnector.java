/*
 * Opens an SSL socket with netscape.net.SSLSocket and logs each attempt and its result. On any
 * exception it returns null and keeps the exception message in errorMessage.
 */
package app.remoteconsole;

import java.net.Socket;

import netscape.net.SSLSocket;

class NS_SSLConnector extends SSLConnectorBase
{
  public Socket connect (String hostName, int port)
  {
    String target = ""+hostName+':'+port;

    logStream.println (
	"RFB: trying NS-SSL connection to " + target);
    SSLSocket socket = null;

    try {
      socket = new SSLSocket (hostName, port);
      logStream.println (
	  "RFB: NS-SSL connected successfully to " + target);
    } catch (Exception e) {
	logStream.println (
            "RFB: NS-SSL connect: " + e);
	logStream.println (
            "RFB: NS-SSL connection FAILED to " + target);
	// On failure the error message is stored and null is returned.
	this.errorMessage = e.getMessage ();
    }
    return socket;
  }
}
