package app.remoteconsole;

import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base of the JSSE connectors: each one names itself and makes the socket factory; the connection
 * is made here, as NS_SSLConnector makes its own.
 */
abstract class SecureConnector extends SSLConnectorBase
{
    protected String name;

    public abstract SSLSocketFactory createSocketFactory() throws GeneralSecurityException;

    /**
     * Returns the socket after its handshake, or null. On failure a half-open socket is closed and
     * errorMessage keeps this failure's message, which can itself be null.
     */
    public Socket connect(String host, int port)
    {
        String target = "" + host + ':' + port;
        logStream.println("RFB: trying " + name + "-SSL connection to " + target);
        SSLSocket socket = null;
        try {
            // A failure in createSocketFactory is caught below the same way as a failed connect.
            socket = (SSLSocket) createSocketFactory().createSocket(host, port);
            // Handshakes now, so a refused or untrusted TLS peer leaves the other attempts to run.
            socket.startHandshake();
            logStream.println("RFB: " + name + "-SSL connected successfully to " + target);
        } catch (Exception e) {
            logStream.println("RFB: " + name + "-SSL connect: " + e);
            logStream.println("RFB: " + name + "-SSL connection FAILED to " + target);
            // On failure the error message is stored and null is returned.
            this.errorMessage = e.getMessage();
            if (socket != null)
                try { socket.close(); } catch (Exception ce) {}
            socket = null;
        }
        return socket;
    }
}
