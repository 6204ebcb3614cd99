/*
 * Connects a socket to an HTTP proxy and, before the constructor returns, asks the proxy with
 * CONNECT to open a tunnel to the target, so later reads and writes reach the target. A refused
 * request or an early end of stream makes the constructor throw IOException.
 */
package app.remoteconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class ProxySocket extends Socket
{
  public ProxySocket(String proxyHost, int proxyPort, String targetHost, int targetPort)
    throws IOException
  {
    super(proxyHost, proxyPort);
    tunnelThroughProxy(targetHost, targetPort);
  }
  

  // Opens an HTTP CONNECT tunnel and checks the proxy's status line
  private void tunnelThroughProxy(String host, int port)
    throws IOException
  {
    String request = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: e-RIC Remote Console Applet" + "\r\n\r\n";
    
    OutputStream outStream = getOutputStream();
    
    byte[] requestBytes;
    try
    {
      // If this encoding name is not supported, the platform default charset is used; the reply is
      // decoded with the same fallback.
      requestBytes = request.getBytes("ASCII7");
    } catch (UnsupportedEncodingException e) {
      requestBytes = request.getBytes();
    }
    outStream.write(requestBytes);
    outStream.flush();
    
    byte[] replyBytes = new byte[200];
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false;
    
    InputStream inStream = getInputStream();
    
    int b = 0;
    
    // Reads until two line feeds in a row (carriage returns ignored), which ends the reply header.
    // Only bytes before the first line feed are kept as the status line, up to 200 of them.
    while (newlinesSeen < 2) {
      b = inStream.read();
      if (b < 0) {
        throw new IOException("Unexpected EOF from proxy");
      }
      if (b == '\n') {
        headerDone = true;
        newlinesSeen++;

      }
      else if (b != '\r')
      {
        newlinesSeen = 0;
        if ((!headerDone) && (replyLen < replyBytes.length)) {
          replyBytes[(replyLen++)] = ((byte)b);
        }
      }
    }
    String replyStr;
    try {
      replyStr = new String(replyBytes, 0, replyLen, "ASCII7");
    } catch (UnsupportedEncodingException e) {
      replyStr = new String(replyBytes, 0, replyLen);
    }
    
    // Only an "HTTP/1.0 200" or "HTTP/1.1 200" status line is accepted. Any other reply throws
    // with the reply text.
    if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
      throw new IOException("Unable to tunnel through " + host + ":" + port + ".  Proxy returns \"" + replyStr + "\"");
    }
  }
}
