/*
 * Runs the client side of an RFB session on a connection thread. The DecoderState session reads
 * and writes the protocol, and a DisplayBase renderer draws the decoded rectangles onto the screen
 * canvas. readMessageType first sets the encodings and the frame size, then loops over server
 * messages: framebuffer updates, mode changes, chat text and extension commands. The loop ends
 * when a type 3 message returns the next security type, or when an IOException is thrown. While
 * rectangles are read, a 300 ms ActionTimer sets forceUpdate from its own thread so that long
 * updates are painted part-way through. When updatePending is set, the next update switches
 * between the indexed and byte-colour renderers according to advEncIndCd, reusing cached
 * instances.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Maintains an RFB connection to a remote server.
 */
public class RfbViewer extends ConnectionThread implements ActionListener {
    /**
     * The same object as connectionState from the superclass; each constructor sets both together.
     */
    DecoderState session;
    /**
     * The renderer in use; updateRenderer may replace it with one of the two cached renderers.
     */
    DisplayBase renderer = null;
    DisplayBase cachedRenderer = null;
    DisplayBase cachedByteRenderer = null;
    /**
     * When true, the next framebuffer update ends with a renderer check, a resend of the encodings
     * and a full, non-incremental request.
     */
    boolean updatePending = false;
    Dimension lastSize;
    static final int UPDATE_INTERVAL = 300;
    /**
     * Written by the timer thread and read by the connection thread, hence volatile.
     */
    private volatile boolean forceUpdate = false;
    private ActionTimer updateTimer;

    public RfbViewer(ConnectionThread parent, ConnectionConfig config) {
        super(parent, config);
        renderer = createRenderer(this.screenCanvas, config.advEncIndCd == 0);
        this.connectionState = session = new DecoderState(config, logStream);
        updateTimer = new ActionTimer(UPDATE_INTERVAL, this);
    }

    public RfbViewer(ServerConsolePanelBase serverView, RemoteConsolePanel renderSurface, ChatDialog chatDialog,
                     StatisticsReporter statsReporter, VideoSettingsFrame videoSettingsFrame, MouseHandler mouseHandler,
                     MouseHandler accelMouseHandler, PrintStream logger, ConnectionConfig config) {
        super(serverView, renderSurface, chatDialog, statsReporter, videoSettingsFrame, mouseHandler,
                accelMouseHandler, logger, config);
        connectionState = session = new DecoderState(config, logger);
        renderer = createRenderer(renderSurface, config.advEncIndCd == 0);
        updateTimer = new ActionTimer(UPDATE_INTERVAL, this);
        // Only this constructor turns on the frames-per-second display.
        statsReporter.setShowFps(true);
    }

    /**
     * Returns the renderer current at call time; a reference the caller keeps does not follow a
     * later renderer switch.
     */
    public ScreenView getScreenView() {
        return renderer;
    }

    public DecoderState getSession() {
        return session;
    }

    protected void process(int code) {
        // Logs the reason that DecoderState.failureReason gives for the code.
        logStream.println(protocolName() + ": terminated: " + DecoderState.failureReason(code));
    }

    protected void connect() throws IOException {
        session.connect();
    }

    protected void onDisconnect() {
        panel.onDisconnected(this);
    }

    protected void cleanup() {
        // Stops the redraw timer and resets the renderer, calls refreshAll on the child connection
        // if there is one, and only then tells the panel.
        updateTimer.stop();
        renderer.reset();
        if (childThread != null) {
            childThread.refreshAll();
        }
        panel.onDisconnected(this);
    }

    /**
     * Points every shared view at this session: renderer, chat, mouse handlers, statistics, video
     * window and canvas. The secondary mouse handler and the video window are optional and skipped
     * when null.
     */
    public void refreshAll() {
        renderer.setFrameConfig(session);
        chatWindow.setSession(session);
        primaryMouse.setSession(session);
        if (secondaryMouse != null) {
            secondaryMouse.setSession(session);
        }
        statsReporter.start(session.input, session.writer);
        if (videoPanel != null) {
            videoPanel.setConnection(session);
        }
        screenCanvas.setConnection(this);
        logStream.println(screenCanvas);
    }

    public void actionPerformed(ActionEvent e) {
        // The timer callback only raises the flag; readRectangles does the repaint on the
        // connection thread.
        forceUpdate = true;
    }

    /**
     * Encodings are sent every time. When the flag is false, only encodings and scaling are set up
     * and no framebuffer request is sent; readMessageType uses this at start-up.
     */
    public void updateFramebuffer(boolean requestUpdate) throws IOException {
        // Sends the configured encodings, then sets the renderer to true-colour format and applies
        // the tiling setting from config.
        session.sendSetEncodings(config.encodings, config.encodings.length);
        renderer.setTrueColorFormat();
        if (config.tilingEnabled) {
            renderer.setTilesEnabled(true);
        } else {
            renderer.setTilesEnabled(false);
        }
        if (requestUpdate) {
            // Asks for the whole framebuffer; false means not incremental.
            session.sendFramebufferRequest(0, 0, session.framebufferWidth, session.framebufferHeight, false);
        }
    }

    protected void sendByte(byte keycode) throws IOException {
        session.sendByte(keycode);
    }

    protected void sendPortSwitch(short port) throws IOException {
        session.sendPortSwitch(port);
    }

    private void resizeFrame(boolean repackRequired) {
        // Records the session's framebuffer size and passes it to the canvas and the panel.
        // repackRequired is true at start-up and false when a resize message arrives.
        lastSize = new Dimension(session.framebufferWidth, session.framebufferHeight);
        screenCanvas.setDesktopSize(lastSize, repackRequired);
        panel.setDesktopSize(session.framebufferWidth, session.framebufferHeight);
        refreshStatus();
    }

    protected void refreshStatus() {
        // Only switches host direct mode on; a false serverFlag leaves the panel's current mode
        // unchanged.
        if (session.serverFlag) {
            panel.setHostDirectMode(true);
        }
    }

    protected void handleCommand() {
        // Acts on one name/value pair read by readExtensionInfo; nothing happens if either is
        // null. Names are matched case-insensitively and values exactly, so exclusive_mode counts
        // as active only for "active", and rdp_enabled counts as on only for "yes".
        if (session.extensionName != null && session.extensionValue != null) {
            String command = session.extensionName.toLowerCase();
            String parm = session.extensionValue;
            if (command.equals("exclusive_mode")) {
                if (parm.equals("active")) {
                    panel.setExclusiveActive(true);
                } else {
                    panel.setExclusiveActive(false);
                }
            } else if (command.equals("rc_users")) {
                System.out.println("rc_users: " + parm);
                // rc_users and wlan_quality values must be decimal integers; any other value
                // throws NumberFormatException out of the message loop.
                panel.setUserCount(Integer.parseInt(parm));
            } else if (command.equals("wlan_quality")) {
                panel.updateWlanQuality(Integer.parseInt(parm));
            } else if (command.equals("rdp_exit")) {
                panel.leaveRdpMode();
            } else if (command.equals("rdp_enabled")) {
                if (parm.equals("yes")) {
                    panel.setRemoteDesktopEnabled(true);
                } else {
                    panel.setRemoteDesktopEnabled(false);
                }
            } else if (command.equals("rdp_username")) {
                // RDP credentials are only stored in config here.
                config.rdpUsername = parm;
            } else if (command.equals("rdp_password")) {
                config.rdpPassword = parm;
            } else {
                System.out.println("got unknown RFB command: " + command);
            }
            return;
        }
    }

    protected void updateRenderer() throws IOException {
        DisplayBase newRenderer;
        if (updatePending) {
            Dimension oldSize = renderer.size;
            // Picks the renderer that matches the current advEncIndCd. Each kind is created only
            // the first time, because createRenderer fills the cache fields.
            if (config.advEncIndCd == 0) {
                if (cachedRenderer == null) {
                    cachedRenderer = createRenderer(this.screenCanvas, true);
                }
                newRenderer = cachedRenderer;
            } else {
                if (cachedByteRenderer == null) {
                    cachedByteRenderer = createRenderer(this.screenCanvas, false);
                }
                newRenderer = cachedByteRenderer;
            }
            // On a switch, the new renderer takes over the canvas with the session's frame config
            // and the previous renderer's size, so the picture keeps its size until the full
            // update below redraws it.
            if (renderer != newRenderer) {
                System.out.println("Switching to new RFB Renderer: " + newRenderer);
                renderer = newRenderer;
                screenCanvas.setScreen(renderer);
                renderer.setFrameConfig(session);
                renderer.setFrameSize(oldSize);
            }
            // Resends the encodings and asks for the whole screen, then sends a fence. Clearing
            // the flag limits this to one round per request.
            updateFramebuffer(true);
            session.sendFence();
            updatePending = false;
        } else {
            // Otherwise only the next incremental update is requested.
            session.sendFramebufferRequest(0, 0, session.framebufferWidth, session.framebufferHeight, true);
        }
    }

    /**
     * Both request helpers cover the whole framebuffer. A last argument of true asks only for
     * areas changed since the last update; false asks for everything.
     */
    void requestIncrementalUpdate() throws IOException {
        session.sendFramebufferRequest(0, 0, session.framebufferWidth, session.framebufferHeight, true);
    }

    void requestFullUpdate() throws IOException {
        session.sendFramebufferRequest(0, 0, session.framebufferWidth, session.framebufferHeight, false);
    }

    /**
     * Decodes every rectangle of one framebuffer update. pendingLength rectangles follow, and each
     * header sets the position, the size and encodingType, whose number selects the renderer call.
     * Any other encoding number throws IOException, which ends the message loop.
     */
    protected void readRectangles() throws IOException {
        Stopwatch fpsTimer = new Stopwatch();
        int rectanglesSinceReset = 0;
        // The timer runs only while this update is being read.
        updateTimer.start();
        session.readPendingLength();
        statsReporter.countFrame();
        for (int i = 0; i < session.pendingLength; i++) {
            session.readRectHeader();
            switch (session.encodingType) {
                case 0:
                    renderer.drawRawRect(session.rectX, session.rectY, session.rectWidth, session.rectHeight);
                    break;
                case 1:
                    // Reads cursorX and cursorY, which copyRect takes as the source position for
                    // the area copied to the rectangle.
                    session.readCursorPosition();
                    renderer.copyRect(session.cursorX, session.cursorY, session.rectX, session.rectY,
                            session.rectWidth, session.rectHeight);
                    break;
                case 5:
                    renderer.decodeHextile(session.rectX, session.rectY, session.rectWidth, session.rectHeight);
                    break;
                case 7:
                    renderer.decodeTight(session.rectX, session.rectY, session.rectWidth, session.rectHeight);
                    break;
                case 9:
                    renderer.decodeTightRect(session.rectX, session.rectY, session.rectWidth, session.rectHeight);
                    break;
                case 10:
                    renderer.drawTiledRect(session.rectX, session.rectY, session.rectWidth, session.rectHeight);
                    break;
                default:
                    throw new IOException("Unknown RFB rectangle encoding " + session.encodingType);
            }
            // Once the timer has fired, the screen is repainted between rectangles, so an update
            // that takes longer than 300 ms shows partial progress.
            if (forceUpdate) {
                renderer.updateScreen();
                forceUpdate = false;
            }
        }
        updateTimer.stop();
        renderer.updateScreen();
        if (fpsLogging) {
            rectanglesSinceReset++;
            if (rectanglesSinceReset == 10) {
                long elapsedMs = fpsTimer.elapsedMillis();
                if (elapsedMs == 0) {
                    elapsedMs = 1;
                }
                logStream.println(" fps=" +
                        ((1000.0 * ((float) rectanglesSinceReset)) / ((float) elapsedMs)) + " t=" +
                        (elapsedMs / ((long) rectanglesSinceReset)) + "ms" + " c=" + rectanglesSinceReset);
                fpsTimer.start();
                rectanglesSinceReset = 0;
            }
        }
    }

    /**
     * With no renderer change pending, the next incremental request is sent before this update is
     * read, so the server already holds it while the rectangles are decoded. With a change
     * pending, no request is sent first; updateRenderer sends a full request after the rectangles
     * are drawn.
     */
    protected void processUpdate() throws IOException {
        if (!updatePending) {
            requestIncrementalUpdate();
            readRectangles();
            return;
        }
        readRectangles();
        updateRenderer();
    }

    protected int readMessageType() throws IOException {
        // Start-up before the loop: encodings without a request, the frame size with repacking,
        // then decodeUpdate and a title built from the session's shared flag and server message.
        updateFramebuffer(false);
        logStream.println("Console: rendering " + this.renderer);
        resizeFrame(true);
        this.renderer.decodeUpdate();
        this.renderer.setTitle(this.session.sharedFlag, this.session.serverMessage, this.session.messageCode);
        while (true) {
            // Each pass reads one type byte and handles that whole message before the next byte is
            // read, so every handler must consume exactly its own message.
            int type = this.session.readU8();
            switch (type) {
                case 0:
                    processUpdate();
                    break;
                case 1:
                    // Colour map messages are not supported and end the session with an
                    // IOException.
                    throw new IOException("Can't handle SetColourMapEntries message");
                case 2:
                    Toolkit.getDefaultToolkit().beep();
                    break;
                case 3:
                    // The only return from the loop: RDP mode is left, and the security type read
                    // next from the stream is returned.
                    panel.leaveRdpMode();
                    return this.session.readSecurityType();
                case 7:
                    // The text read is shown in the chat window, which opens if it was closed.
                    this.chatWindow.appendMessage(this.session.readServerName());
                    break;
                case 8:
                    // Read in full; shown only where the console has a video settings window.
                    this.session.readVideoSettings();
                    if (this.videoPanel != null) {
                        this.videoPanel.updateFromState(this.session.videoSettings);
                    }
                    break;
                case 9:
                    this.session.readKbdLayout();
                    this.panel.setKbdLayout(this.session.kbdLayout);
                    break;
                case 16:
                    this.session.readServerMessage();
                    this.renderer.setTitle(this.session.sharedFlag, this.session.serverMessage,
                            this.session.messageCode);
                    break;
                case 17:
                    this.session.skipEncodings();
                    break;
                case 132:
                    this.session.readExtensionInfo();
                    handleCommand();
                    break;
                case 148:
                    // The value read is discarded and the reply always carries 0. A failed reply
                    // is only logged, and the loop continues.
                    this.session.readU32();
                    try {
                        this.session.sendPingReply(0);
                        break;
                    } catch (Exception e) {
                        this.logStream.println("Can't write pingresponse: " + e);
                        break;
                    }
                case 150:
                    // Byte 1 is sent before the payload is skipped, and byte 2 after it.
                    this.session.sendExtensionByte((byte) 1);
                    this.session.skipPayload();
                    this.session.sendExtensionByte((byte) 2);
                    System.out.println("Bandwidth measurement done.");
                    break;
                case 128:
                    // The old size is kept for comparison after readServerInit: with tiling on, a
                    // change from 1024x768 to 800x600 releases unused tiles, while a repeated
                    // 1024x768 does not. The frame is resized without repacking.
                    int w = this.session.framebufferWidth;
                    int h = this.session.framebufferHeight;
                    this.session.readServerInit();
                    resizeFrame(false);
                    if (this.config.tilingEnabled && (w != this.session.framebufferWidth
                            || h != this.session.framebufferHeight)) {
                        this.renderer.releaseUnusedTiles();
                    }
                    break;
                case 131:
                    this.session.readDesktopName();
                    this.logStream.println(this.session.desktopName);
                    break;
                case 161:
                    // Mode reports: values 0 to 2 set or clear RDP mode, and values 3 to 5 set or
                    // clear host direct mode. Other values are ignored.
                    switch (this.session.readByte()) {
                        case 0:
                            this.logStream.println("Entered RDP Mode");
                            this.panel.setRdpActive(true);
                            break;
                        case 1:
                            this.logStream.println("Left RDP Mode - switching back to RFB Mode");
                            this.panel.setRdpActive(false);
                            break;
                        case 2:
                            this.logStream.println("RDP Mode not available");
                            this.panel.setRdpActive(false);
                            break;
                        case 3:
                            this.logStream.println("Entered Host Direct Mode");
                            this.panel.setHostAccelMode(true);
                            break;
                        case 4:
                            this.logStream.println("Left Host Direct Mode");
                            this.panel.setHostAccelMode(false);
                            break;
                        case 5:
                            this.logStream.println("Host Direct Mode not available");
                            this.panel.setHostAccelMode(false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    // Any other message type ends the loop with an IOException.
                    throw new IOException("Unknown RFB message type " + type);
            }
        }
    }

    /**
     * Also stores the result in the cache field for its colour kind, so updateRenderer reuses it
     * instead of building a second one. indexed is true when advEncIndCd is 0.
     */
    private DisplayBase createRenderer(Component canvas, boolean indexed) {
        DisplayBase created;
        // On Java 1.4 or later, indexed colour gets VolatileImagePanel and byte colour gets
        // J14ByteColorRFBRenderer; older runtimes get RenderPanel or J11ByteColorRFBRenderer.
        if (indexed && RemoteConsoleApplet.isJava14OrLater()) {
            created = new VolatileImagePanel(canvas);
            cachedRenderer = created;
        } else if (indexed) {
            created = new RenderPanel(canvas);
            cachedRenderer = created;
        } else if (RemoteConsoleApplet.isJava14OrLater()) {
            created = new J14ByteColorRFBRenderer(canvas);
            cachedByteRenderer = created;
        } else {
            created = new J11ByteColorRFBRenderer(canvas);
            cachedByteRenderer = created;
        }
        return created;
    }

    public String toString() {
        // Reports the session's connection type, or "not connected" when connectionState is null.
        if (this.connectionState == null) {
            return "not connected";
        }
        return this.session.getConnectionType();
    }
}
