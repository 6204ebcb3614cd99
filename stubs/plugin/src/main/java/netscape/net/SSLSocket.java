/*
 * Stand-in for the Netscape browser VM's SSL socket, which only exists inside that browser. No
 * such VM runs here, so a connection through it is refused and the console goes on with its other
 * transports.
 */
package netscape.net;

import java.io.IOException;

public class SSLSocket extends java.net.Socket {
    public SSLSocket(String host, int port) throws IOException {
        throw new IOException("Netscape SSL is not available outside the Netscape VM");
    }
}
