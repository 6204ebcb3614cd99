/*
 * Part of the KVM device stand-in: one console's connection, from the login handshake through
 * the messages both ways.
 */
package stub.device;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class DeviceSession extends Thread {
    private final KvmDevice device;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private String name = "";

    // pixel format and encodings the console set
    final Encoder encoder = new Encoder();

    // update state, guarded by this
    private boolean encodingsReceived, fullRequested, incrementalRequested, closed;
    private Rectangle dirty;
    private int width, height;

    private final boolean hostDirect;

    DeviceSession(KvmDevice device, Socket socket, boolean hostDirect) {
        super("device-session");
        this.device = device;
        this.socket = socket;
        this.hostDirect = hostDirect;
        setDaemon(true);
    }

    /** A line on the device's screen; a host direct connection's lines are marked. */
    private void show(String line) {
        device.show(hostDirect ? "host: " + line : line);
    }

    public void run() {
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
            if (!login()) return;
            device.loggedIn(this);
            startUpdater();
            startPinger();
            sendAfterLogin();
            while (true) readMessage();
        } catch (IOException e) {
            device.log.println("device: session " + name + " ended: " + e.getMessage());
        } finally {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            device.loggedOut(this);
        }
    }

    /** The handshake; false when the login id is refused. */
    private boolean login() throws IOException {
        byte[] head = new byte[11];
        in.readFully(head);
        String start = new String(head, "ISO-8859-1");
        if (start.startsWith("IPV4TARGET=") || start.startsWith("IPV6TARGET=")) {
            StringBuilder target = new StringBuilder();
            for (int c; (c = in.read()) != ','; target.append((char) c))
                if (c < 0) throw new IOException("end of stream in target prefix");
            show("target " + start.substring(0, 4) + " " + target);
            in.readFully(head);
            start = new String(head, "ISO-8859-1");
        }
        byte[] rest = new byte[75 - 11];
        in.readFully(rest);
        String auth = (start + new String(rest, "ISO-8859-1")).replaceAll("\0+$", "");
        int a = auth.indexOf(" AUTH=");
        if (a < 0) throw new IOException("no login command: " + auth);
        // The banner begins with the same word as the console's login command.
        String word = auth.substring(0, a);
        String id = auth.substring(a + 6);
        if (!device.ids.contains(id) || device.exclusiveHolder != null) {
            // 6: authentication failed, 2: another console holds exclusive access
            int reason = device.ids.contains(id) ? 2 : 6;
            show("login refused for id " + id + ", reason " + reason);
            out.write(new byte[] {3, (byte) reason});
            out.flush();
            return false;
        }
        synchronized (out) {
            out.write((word + " RFB 01.00\n").getBytes("ISO-8859-1"));
            out.write(0);
            out.write(0);
            out.writeUTF(device.desktopName);
            out.write(0);
            writeTextMessage(0, 0, 0, "");
            out.flush();
        }
        byte[] clientVersion = new byte[16];
        in.readFully(clientVersion);
        int shared = in.read();
        int portId = in.read();
        name = id + "@" + socket.getPort();
        show("login " + id + " (" + new String(clientVersion, "ISO-8859-1").trim() + ", shared " + shared + ", port " + portId + ")");
        // the login's port selects that KVM port
        if (portId != device.kvmPort) device.switchPort(portId);
        synchronized (out) {
            out.write(0);
            writeServerInit();
            out.flush();
        }
        return true;
    }

    private void writeServerInit() throws IOException {
        synchronized (this) {
            width = device.getWidth();
            height = device.getHeight();
        }
        out.write(0);
        out.writeShort(width);
        out.writeShort(height);
        // bpp, depth, true colour, big endian, maxima, shifts, padding
        out.write(new byte[] {16, 16, 1, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
    }

    private void writeTextMessage(int flag, int millis, int type, String text) throws IOException {
        byte[] b = text.getBytes();
        if (type != 0) out.write(type);
        out.write(flag);
        out.writeShort(millis);
        out.writeShort(b.length);
        out.write(b);
    }

    /** What the device tells a console right after its login. */
    private void sendAfterLogin() throws IOException {
        byte[] nameBytes = device.desktopName.getBytes();
        byte[] layout = device.keyboardLayout.getBytes();
        byte[] probe = new byte[4096];
        synchronized (out) {
            out.write(new byte[] {(byte) 131, 0, 0, 0});
            out.writeInt(nameBytes.length);
            out.write(nameBytes);
            out.write(new byte[] {9, 0});
            out.writeShort(layout.length);
            out.write(layout);
            out.write(new byte[] {17, 0, 0});
            writeCommand("wlan_quality", String.valueOf(device.wlanQuality));
            // bandwidth measurement: the console brackets its reading with 0x97 1 and 0x97 2
            out.write(new byte[] {(byte) 150, 0});
            out.writeShort(probe.length);
            out.write(probe);
            out.flush();
        }
    }

    private void readMessage() throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0: {
                byte[] f = new byte[19];
                in.readFully(f);
                synchronized (encoder) {
                    encoder.bpp = f[3];
                    encoder.bigEndian = f[5] != 0;
                    encoder.redMax = (f[7] & 255) << 8 | f[8] & 255;
                    encoder.greenMax = (f[9] & 255) << 8 | f[10] & 255;
                    encoder.blueMax = (f[11] & 255) << 8 | f[12] & 255;
                    encoder.redShift = f[13];
                    encoder.greenShift = f[14];
                    encoder.blueShift = f[15];
                }
                show("pixel format " + f[3] + " bpp");
                break;
            }
            case 2: {
                in.read();
                int[] e = new int[in.readUnsignedShort()];
                for (int i = 0; i < e.length; i++) e[i] = in.readInt();
                synchronized (encoder) {
                    encoder.encodings = e;
                    encoder.clearCache();
                }
                show("encodings " + java.util.Arrays.toString(e));
                synchronized (this) {
                    // the first SetEncodings gets a full update unasked
                    if (!encodingsReceived) fullRequested = true;
                    encodingsReceived = true;
                    notifyAll();
                }
                break;
            }
            case 3: {
                boolean incremental = in.read() != 0;
                in.skipBytes(8);
                synchronized (this) {
                    if (incremental) incrementalRequested = true;
                    else fullRequested = true;
                    notifyAll();
                }
                if (!incremental) show("full update request");
                break;
            }
            case 4: {
                int code = in.read();
                show("key " + (code & 0x7f) + ((code & 0x80) != 0 ? " press" : " release"));
                break;
            }
            case 5:
            case 0x93: {
                int buttons = in.read();
                int x = in.readShort(), y = in.readShort(), wheel = in.readShort();
                show((type == 5 ? "pointer " : "relative pointer ") + x + "," + y + " buttons " + buttons + (wheel != 0 ? " wheel " + wheel : ""));
                break;
            }
            case 7: {
                in.read();
                device.chat(in.readUTF());
                break;
            }
            case 0x86: {
                int control = in.read();
                show("control " + control);
                // 1: the video settings are shown, and get the device's values if the console is granted them
                if (control == 1 && device.videoSettings) sendVideoSettings();
                break;
            }
            case 0x87: {
                int nl = in.read(), vl = in.read();
                byte[] n = new byte[nl], v = new byte[vl];
                in.readFully(n);
                in.readFully(v);
                show("setting " + new String(n) + "=" + new String(v));
                if (new String(n).equals("exclusive"))
                    sendCommand("exclusive_mode", device.exclusive(this, new String(v).equals("on")) ? "active" : "inactive");
                break;
            }
            case 0x89: {
                in.read();
                int p = in.readUnsignedShort();
                show("KVM port switch to " + p);
                device.switchPort(p);
                break;
            }
            case 0x90: {
                int cmd = in.read(), value = in.readUnsignedShort();
                show("event " + cmd + " value " + value);
                if (cmd == 12) device.bell();
                else {
                    device.videoEvent(cmd, value);
                    sendVideoSettings();
                }
                break;
            }
            case 0x92:
                show("renderer switched");
                break;
            case 0x95:
                in.skipBytes(3);
                show("ping reply " + in.readInt());
                break;
            case 0x97:
                show("bandwidth measurement " + (in.read() == 1 ? "started" : "done"));
                break;
            case 0xA0: {
                int mode = in.read();
                show("mode request " + mode);
                // requests: 0 enter remote desktop, 1 leave it, 2 enter host direct, 3 leave it;
                // answers: 0 entered RDP, 1 left, 2 not available, 3 entered host direct, 4 left, 5 not available
                int answer = mode == 0 ? 0 : mode == 1 ? 1
                             : mode == 2 ? (device.getHostPort() >= 0 ? 3 : 5) : 4;
                send(new byte[] {(byte) 161, (byte) answer});
                break;
            }
            default:
                throw new IOException("unknown message type " + type);
        }
    }

    // ---- screen updates

    synchronized void changed(Rectangle r) {
        dirty = dirty == null ? new Rectangle(r) : dirty.union(r);
        notifyAll();
    }

    private void startUpdater() {
        Thread t = new Thread("device-updates") {
            public void run() {
                try {
                    while (true) {
                        Rectangle r;
                        synchronized (DeviceSession.this) {
                            while (!closed && !(encodingsReceived && (fullRequested || (incrementalRequested && dirty != null))))
                                DeviceSession.this.wait();
                        }
                        // throttled to about 20 updates a second; this also lets the pixel format
                        // that follows SetEncodings arrive first
                        Thread.sleep(50);
                        synchronized (DeviceSession.this) {
                            if (closed) return;
                            Rectangle all = new Rectangle(0, 0, width, height);
                            r = fullRequested ? all : dirty.intersection(all);
                            fullRequested = incrementalRequested = false;
                            dirty = null;
                        }
                        sendUpdate(r);
                    }
                } catch (Exception e) {
                    device.log.println("device: updates for " + name + " ended: " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void sendUpdate(Rectangle r) throws IOException {
        synchronized (out) {
            // the size may have changed since the request: only what both sizes hold is sent
            synchronized (this) {
                r = r.intersection(new Rectangle(0, 0, Math.min(width, device.getWidth()), Math.min(height, device.getHeight())));
            }
            if (r.isEmpty()) return;
            int[] rgb = device.pixels(r);
            java.util.List<byte[]> rects;
            synchronized (encoder) {
                rects = encoder.encode(r, rgb, width);
            }
            out.write(new byte[] {0, 0});
            out.writeShort(rects.size());
            for (byte[] rect : rects) out.write(rect);
            out.flush();
        }
    }

    // ---- messages the device sends

    /** Writes one message, whole, between the other threads' messages. */
    private interface Message {
        void write() throws IOException;
    }

    private void send(Message m) {
        try {
            synchronized (out) {
                m.write();
                out.flush();
            }
        } catch (IOException e) {
            device.log.println("device: send to " + name + ": " + e);
        }
    }

    private void send(byte[] message) {
        send(() -> out.write(message));
    }

    void sendBell() {
        send(new byte[] {2});
    }

    void sendOsd(String text, int millis) {
        send(() -> writeTextMessage(0, millis, 16, text));
    }

    void sendCommand(String cmd, String value) {
        send(() -> writeCommand(cmd, value));
    }

    private void writeCommand(String cmd, String value) throws IOException {
        byte[] c = cmd.getBytes(), v = value.getBytes();
        out.write(new byte[] {(byte) 132, 0});
        out.writeShort(c.length);
        out.writeShort(v.length);
        out.write(c);
        out.write(v);
    }

    void sendChat(String line) {
        send(() -> {
            out.write(new byte[] {7, 0});
            out.writeUTF(line);
        });
    }

    /** Message 8: the video settings and the mode of the host's screen. */
    void sendVideoSettings() {
        send(() -> {
            synchronized (device) {
                int[] v = device.video;
                out.write(new byte[] {8, 0, (byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3]});
                for (int i = 4; i < 8; i++) out.writeShort(v[i]);
            }
            out.writeShort(device.getWidth());
            out.writeShort(device.getHeight());
            out.writeShort(60);
            out.writeShort(128);
        });
    }

    void sendNewSize() {
        send(() -> {
            out.write(128);
            writeServerInit();
            synchronized (encoder) {
                encoder.clearCache();
            }
        });
        changed(new Rectangle(0, 0, device.getWidth(), device.getHeight()));
    }

    void terminate(int reason) {
        send(new byte[] {3, (byte) reason});
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private void startPinger() {
        Thread t = new Thread("device-ping") {
            public void run() {
                for (int n = 1; !socket.isClosed(); n++) {
                    try {
                        Thread.sleep(device.pingSeconds * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    send(new byte[] {(byte) 148, 0, 0, 0, 0, 0, 0, (byte) n});
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
