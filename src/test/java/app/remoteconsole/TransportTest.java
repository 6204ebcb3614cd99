/*
 * Checks the ways the console reaches the device: TLS forced, TLS tried with a plain fallback, a
 * tunnel through an HTTP proxy with CONNECT, a refused tunnel, and the target prefix sent before
 * the login. The session's connectionType tells which path the console took. startProxy serves one
 * client on its own thread, and close() shuts both the harness and the proxy.
 */
package app.remoteconsole;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stub.device.KvmDevice;

public class TransportTest {
    private ConsoleHarness h;
    private ServerSocket proxy;

    @After
    public void close() throws Exception {
        if (h != null) h.close();
        if (proxy != null) proxy.close();
    }

    @Test
    public void sslForceLogsInOverTls() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        KvmDevice device = ConsoleHarness.newDevice();
        device.listenWithTls(0, dir);
        // the plug-in's trust manager hands on to the JDK's, which trusts the device's certificate
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "console");
        h = ConsoleHarness.with(device, "SSL=force", "PORT=" + ConsoleHarness.freePort());
        h.waitForDevice("encodings");
        assertEquals("SSL", h.connection().session.connectionType);
        ConsoleHarness.waitFor("the screen over TLS", () -> h.screenMatches(7, 7, 3));
    }

    @Test
    public void sslTryFallsBackToPlainWhenTlsIsRefused() throws Exception {
        // The TLS attempt on SSLPORT is expected to fail, after which the console goes on over a
        // plain connection, reported as "Norm".
        h = ConsoleHarness.withDevice("SSL=try", "SSLPORT=" + ConsoleHarness.freePort());
        h.waitForDevice("encodings");
        ConsoleHarness.waitFor("the failed TLS attempt in the log", () -> h.log().contains("JSSE15-SSL connection FAILED"));
        assertEquals("Norm", h.connection().session.connectionType);
    }

    /** An HTTP proxy that answers CONNECT with the status line and, on 200, tunnels to 127.0.0.1. */
    private void startProxy(String status) throws Exception {
        // Port 0 lets the operating system pick a free port; the tests read it back with
        // getLocalPort.
        proxy = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = proxy.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder request = new StringBuilder();
                while (!request.toString().replace("\r", "").endsWith("\n\n")) request.append((char) in.read());
                String target = request.toString().split(" ")[1];
                OutputStream out = client.getOutputStream();
                out.write((status + "\r\nProxy-agent: test\r\n\r\n").getBytes());
                // Any status without " 200 " ends the connection after the status line, with no
                // tunnel.
                if (!status.contains(" 200 ")) return;
                try (Socket server = new Socket("127.0.0.1", Integer.parseInt(target.substring(target.indexOf(':') + 1)))) {
                    // Client-to-device bytes are copied on their own thread while this thread
                    // copies device-to-client, so each direction can block independently.
                    Thread up = new Thread(() -> pipe(in, server));
                    up.start();
                    server.getInputStream().transferTo(out);
                }
            } catch (Exception e) {
            }
        }).start();
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
        } catch (Exception e) {
        }
    }

    @Test
    public void theConsoleTunnelsThroughAnHttpProxy() throws Exception {
        for (String version : new String[] {"1.0", "1.1"}) {
            // Shuts the previous pass's harness and proxy before startProxy replaces the proxy
            // field. On the first pass both fields are null.
            close();
            startProxy("HTTP/" + version + " 200 Connection established");
            h = ConsoleHarness.withDevice("HOST=kvm-device.invalid", "PROXY_HOST=localhost", "PROXY_PORT=" + proxy.getLocalPort());
            h.waitForDevice("encodings");
            // The proxied path is reported as "tunneld SSL".
            assertEquals("tunneld SSL", h.connection().session.connectionType);
        }
    }

    @Test
    public void aRefusedTunnelShowsTheProxysStatusLine() throws Exception {
        startProxy("HTTP/1.0 403 Forbidden");
        h = ConsoleHarness.withDevice("HOST=kvm-device.invalid", "PROXY_HOST=localhost", "PROXY_PORT=" + proxy.getLocalPort());
        // The console quotes the proxy's status line in its log.
        ConsoleHarness.waitFor("the proxy's refusal", () -> h.log().contains("Proxy returns \"HTTP/1.0 403 Forbidden\""));
    }

    @Test
    public void theTargetPrefixGoesOutBeforeTheLogin() throws Exception {
        h = ConsoleHarness.withDevice("NORBOX=ipv4", "NORBOX_IPV4TARGET=kvm-4.example");
        // The prefix's kind and target, as the device prints them.
        h.waitForDevice("target IPV4 kvm-4.example");
        h.waitForDevice("login console");
        // Closed before the field takes the IPv6 console.
        h.close();
        h = ConsoleHarness.withDevice("NORBOX=ipv6", "NORBOX_IPV6TARGET=kvm-6.example");
        h.waitForDevice("target IPV6 kvm-6.example");
    }
}
