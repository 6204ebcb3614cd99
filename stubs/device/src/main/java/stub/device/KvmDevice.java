/*
 * Stand-in for the KVM-over-IP device the console logs in to. The real device is hardware that
 * captures a host's screen; this one keeps a screen of its own (colour bands and the text lines of
 * what it received) and speaks the console's protocol on 127.0.0.1.
 *
 *   java -cp kvm-device.jar stub.device.KvmDevice [--port N] [--ids id1,id2] [--size WxH]
 *        [--tls-port N --tls-dir DIR] [--host-port N] [--layout NAME] [--video-settings]
 *
 * With --tls-port it also listens with TLS, with a key it makes at its first start in DIR
 * (device.p12); DIR/trust.p12 (password "console") is a trust store holding its certificate.
 * With --host-port it serves host direct (acceleration) connections there. --layout names the
 * keyboard layout it announces (default 104pc); with --video-settings the consoles are granted
 * the video settings, and get the device's values.
 */
package stub.device;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class KvmDevice {
    static final int TEXT_LINES = 12;

    final Set<String> ids;
    final List<DeviceSession> sessions = new ArrayList<DeviceSession>();
    final PrintStream log;
    String desktopName = "kvm-host";
    public String keyboardLayout = "104pc";
    public int pingSeconds = 5;
    /** The device's WLAN link quality in percent, sent to each console after its login. */
    public int wlanQuality = 70;
    /** Whether the consoles are granted the video settings. */
    public boolean videoSettings;
    /** The console holding exclusive access, or null. */
    DeviceSession exclusiveHolder;
    /** Video settings as message 8 sends them: brightness, contrast red/green/blue, clock, phase,
     *  horizontal and vertical offset; then the mode: width, height, refresh, vertical offset max. */
    final int[] video = {64, 128, 128, 128, 1344, 16, 256, 32};
    private final int[] savedVideo = video.clone();
    private final int[] factoryVideo = video.clone();

    private final int[][] portSizes;
    private int port, tlsPort = -1, hostPort = -1;
    private File tlsDir;
    private ServerSocket server, tlsServer, hostServer;
    private BufferedImage screen;
    private final LinkedList<String> lines = new LinkedList<String>();
    private final List<String> history = new ArrayList<String>();
    int kvmPort = 0;
    private volatile boolean running;
    private Thread acceptor;

    public KvmDevice(int port, Set<String> ids, int width, int height, PrintStream log) {
        this.port = port;
        this.ids = ids;
        this.log = log;
        // KVM port 0 shows the given size; the other ports are hosts with other resolutions.
        portSizes = new int[][] {{width, height}, {800, 600}, {1024, 768}};
        screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        render();
    }

    public static void main(String[] args) throws IOException {
        int port = 5900, w = 1024, h = 768, tlsPort = -1, hostPort = -1;
        File tlsDir = new File(".");
        Set<String> ids = new HashSet<String>(Arrays.asList("console"));
        String layout = "104pc";
        boolean videoSettings = false;
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--video-settings")) {
                videoSettings = true;
                i--;
            } else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--layout")) layout = args[i + 1];
            else if (args[i].equals("--tls-port")) tlsPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--tls-dir")) tlsDir = new File(args[i + 1]);
            else if (args[i].equals("--host-port")) hostPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--ids")) ids = new HashSet<String>(Arrays.asList(args[i + 1].split(",")));
            else if (args[i].equals("--size")) {
                String[] s = args[i + 1].split("x");
                w = Integer.parseInt(s[0]);
                h = Integer.parseInt(s[1]);
            } else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        final KvmDevice device = new KvmDevice(port, ids, w, h, System.out);
        device.keyboardLayout = layout;
        device.videoSettings = videoSettings;
        if (tlsPort >= 0) device.listenWithTls(tlsPort, tlsDir);
        if (hostPort >= 0) device.listenForHostDirect(hostPort);
        device.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                device.stop();
            }
        });
        try {
            device.acceptor.join();
        } catch (InterruptedException e) {
        }
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        running = true;
        log.println("device: listening on 127.0.0.1:" + port + ", screen " + screen.getWidth() + "x" + screen.getHeight());
        acceptor = accept(server, false);
        if (tlsPort >= 0) {
            tlsServer = tlsServerSocket();
            tlsPort = tlsServer.getLocalPort();
            log.println("device: listening with TLS on 127.0.0.1:" + tlsPort + ", trust store " + new File(tlsDir, "trust.p12"));
            accept(tlsServer, false);
        }
        if (hostPort >= 0) {
            hostServer = new ServerSocket(hostPort, 10, InetAddress.getByName("127.0.0.1"));
            hostPort = hostServer.getLocalPort();
            log.println("device: host direct connections on 127.0.0.1:" + hostPort);
            accept(hostServer, true);
        }
    }

    private Thread accept(final ServerSocket listener, final boolean hostDirect) {
        Thread t = new Thread("device-accept") {
            public void run() {
                while (running) {
                    try {
                        Socket s = listener.accept();
                        new DeviceSession(KvmDevice.this, s, hostDirect).start();
                    } catch (IOException e) {
                        if (running) log.println("device: accept: " + e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Also listen with TLS on the port (0: a free one), keys in the folder; call before start. */
    public void listenWithTls(int port, File dir) {
        tlsPort = port;
        tlsDir = dir;
    }

    /** Serve host direct connections on the port (0: a free one); call before start. */
    public void listenForHostDirect(int port) {
        hostPort = port;
    }

    public int getHostPort() {
        return hostPort;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    private ServerSocket tlsServerSocket() throws IOException {
        try {
            File keys = new File(tlsDir, "device.p12");
            if (!keys.exists()) {
                // the JDK's keytool makes the key pair and its self-signed certificate
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "device", "-keyalg", "RSA", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", "device", "-dname", "CN=kvm-device", "-validity", "3650").inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                ks.load(in, "device".toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("device", ks.getCertificate("device"));
            try (FileOutputStream out = new FileOutputStream(new File(tlsDir, "trust.p12"))) {
                trust.store(out, "console".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "device".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls.getServerSocketFactory().createServerSocket(tlsPort, 10, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return port;
    }

    /** Stops the device: every console gets the termination message first. */
    public void stop() {
        running = false;
        for (DeviceSession s : sessionList())
            s.terminate(0);
        try {
            if (server != null) server.close();
            if (tlsServer != null) tlsServer.close();
            if (hostServer != null) hostServer.close();
        } catch (IOException e) {
        }
        log.println("device: stopped");
    }

    synchronized List<DeviceSession> sessionList() {
        return new ArrayList<DeviceSession>(sessions);
    }

    void loggedIn(DeviceSession s) {
        synchronized (this) {
            sessions.add(s);
        }
        usersChanged();
    }

    void loggedOut(DeviceSession s) {
        synchronized (this) {
            if (exclusiveHolder == s) exclusiveHolder = null;
            if (!sessions.remove(s)) return;
        }
        usersChanged();
    }

    /** rc_users goes to every console when one logs in or out. */
    private void usersChanged() {
        List<DeviceSession> all = sessionList();
        show("users: " + all.size());
        for (DeviceSession s : all)
            s.sendCommand("rc_users", String.valueOf(all.size()));
    }

    // ---- the remote host's screen

    public synchronized int getWidth() {
        return screen.getWidth();
    }

    public synchronized int getHeight() {
        return screen.getHeight();
    }

    /** The 24-bit RGB colour of a screen pixel. */
    public synchronized int rgb(int x, int y) {
        return screen.getRGB(x, y) & 0xffffff;
    }

    /** Copies a region's RGB values, row by row. */
    synchronized int[] pixels(Rectangle r) {
        return screen.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
    }

    /** Every line the device has shown, oldest first. */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(history);
    }

    /** Adds a line to the device's log and to the text on its screen. */
    public void show(String line) {
        log.println("device: " + line);
        Rectangle changed;
        synchronized (this) {
            lines.add(line);
            history.add(line);
            while (lines.size() > TEXT_LINES) lines.removeFirst();
            changed = render();
        }
        for (DeviceSession s : sessionList())
            s.changed(changed);
    }

    /** Draws the bands and the text; returns the area that changes when the text does. */
    private Rectangle render() {
        int w = screen.getWidth(), h = screen.getHeight();
        Graphics2D g = screen.createGraphics();
        Color[] bands = {Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta,
                         Color.white, new Color(128, 64, 0)};
        int bandHeight = h / 4;
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            g.fillRect(i * w / bands.length, 0, (i + 1) * w / bands.length - i * w / bands.length, bandHeight);
        }
        Rectangle text = new Rectangle(0, bandHeight, w, h - bandHeight);
        g.setColor(new Color(0, 0, 96));
        g.fill(text);
        g.setColor(Color.white);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        int y = bandHeight + 24;
        g.drawString("KVM device stand-in, port " + kvmPort + ", " + w + "x" + h, 8, y);
        for (String line : lines)
            g.drawString(line, 8, y += 20);
        g.dispose();
        return text;
    }

    /** The host on the device's port changes its resolution: every console gets the new size. */
    public void resize(int width, int height) {
        synchronized (this) {
            screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            render();
        }
        show("screen size " + width + "x" + height);
        for (DeviceSession s : sessionList())
            s.sendNewSize();
    }

    /** KVM port switch: the screen of another host, at its own resolution. */
    void switchPort(int p) {
        kvmPort = p;
        int[] size = portSizes[p % portSizes.length];
        resize(size[0], size[1]);
        for (DeviceSession s : sessionList())
            s.sendOsd("KVM port " + p, 2000);
    }

    /** A chat line goes to every console. */
    public void chat(String line) {
        show("chat: " + line);
        for (DeviceSession s : sessionList())
            s.sendChat(line);
    }

    /** The WLAN link quality changed. */
    public void setWlanQuality(int quality) {
        wlanQuality = quality;
        for (DeviceSession s : sessionList())
            s.sendCommand("wlan_quality", String.valueOf(quality));
    }

    /** A console asks for exclusive access or gives it up; true when it holds it afterwards. */
    synchronized boolean exclusive(DeviceSession s, boolean on) {
        if (on && (exclusiveHolder == null || exclusiveHolder == s)) exclusiveHolder = s;
        else if (!on && exclusiveHolder == s) exclusiveHolder = null;
        return exclusiveHolder == s;
    }

    /** A video settings event: 0-7 set a value, 8 resets all, 9 resets the mode, 10 saves, 11 undoes. */
    synchronized void videoEvent(int cmd, int value) {
        if (cmd < 8) video[cmd] = value;
        else if (cmd == 8 || cmd == 9) System.arraycopy(factoryVideo, 0, video, 0, video.length);
        else if (cmd == 10) System.arraycopy(video, 0, savedVideo, 0, video.length);
        else if (cmd == 11) System.arraycopy(savedVideo, 0, video, 0, video.length);
    }

    /** The host rings its bell. */
    public void bell() {
        for (DeviceSession s : sessionList())
            s.sendBell();
    }
}
