package app.remoteconsole;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Client side of the e-RIC RFB connection. It opens the socket, runs the login handshake, reads
 * server replies field by field, and writes framed client messages. The send methods are
 * synchronized so that messages from different threads are not interleaved on the stream.
 */
public class DecoderState implements ConsoleConnection {
    private static final boolean debug = false;
    final String versionBanner = "e-RIC RFB ";

    static final int ACCESS_GRANTED = 0;  //access granted

    static final int ACCESS_PERMISSION_DENIED = 1;  //permission denied

    static final int ACCESS_EXCLUSIVE_DENIED = 2;  //exclusive access NOT allowed

    static final int ACCESS_SESSION_REFUSED = 3; //session refused

    static final int SERVICE_COMMANDER = 7;
    static final int SERVICE_REDIRECT_REPLY = 9;    // redirect reply
    static final int SERVICE_INSTRUCTIONS = 16;
    static final int SESSION_REFUSED_WITH_TEXT = 3;    // session refused with text
    static final int LOGIN_REFUSED = 128; // login refused
    static final int PASSWORD_CHANGED = 129; // password changed
    static final int PASSWORD_CHANGED_REPLY = 130;
    static final int DAEMON_DIR_MISSING = 131; // daemon rejects, dir does not exist
    static final int NO_MORE_SERVICES = 132; // no more services (free instances)


    static final int LOGIN_SUCCEEDED = 0;  //LoginSucceeded
    static final int LOGIN_FAILURE = 1;  //LoginFailure
    static final int LOGIN_RECONFIRM = 2;  //LoginReconfirm
    static final int LOGIN_PASSWORD_CHANGED = 3;  //PasswordChanged
    static final int LOGIN_PASSWORD_REFUSED = 4;  //PasswordRefused
    static final int LOGIN_IMPORT_RIGHT = 5;  //ImportRight
    static final int LOGIN_EXPORT_RIGHT = 6;  //ExportRight


    static final int EXT_MSG_128 = 128;
    static final int EXT_MSG_129 = 129;
    static final int EXT_MSG_130 = 130;
    static final int EXT_MSG_131 = 131;
    static final int EXT_MSG_132 = 132;
    static final int EXT_MSG_133 = 133;
    static final int MSG_CONTROL = 134;
    static final int MSG_TWO_STRINGS = 135;
    static final int MSG_TEXT = 136;
    static final int EXT_MOUSE_EVENT = 147; //extended mouse event
    static final int EXT_KEY_EVENT = 148; //extended key event
    static final int EXT_PIXEL_FORMAT_EVENT = 149; //extended pixel format event
    static final int AUTO_RESYNC = 150; //automatic screen buffer resync
    static final int CLIENT_SCALER_SETUP = 151; //client scaler setup
    static final int CLIENT_INTERNAL_COMMAND = 8;   //client internal command
    static final int VENDOR_DEFINED_MSG = 17;  //vendor defined msg (SetKeyboardInputType)

    static final int RAW_CMD_SERVER_TO_CLIENT = 137; // raw cmd server->client
    static final int RAW_CMD_CLIENT_TO_SERVER = 144; // raw cmd client->server
    static final int RESERVED_MSG = 145; // reserved
    static final int RAW_CMD_BYTE_IN_OUT = 146; // send raw cmd on byte in byte out
    static final int IDENTIFY_WINDOW = 152; // identify window
    static final int CAPTURE_SCREEN = 153; // capture screen
    static final byte SUBCODE_WINDOWS = 1; //windows sub code
    static final byte SUBCODE_MACINTOSH = 2; //macintosh sub code
    static final int SERVER_MESSAGE = 160;    //Server message
    static final int CLIENT_MESSAGE = 161;    // client message
    static final byte SERVER_MSG_BUFFER_UPDATE = 0;     //Indicate server buffer update
    public static final byte SERVER_MSG_RESYNC = 1;   //indicate server resync
    static final byte SERVER_MSG_CLIENT = 2; //indicate client message
    public static final byte SERVER_MSG_LATER = 3; //indicate message follows later
    static final byte SESSION_HIDDEN = 0;   // Session will be hidden by daemon
    static final byte SESSION_VISIBLE = 1;   // Session will be visible by daemon
    static final byte SESSION_AS_DAEMON = 2;   // As daemon
    static final byte ASPECT_4_3 = 3;   // 4:3
    static final byte ASPECT_16_9 = 4;   // 16:9
    static final byte ASPECT_16_10 = 5;   // 16:10
    static final int ENCODING_RAW = 1;   // Raw encoding
    static final int ENCODING_RE = 2;   // R.E. Encoding
    static final int ENCODING_COPY_RECT = 3;   // CopyRect Encoding
    static final int ENCODING_RRE = 4;   // RRE Encoding
    static final int ENCODING_HEXTILE = 5;   // Hextile encoding
    static final int ENCODING_ZRLE = 6;   // ZRLE
    static final int ENCODING_TIGHT = 7;   // Tight encoding
    static final int JPEG_QUALITY_0 = 0;   // JPEG quality level 0
    static final int JPEG_QUALITY_1 = 1;   // JPEG quality level 1
    static final int JPEG_QUALITY_2 = 2;   // JPEG quality level 2
    static final int RFB_ENHANCED = 0;   // RFB enhanced
    static final int KEYS_SPECIAL = 0;   // special keys
    static final int KEYS_PRINTABLE = 1;   // printable keys
    static final int SCALE_TO_FRAMEBUFFER = 0;   // scale to framebuffer size
    static final int SCALE_FIT_X_CROP_Y = 1;   // fit X, crop Y
    static final int SCALE_FIT_X_PAD_Y = 2;   // fit X, pad Y
    static final int PAD_ZERO = 4;   // zero padding
    static final int PAD_BORDER = 5;   // border padding
    static final int PAD_SOLID = 6;   // solid padding
    static final int SCALE_SEPARATE = 7;   // separate scaling
    static final int SAMPLING_OFF = 9;   // no client side (sub) sampling
    static final int SAMPLING_ON = 10;  // use client side (sub) sampling

    static final int MAX_UNSIGNED_BYTE = 255;
    static final int ENCODING_MINUS_256 = -256;       // RFB encodings
    static final int ENCODING_MINUS_254 = -254;       // RFB encodings
    static final int ENCODING_MINUS_252 = -252;       // RFB encodings
    static final int ENCODING_MINUS_250 = -250;       // RFB encodings
    static final int ENCODING_MINUS_249 = -249;       // RFB encodings
    static final int ENCODING_MINUS_248 = -248;       // RFB encodings
    static final int ENCODING_MINUS_247 = -247;       // RFB encodings

// additional RFB encodings for compression stage 0
    static final int STAGE0_FLAG_1 = 1;
    static final int STAGE0_FLAG_2 = 2;
    static final int STAGE0_FLAG_4 = 4;

// additional RFB encodings for compression stage 0
    static final int STAGE0_ENCODING_1 = 1;
    static final int STAGE0_ENCODING_2 = 2;
    static final int STAGE0_ENCODING_4 = 4;
    static final int STAGE0_ENCODING_8 = 8;
    static final int STAGE0_ENCODING_16 = 16;
    static final int STAGE0_ENCODINGS_3 = 3;
    static final int STAGE0_ENCODINGS_7 = 7;

// additional RFB encodings for compression stage 0
    static final int STAGE0_EXTRA_ENCODING = 8;

// additional RFB encodings for compression stage 1
    static final int STAGE1_EXTRA_ENCODING = 8;

// additional RFB encodings for tight encoding
    static final int TIGHT_ENCODING_10 = 10;
    static final int TIGHT_ENCODING_11 = 11;
    static final int TIGHT_ENCODING_12 = 12;
    static final int TIGHT_ENCODING_13 = 13;
    static final int TIGHT_ENCODING_15 = 15;
    static final int TIGHT_ENCODING_LAST = 15;
    static final int TIGHT_MODE_0 = 0;
    static final int TIGHT_MODE_1 = 1;
    static final int TIGHT_MODE_2 = 2;
    static final int TIGHT_MODE_12 = 12;
    static final int TIGHT_BLOCK_SIZE = 65536;

    static final int BPP32_ENCODING_1 = 1;         // encodings with 32 bit per pixel
    static final int BPP32_ENCODING_2 = 2;
    static final int BPP32_ENCODING_3 = 3;
    static final int BPP32_ENCODING_4 = 4;
    static final int BPP32_ENCODING_8 = 8;

// additional RFB encodings
    static final int EXTRA_ENCODING_6 = 6;
    static final int EXTRA_ENCODING_8 = 8;
    static final int EXTRA_ENCODING_16 = 16;

// size of TightPixel union in CompressionThread
    static final int TIGHT_PIXEL_SIZE = 12;

// boundary for switching into ZL mode
    static final int ZL_MODE_BOUNDARY = 127;

// maximal number of compression levels of tight encoder
    static final int MAX_TIGHT_COMPRESSION_LEVELS = 128;

// initial compression levels used in initialization of compression stage 0
    static final int STAGE0_LEVEL_8BPP = 0; // compression level for 8bpp mode
    static final int STAGE0_LEVEL_16BPP = 0; // compression level for 16bpp Mode
    static final int STAGE0_LEVEL_24BPP_LOW = 4; // compression level for 24bpp QualityLow Mode
    static final int STAGE0_LEVEL_24BPP_HIGH = 8; // compression level for 24bpp QualityHigh Mode

// initial compression levels
    static final int INIT_LEVEL_8BPP = 0; // compression level for 8bpp mode
    static final int INIT_LEVEL_16BPP_UP = 1; // compression level for 16/24/32bpp; Mode

// MessageCodeChannelLost
    static final byte CHANNEL_LOST = 0x01;
// MessageCodeChannelRestored
    static final byte CHANNEL_RESTORED = 0x02;

// Bit masks for client scaler settings
    static final byte SCALER_KEEP_ASPECT = 0x01; // keep aspect ratio
    static final byte SCALER_CLIP = 0x02; // clip image
    static final byte SIZE_DEFAULT = 0x00; // default size
    static final byte SIZE_HORIZONTAL_ASPECT = 0x01; // default horizontal aspect
    static final byte VIEW_SCALE_TO_WINDOW = 0x00; // scale to window
    static final byte VIEW_ZOOM_TO_PIXEL = 0x01; // zoom to pixel
    static final byte VIEW_ORIGINAL_SIZE = 0x02; // original size

    VideoSettings videoSettings = new VideoSettings();

    int serverMajorVersion;
    int serverMinorVersion;
    String serverName;

    int framebufferWidth;
    int framebufferHeight;
    int bitsPerPixel;
    int depth;
    boolean trueColour;
    boolean bigEndian;
    boolean serverFlag;
    int redMax;
    int greenMax;
    int blueMax;
    int redShift;
    int greenShift;
    int blueShift;

    int pendingLength;
    int cursorX;
    int cursorY;
    int rectX;
    int rectY;
    int rectWidth;
    int rectHeight;
    int encodingType;
    int reserved;

    boolean closed = false;
    boolean initDone = false;
    boolean tunnelled = false;
    String connectionType = "";

    String desktopName;
    String kbdLayout;
    String serverMessage;
    boolean sharedFlag;
    int messageCode;

    //Connection variables
    public ConnectionConfig profile;
    private PrintStream log;
    private Socket socket;
    private String lastError;

    public CountingInputStream input;
    public CountingOutputStream writer;

    DataOutputStream out;


    private boolean connected;

    String extensionName;
    String extensionValue;


    DecoderState(ConnectionConfig profile, PrintStream progressLogStream) {
        this.profile = profile;
        this.log = progressLogStream;
        this.connected = false;
    }


    public boolean isConnected() {
        return connected;
    }


    /**
     * Opens a socket by trying transports in a fixed order, then runs the handshake. Each read
     * consumes the next bytes the server sends, so the steps must follow the wire order exactly.
     * connected becomes true only after the whole handshake succeeds.
     */
    public void connect() throws IOException {
        log.println("RFB: construct RFB with the followig profile: " + profile);

        /*
         * Try for a connection in the priority order: Direct SSL, Direct or Tunnelled,
         * Fallback or Proxy (tunnel).
         */

        // try direct SSL connection, if allowed
        if (profile.noProxy || !profile.preferDirect) {
            // SSL is tried when proxying is disabled or direct is not preferred. With noProxy set,
            // this is the only attempt made.
            socket = connectSsl(profile.host, profile.sslPort);
        }

        // try direct non-SSL connection, if allowed
        if (socket == null && !profile.noProxy) {
            // Each later attempt runs only if every earlier one left socket null.
            socket = connectDirect(profile.host, profile.directPort);
        }

        // try HTTPS tunnel, if desired
        if (socket == null && !profile.noProxy && profile.proxyEnabled) {
            socket = connectTunnel(profile.proxyHost,
                    profile.proxyPort,
                    profile.host,
                    profile.directPort);
        }

        // try fallback, if some strange port has been set and direct is allowed
        if (socket == null && !profile.noProxy && !profile.preferDirect) {
            // Retries the same host on fallbackPort, and only when direct is not preferred.
            socket = connectDirect(profile.host, profile.fallbackPort);
        }

        // throw with the last error when socket is still null
        if (socket == null) {
            // lastError holds the message of the most recent attempt that recorded one. The tunnel
            // attempt never sets it.
            throw new IOException(lastError + " (no connect options left)");
        }

        try {
            writer = new CountingOutputStream(socket.getOutputStream());
            input = new CountingInputStream(new BufferedInputStream(socket.getInputStream(), 32768));
            out = new DataOutputStream(writer);

            String ipConnectTarget = null;
            // The optional target prefix goes out before the auth command, with only a trailing
            // comma as separator. Any norbox other than ipv4 or ipv6 sends no prefix.
            if (profile.norbox.equals("ipv4")) {
                ipConnectTarget = "IPV4TARGET=" + profile.norboxIpv4Target + ",";
            } else if (profile.norbox.equals("ipv6")) {
                ipConnectTarget = "IPV6TARGET=" + profile.norboxIpv6Target + ",";
            }
            if (ipConnectTarget != null)
                out.write(ipConnectTarget.getBytes("ISO-8859-1"));

            // The auth command is zero-padded to exactly 75 bytes. "e-RIC AUTH=" takes 11, so the
            // user name must fit in 64 ISO-8859-1 bytes or arraycopy throws.
            byte[] authCmd = ("e-RIC AUTH=" + profile.serverId).getBytes("ISO-8859-1");
            byte[] authCmdPadded = new byte[75];
            System.arraycopy(authCmd, 0, authCmdPadded, 0, authCmd.length);
            out.write(authCmdPadded);
            out.flush();

            // The first reply byte is either 3, meaning failure followed by a reason code, or the
            // 'e' that starts the version banner. readServerVersion checks that 'e'.
            byte version = (byte) readU8();
            if (version == 3) // failure
            {
                throw new IOException(failureReason(readSecurityType()));
            }

            readServerVersion(version);
            log.println("RFB: server supports protocol version "
                    + serverMajorVersion + "." + serverMinorVersion);

            // The value of this byte is discarded; it is read only to keep the stream aligned.
            readU8();

            serverName = readServerName();

            // Authentication ------------------------------------------------------------------
            readU8();

            // Fills sharedFlag, messageCode and serverMessage. connect stores these values but
            // does not check them.
            readServerMessage();

            // The client version is sent only after the server version, name and message have been
            // read.
            writeClientVersion();

            // ProtocolSessionInitialisation ---------------------------------------------------
            sendClientInit();

            // Discards one byte between the client init and the server init message.
            readU8();

            // read the server initialisation message
            readServerInit();

            // reset soTimeout
            socket.setSoTimeout(0);

            connected = true;
        } catch (IOException e) {
            // Closes the socket on any handshake failure before rethrowing, so connected stays
            // false.
            disconnect();
            throw e;
        }
    }


    /**
     * Establish a normal non-SSL socket connection to the server.
     */
    private Socket connectDirect(String host, int port) {
        String name = "" + host + ':' + port;
        log.println("RFB: trying connection to " + name);

        // try direct non-SSL connection
        Socket s = null;
        // Returns null on failure and records the exception message in lastError. tunnelled is
        // cleared only when the connection succeeds.
        try {
            s = new Socket(host, port);
            log.println("RFB: connected successfully to " + name);
            tunnelled = false;
            connectionType = "Norm";
        } catch (Exception e) {
            log.println("RFB: connect: " + e);
            log.println("RFB: connection FAILED to " + name);
            lastError = e.getMessage();
        }
        return s;
    }


    private Socket connectTunnel(String proxyHost, int proxyPort, String host, int port) {
        String target = "" + host + ':' + port;
        String proxy = "" + proxyHost + ':' + proxyPort;
        log.println("RFB: trying to TUNNEL over proxy " + proxy + " to " + target);

        // Unlike the other attempts, a failure here leaves lastError unchanged. Success marks the
        // connection as tunnelled.
        ProxySocket s = null;
        try {
            s = new ProxySocket(proxyHost, proxyPort, host, port);
            log.println("RFB: tunneled successfully to " + target);
            tunnelled = true;
            connectionType = "tunneld SSL";
        } catch (Exception e) {
            log.println("RFB: TUNNEL connect: " + e);
            log.println("RFB: TUNNEL connection FAILED to " + target);
        }
        return s;
    }


    private Socket connectSsl(String host, int port) {
        SSLConnectorBase connector = null;
        String implName = null;

        // Picks a connector implementation by runtime, newest first. If none matches, SSL is
        // reported unavailable and null is returned.
        if (RemoteConsoleApplet.isJava15OrLater())
            implName = "JSSE15";
        else if (RemoteConsoleApplet.isJava14OrLater())
            implName = "JSSE14";
        else if (RemoteConsoleApplet.isJava13OrLater())
            implName = "JSSE10";
        else if (RemoteConsoleApplet.isNetscape())
            implName = "NS";

        if (implName != null) {
            connector = SSLConnectorBase.newConnector(implName, log);
        }

        if (null == connector) {
            lastError = "no SSL implementation available";
            log.println("RFB: SSL: WARNING: " + lastError);
            return null;
        }
        // These flags are set before the connect attempt and stay set whether or not it yields a
        // socket. A later successful attempt overwrites them.
        tunnelled = true;
        connectionType = "SSL";

        Socket s = connector.connect(host, port);
        // The connector's error message becomes lastError, which is the thrown message if every
        // later attempt also fails.
        lastError = connector.errorMessage;

        return s;
    }


    //
// failureReason() - get the reason for a failure
//


    public static String failureReason(int reasonCode) {
        String reason;

        // Maps the reason code read after a failure byte to text. Unknown codes, including 0, give
        // an empty string, so the resulting exception message can be blank.
        switch (reasonCode) {
            case 1:
                reason = "no permission";
                break;
            case 2:
                reason = "exclusive access active";
                break;
            case 3:
                reason = "manually rejected";
                break;
            case 4:
                reason = "server password disabled";
                break;
            case 5:
                reason = "loopback connection is senseless";
                break;
            case 6:
                reason = "authentication failed";
                break;
            case 7:
                reason = "access to this kvm port denied";
                break;

            default:
                reason = "";
        }

        return reason;
    }

    public boolean isTunnelled() {
        return tunnelled;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void disconnect() {
        try {
            // In connect's failure path socket is always non-null. connected is cleared even when
            // close throws.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace(log);
        }
        connected = false;
    }


    /**
     * Expects the 16-byte banner "e-RIC RFB MM.mm" plus a newline, with firstByte already consumed
     * as the 'e'. Both numbers are two decimal digits; for example "01.02" gives major 1 and minor
     * 2.
     */
    void readServerVersion(byte firstByte) throws IOException {
        byte[] vsnStr = new byte[15];

        input.readFully(vsnStr);
        if (firstByte != 'e' ||
            vsnStr[0] != '-' || vsnStr[1] != 'R' || vsnStr[2] != 'I' ||
            vsnStr[3] != 'C' || vsnStr[4] != ' ' || vsnStr[5] != 'R' ||
            vsnStr[6] != 'F' || vsnStr[7] != 'B' || vsnStr[8] != ' ' ||
            vsnStr[9] < '0' || vsnStr[9] > '9' || vsnStr[10] < '0' || vsnStr[10] > '9' ||
            vsnStr[11] != '.' || vsnStr[12] < '0' || vsnStr[12] > '9' || vsnStr[13] < '0' || vsnStr[13] > '9' ||
            vsnStr[14] != 0x0A) {
            throw new IOException("Host " + profile.host + " hasn't a valid server version");
        }
        serverMajorVersion = ((vsnStr[9] - '0') * 10 + (vsnStr[10] - '0'));
        serverMinorVersion = ((vsnStr[12] - '0') * 10 + (vsnStr[13] - '0'));
    }

    void writeClientVersion() throws IOException {
        // send back a version number, integer.decimal followed by 0x0A
        String vsnStr = versionBanner + profile.protocolVersion + "\n";
        byte[] pcvb = new byte[16];
        byte[] vsnBytes = vsnStr.getBytes();
        out.write(vsnBytes);
        out.flush();
    }

    String readServerName() throws IOException {
        // Read the server name
        input.readUnsignedByte();
        return input.readUTF();
    }

    synchronized void sendCutText(String s) throws IOException {
        // Type 7 and a zero byte, then the text via writeUTF, which prefixes a 2-byte length. No
        // flush is issued here.
        byte[] msgBuf = new byte[2];
        msgBuf[0] = 7; //msg type
        out.write(msgBuf);
        out.writeUTF(s);
    }

    //
    // sendClientInit()
//

    void sendClientInit() throws IOException {
        // Two bytes: the shared flag as 1 or 0, then portId truncated to one byte.
        if (profile.shared)
            out.write(1);
        else
            out.write(0);
        byte sessionMode = (byte) profile.portId;
        out.write(sessionMode);
        out.flush();
    }


    //===============================================
    // Server Initialisation Message
    //
    void readServerInit() throws IOException {
        // server flag
        serverFlag = ((input.readUnsignedByte() != 0) ? true : false);
        // Read the framebuffer dimensions
        framebufferWidth = input.readUnsignedShort();
        framebufferHeight = input.readUnsignedShort();
        bitsPerPixel = input.readUnsignedByte();
        depth = input.readUnsignedByte();
        trueColour = ((input.readUnsignedByte() != 0) ? true : false);
        bigEndian = ((input.readUnsignedByte() != 0) ? true : false);
        redMax = input.readUnsignedShort();
        greenMax = input.readUnsignedShort();
        blueMax = input.readUnsignedShort();
        redShift = input.readUnsignedByte();
        greenShift = input.readUnsignedByte();
        blueShift = input.readUnsignedByte();
        // Three padding bytes complete the 21-byte init body. They must be consumed so that the
        // next read starts at the next message.
        byte[] bytepad = new byte[3];
        input.readFully(bytepad);

        // Marks the framebuffer size and pixel format fields as filled.
        initDone = true;
    }


    /**
     * Return one unsigned byte of data (0 .. 255). Use -1 to check for stream errors
     */
    int readU8() throws IOException {
        // The count is bumped by one before the read, even when read then returns -1 at end of
        // stream.
        input.addToCount(1);
        return input.read();
    }

    void readPendingLength() throws IOException {
        input.readByte(); // trash the reserved byte
        // Range 0..65535.
        pendingLength = input.readUnsignedShort();
    }

    // security response during login
    int readSecurityType() throws IOException {
        // readByte is signed, so codes above 127 come back negative and map to an empty failure
        // reason.
        return input.readByte();
    }

    //
// readRectHeader()
//
    void readRectHeader() throws IOException {
        // The header is 12 bytes: four unsigned 16-bit values, then a signed 32-bit encoding type.
        rectX = input.readUnsignedShort();
        rectY = input.readUnsignedShort();
        rectWidth = input.readUnsignedShort();
        rectHeight = input.readUnsignedShort();
        encodingType = input.readInt();
        if ((rectX + rectWidth > framebufferWidth) ||
                (rectY + rectHeight > framebufferHeight)) {
            // oversized rectangles are tolerated
        }
    }

    //
// readCursorPosition()
//
    void readCursorPosition() throws IOException {
        cursorX = input.readUnsignedShort();
        cursorY = input.readUnsignedShort();
    }

    //
// Read compact length (for JPEG tile).
// A compact length is encoded as follows: The highest bit of an encoded
// length byte indicates if there will be at least one more length byte.
// In the case of a two or three byte length, it contains the lower bits
// of the length. The low order bit becomes the high bit after each byte
// is read.
//
    int readCompactLength() throws IOException {
        // Worked example: bytes 0x90 0x4E give 0x10 | (0x4E << 7) = 16 + 9984 = 10000. A third
        // byte contributes all 8 bits at shift 14, so the maximum is 4194303.
        int b = input.readUnsignedByte();
        int l = b & 0x7f;
        if ((b & 0x80) != 0) {
            b = input.readUnsignedByte();
            l |= (b & 0x7f) << 7;
            if ((b & 0x80) != 0) {
                l |= (input.readUnsignedByte() & 0xff) << 14;
            }
        }
        return l;
    }

    /**
     * Skips 3 padding bytes, then reads a signed 32-bit length, which readLengthPrefixed rejects
     * if negative. The name is decoded with the platform default charset.
     */
    void readDesktopName() throws IOException {
        byte[] pad = new byte[3];
        input.readFully(pad);

        int nameSize = input.readInt();
        byte[] byteBuf = readLengthPrefixed(nameSize);
        desktopName = new String(byteBuf);
    }

    /**
     * Reads in chunks of at most 8192 bytes, so storage grows only with data actually received
     * rather than being allocated at the full declared length up front. A length of 0 returns an
     * empty array.
     */
    private byte[] readLengthPrefixed(int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    /**
     * Layout: one skipped byte, the name and value lengths (16-bit each, 0..65535), then the name
     * bytes and the value bytes, in that order.
     */
    void readExtensionInfo() throws IOException {
        input.readUnsignedByte();

        int nameSize = input.readUnsignedShort();
        int valueSize = input.readUnsignedShort();

        byte[] nameBuf = new byte[nameSize];
        byte[] valueBuf = new byte[valueSize];

        input.readFully(nameBuf, 0, nameSize);
        input.readFully(valueBuf, 0, valueSize);

        extensionName = new String(nameBuf);
        extensionValue = new String(valueBuf);
    }

    /**
     * Layout: a flag byte, where only value 1 sets sharedFlag, a 16-bit message code, a 16-bit
     * length, then that many text bytes.
     */
    void readServerMessage() throws IOException {
        sharedFlag = (((byte) input.readUnsignedByte() == 1) ? true : false);
        messageCode = input.readUnsignedShort();
        int msgSize = input.readUnsignedShort();

        byte[] msgBytes = new byte[msgSize];
        input.readFully(msgBytes, 0, msgSize);
        serverMessage = new String(msgBytes);
    }

    void readKbdLayout() throws IOException {
        // Layout: one skipped byte, a 16-bit length, then the layout name's bytes.
        input.readUnsignedByte();
        int nameSize = input.readUnsignedShort();
        byte[] nameBytes = new byte[nameSize];
        input.readFully(nameBytes, 0, nameSize);
        kbdLayout = new String(nameBytes);
    }

    /**
     * Fills videoSettings: one skipped byte, four 8-bit values, then eight 16-bit values, 21 bytes
     * in all.
     */
    void readVideoSettings() throws IOException {
        input.readUnsignedByte();
        videoSettings.brightness = input.readUnsignedByte();
        videoSettings.contrastRed = input.readUnsignedByte();
        videoSettings.contrastGreen = input.readUnsignedByte();
        videoSettings.contrastBlue = input.readUnsignedByte();
        videoSettings.clock = input.readUnsignedShort();
        videoSettings.phase = input.readUnsignedShort();
        videoSettings.horizontalOffset = input.readUnsignedShort();
        videoSettings.verticalOffset = input.readUnsignedShort();
        videoSettings.width = input.readUnsignedShort();
        videoSettings.height = input.readUnsignedShort();
        videoSettings.refreshRate = input.readUnsignedShort();
        videoSettings.verticalOffsetMax = input.readUnsignedShort();
    }

    void skipEncodings() throws IOException {
        // Discards exactly two bytes.
        input.readUnsignedByte();
        input.readUnsignedByte();
    }

    byte readByte() throws IOException {
        return input.readByte();
    }

    //
// sendFramebufferRequest(). Tell the server that we would like to
// receive '(x, y, w, h)' of data. If incremental == true, only
// send us changes. If incremental == false, send updates for every
// pixel.
//


    synchronized void sendFramebufferRequest(int x, int y, int w, int h, boolean incremental)
            throws IOException {
        // Ten bytes: type 3, the incremental flag, then x, y, w and h as big-endian 16-bit values.
        // Values above 65535 lose their high bits; for example w = 1280 is sent as 0x05 0x00.
        byte[] buf =
                {3, (byte) (incremental ? 1 : 0),
                        (byte) (x >> 8 & 0xff), (byte) (x & 0xff),
                        (byte) (y >> 8 & 0xff), (byte) (y & 0xff),
                        (byte) (w >> 8 & 0xff), (byte) (w & 0xff),
                        (byte) (h >> 8 & 0xff), (byte) (h & 0xff)};
        out.write(buf);
        out.flush();
    }

    //
// writeUpdateRequest()
//
    void writeUpdateRequest()
            throws IOException {
        sendFramebufferRequest(0, 0, framebufferWidth, framebufferHeight, false);
    }

    synchronized void sendPixelFormat(int bpp, int depth, boolean bigEndian,
                                      boolean trueColour, int redMax, int greenMax, int blueMax,
                                      int redShift, int greenShift, int blueShift) throws IOException {

        // A 20-byte message: type 0, three padding bytes, four single-byte format fields, three
        // big-endian 16-bit maxima, three shifts and three padding bytes.
        byte[] buf =
                {0,      // size zero (0 hex) message type
                        0, 0, 0, // padding
                        (byte) bpp, (byte) depth, (byte) (bigEndian ? 1 : 0),
                        (byte) (trueColour ? 1 : 0),
                        (byte) (redMax >> 8 & 0xff), (byte) (redMax & 0xff),
                        (byte) (greenMax >> 8 & 0xff), (byte) (greenMax & 0xff),
                        (byte) (blueMax >> 8 & 0xff), (byte) (blueMax & 0xff),
                        (byte) redShift, (byte) greenShift,
                        (byte) blueShift, 0, 0, 0};

        out.write(buf);
        out.flush();
    }

    //
// sendColourMap()
//
    synchronized void sendColourMap(int firstColour, int nColours, int[] r, int[] g, int[] b)
            throws IOException {
        // A six-byte header (type 1, a zero byte, 16-bit first index, 16-bit count), then six
        // bytes per colour with red, green and blue as big-endian 16-bit values. r, g and b must
        // each hold at least nColours entries; for example 256 colours give a 1542-byte message.
        byte[] buf = new byte[6 + nColours * 6];
        buf[0] = 1;// constant msg type;
        buf[2] = (byte) (firstColour >> 8 & 0xff);
        buf[3] = (byte) (firstColour & 0xff);
        buf[4] = (byte) (nColours >> 8 & 0xff);
        buf[5] = (byte) (nColours & 0xff);
        for (int i = 0; i < nColours; i++) {
            buf[6 + i * 6] = (byte) (r[i] >> 8 & 0xff);
            buf[6 + i * 6 + 1] = (byte) (r[i] & 0xff);
            buf[6 + i * 6 + 2] = (byte) (g[i] >> 8 & 0xff);
            buf[6 + i * 6 + 3] = (byte) (g[i] & 0xff);
            buf[6 + i * 6 + 4] = (byte) (b[i] >> 8 & 0xff);
            buf[6 + i * 6 + 5] = (byte) (b[i] & 0xff);
        }
        out.write(buf);
        out.flush();
    }

    //
// sendSetEncodings()
//
    synchronized void sendSetEncodings(int[] encodings, int nEncodings) throws IOException {
        // A four-byte header (type 2, a zero byte, 16-bit count), then each encoding as a
        // big-endian 32-bit value, so -256 goes out as 0xFFFFFF00. Only the first nEncodings
        // entries are sent.
        byte[] buf = new byte[4 + 4 * nEncodings];
        buf[0] = 2; // message type
        buf[2] = (byte) (nEncodings >> 8 & 0xff);
        buf[3] = (byte) (nEncodings & 0xff);

        for (int i = 0; i < nEncodings; i++) {
            buf[4 + 4 * i] = (byte) (encodings[i] >> 24 & 0xff);
            buf[5 + 4 * i] = (byte) (encodings[i] >> 16 & 0xff);
            buf[6 + 4 * i] = (byte) (encodings[i] >> 8 & 0xff);
            buf[7 + 4 * i] = (byte) (encodings[i] & 0xff);
        }
        out.write(buf);
        out.flush();
    }

    //
// sendMouse()
//
    public synchronized void sendMouse(boolean press, int x, int y, int deltaMouseWheel, int buttons)
            throws IOException {
        // Negative coordinates are clamped to 0 only for the type 5 message. The 0x93 form sends
        // them in two's complement; for example x = -1 goes out as 0xFF 0xFF.
        if (!press) {
            if (x < 0) x = 0;
            if (y < 0) y = 0;
        }
        byte[] buf =
                {(byte) (press ? EXT_MOUSE_EVENT : 5), (byte) buttons,
                        (byte) (x >> 8 & 0xff), (byte) (x & 0xff),
                        (byte) (y >> 8 & 0xff), (byte) (y & 0xff),
                        (byte) (deltaMouseWheel >> 8 & 0xff), (byte) (deltaMouseWheel & 0xff)};
        out.write(buf);
        out.flush();
    }


    int readU32() throws IOException {
        // Discards three bytes before the big-endian 32-bit value.
        input.readByte();
        input.readByte();
        input.readByte();
        return input.readInt();
    }

    synchronized void sendPingReply(int value) throws IOException {
        // Type 0x95, three zero bytes, then the value as a big-endian 32-bit value.
        byte[] buf = {(byte) 0x95, 0, 0, 0,
                (byte) (value >> 24 & 0xff), (byte) (value >> 16 & 0xff),
                (byte) (value >> 8 & 0xff), (byte) (value & 0xff)};
        out.write(buf);
        out.flush();
    }

    void skipPayload() throws IOException {
        // Skips one byte, then a payload whose length is given by the next 16-bit value (0..65535
        // bytes).
        input.readByte();
        byte[] payloadBuf = new byte[input.readUnsignedShort()];
        input.readFully(payloadBuf);
    }

    synchronized void sendExtensionByte(byte b) throws IOException {
        byte[] buf = {(byte) 0x97, b};
        out.write(buf);
        out.flush();
    }

    public synchronized void sendByte(byte b) throws IOException {
        byte[] buf = new byte[2];
        buf[0] = (byte) 4; // constant msg code
        buf[1] = b;
        out.write(buf);
        out.flush();
    }


    synchronized void writeSetting(String name, String value) throws IOException {
        byte[] nameBytes = name.getBytes();
        byte[] valueBytes = value.getBytes();
        int nameLength = nameBytes.length;
        int valueLength = valueBytes.length;

        // create the header
        byte[] buf = new byte[3];
        // Each length is sent in one byte, so name and value must each be under 256 bytes.
        buf[0] = (byte) MSG_TWO_STRINGS;
        buf[1] = (byte) nameLength;
        buf[2] = (byte) valueLength;
        // send the stuff
        out.write(buf);
        out.write(nameBytes, 0, nameLength);
        out.write(valueBytes, 0, valueLength);
        out.flush();
    }

    //
// sendControl()
//
    public synchronized void sendControl(byte b) throws IOException {
        byte[] buf = {(byte) MSG_CONTROL, b};
        out.write(buf);
        out.flush();
    }

    /**
     * Transmitt a text message to the rfb proxy for forwarding to the server
     * or for displaying in the console.
     */
    synchronized void sendTextMessage(String s) throws IOException {
        byte[] sBytes = s.getBytes();
        int sLength = sBytes.length;
        byte[] buf = new byte[2];
        buf[0] = (byte) MSG_TEXT;
        // The length is sent in one byte, so the text must be under 256 bytes.
        buf[1] = (byte) sLength;
        out.write(buf);
        out.write(sBytes, 0, sLength);
        out.flush();
    }

    /**
     * Send a 0x89 message carrying the KVM port to switch to.
     */
    synchronized void sendPortSwitch(short port) throws IOException {
        byte[] buf = new byte[4];
        // Four bytes: 0x89, a zero byte, then port in big-endian order.
        buf[0] = (byte) 0x89;
        buf[1] = (byte) 0x00;
        buf[2] = (byte) (port >> 8 & 0xff);
        buf[3] = (byte) (port & 0xff);
        out.write(buf);
        out.flush();
    }

    /**
     * Send a 0x90 message with the given type byte and a 16-bit value.
     */
    synchronized void sendEvent(
            byte messageType, short keyInfo) throws IOException {
        byte[] buf = new byte[4];
        buf[0] = (byte) 0x90;
        buf[1] = messageType;
        buf[2] = (byte) (keyInfo >> 8 & 0xff);
        buf[3] = (byte) (keyInfo & 0xff);
        out.write(buf);
        out.flush();
    }


    synchronized void sendKeyboardByte(byte b) throws IOException {
        byte[] buf = {(byte) 0x91, b};
        out.write(buf);
        out.flush();
    }

    synchronized void sendFence() throws IOException {
        byte[] buf = {(byte) 0x92};
        out.write(buf);
        out.flush();
    }

    public synchronized void sendRawByte(byte b) throws IOException {
        // HostSession sends the value 3 through this method on disconnect and on cleanup.
        byte[] buf = {(byte) 0xA0, b};
        out.write(buf);
        out.flush();
    }
}
