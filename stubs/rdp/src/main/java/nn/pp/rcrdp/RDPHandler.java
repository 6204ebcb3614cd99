/*
 * Stand-in for the remote desktop (RDP) client that the console loads from rcrdp.jar at its code
 * base. No RDP client or server can be had here: while the mode is active this one takes over the
 * canvas, keyboard and mouse, shows that it is the stand-in and what it received, and ends the
 * mode through the KVM device when it is stopped.
 */
package nn.pp.rcrdp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Locale;

import app.remoteconsole.ConnectionConfig;
import app.remoteconsole.ConnectionThread;
import app.remoteconsole.ConsoleConnection;
import app.remoteconsole.MouseHandler;
import app.remoteconsole.RemoteConsolePanel;
import app.remoteconsole.RfbViewer;
import app.remoteconsole.ScreenView;
import app.remoteconsole.ServerConsolePanelBase;
import app.remoteconsole.StatisticsReporter;

public class RDPHandler extends ConnectionThread implements ConsoleConnection, ScreenView {
    private final RfbViewer vnc;
    private final LinkedList<String> received = new LinkedList<String>();
    private Dimension size;
    private boolean running;

    public RDPHandler(ServerConsolePanelBase panel, RemoteConsolePanel canvas, StatisticsReporter stats,
                      PrintStream log, ConnectionConfig settings, Dimension desktopSize, Locale locale, RfbViewer vnc) {
        super(panel, canvas, null, stats, null, null, null, log, settings);
        this.vnc = vnc;
        this.size = desktopSize;
        connectionState = this;
        primaryMouse = new MouseHandler(canvas) {
            protected void handleMouseEvent(MouseEvent e) {
                if (e.getID() != MouseEvent.MOUSE_MOVED)
                    show("mouse " + e.getX() + "," + e.getY() + " " + (e.getID() == MouseEvent.MOUSE_PRESSED ? "press"
                         : e.getID() == MouseEvent.MOUSE_RELEASED ? "release" : "drag"));
            }

            public void releaseMouse() {
            }

            public int getButtonMask() {
                return 0;
            }

            public boolean isAbsolute() {
                return true;
            }

            public void actionPerformed(ActionEvent e) {
            }
        };
        primaryMouse.setSession(this);
    }

    private void show(String line) {
        logStream.println("RDP: " + line);
        synchronized (received) {
            received.add(line);
            while (received.size() > 20) received.removeFirst();
        }
        screenCanvas.repaint();
    }

    public void setDesktopSize(int w, int h) {
        size = new Dimension(w, h);
    }

    // ---- the connection's life

    protected void connect() {
        running = true;
        show("remote desktop " + config.host + ":" + config.rdpPort + " as " + config.rdpUsername
             + " (stand-in: no RDP client here)");
    }

    public void refreshAll() {
        screenCanvas.setConnection(this);
        screenCanvas.repaint();
    }

    /** Waits while the mode is active; the console closing it ends the wait as a closed socket does. */
    protected synchronized int readMessageType() throws IOException {
        while (running) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new IOException("remote desktop closed");
    }

    protected String protocolName() {
        return "RDP";
    }

    protected void process(int t) {
        logStream.println("RDP: remote desktop closed");
    }

    /** The mode ends through the device, which answers that RDP was left. */
    protected void cleanup() {
        try {
            vnc.getSession().sendRawByte((byte) 1);
        } catch (IOException e) {
            logStream.println("RDP: can't end the mode: " + e);
        }
    }

    protected void onDisconnect() {
        cleanup();
    }

    protected ScreenView getScreenView() {
        return this;
    }

    // ---- ConsoleConnection: what the canvas sends while the mode is active

    public synchronized boolean isConnected() {
        return running;
    }

    public synchronized void disconnect() {
        running = false;
        notifyAll();
    }

    public void sendByte(byte b) {
        show("key " + (b & 0x7f) + ((b & 0x80) != 0 ? " press" : " release"));
    }

    protected void sendPortSwitch(short port) {
        show("KVM port " + port + " (not in remote desktop mode)");
    }

    public void sendMouse(boolean relative, int x, int y, int wheel, int buttons) {
        show("wheel " + wheel);
    }

    public void sendControl(byte value) {
        show("control " + value);
    }

    // ---- ScreenView: the canvas shows the stand-in

    public void setFrameSize(Dimension d) {
        size = d;
    }

    public void reset() {
    }

    public void updateScreen() {
        screenCanvas.repaint();
    }

    public void setReadabilityFilter(boolean enabled) {
    }

    public void paint(Graphics g, boolean scaled, Dimension viewSize) {
        Dimension s = scaled ? viewSize : size;
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, s.width, s.height);
        g.setColor(Color.orange);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        g.drawString("Remote desktop stand-in: no RDP client here", 10, 30);
        int y = 60;
        synchronized (received) {
            for (String line : received) g.drawString(line, 10, y += 20);
        }
    }
}
