package app.remoteconsole;

/**
 * The settings of one connection, built from the applet parameters by
 * RemoteConsoleApplet.createConfig and read by DecoderState, RfbViewer and the renderers.
 */
public class ConnectionConfig {
    /**
     * Fields are public and unchecked; a field that is never set keeps the default given here, so
     * readers see 443, 3389 or "no" rather than zero or null.
     */
    public String host;
    public String realHost;
    public int directPort;
    /**
     * The standard HTTPS port by default.
     */
    public int sslPort = 443;
    public int fallbackPort;
    /**
     * The standard RDP port by default.
     */
    public int rdpPort = 3389;
    public String serverId;

    // "ipv4", "ipv6" or "no"
    public String norbox = "no";
    public String norboxIpv4Target;
    public String norboxIpv6Target;

    public String proxyHost;
    public int proxyPort;
    public boolean proxyEnabled = false;
    // SSL is the only attempt (SSL=force).
    public boolean noProxy = false;
    // Plain before SSL; SSL=try clears it.
    public boolean preferDirect = true;

    // Makes the 16-byte client banner.
    public String protocolVersion = "01.00";
    public int portId;
    public boolean shared = true;

    public int selectedEncoding;
    // compression level: 0..9, 10 = video optimized
    public int advEncIndCr;
    // colour depth index: 0 = 16 bit, 1 = 8 bit, 2..5 = 4 bit colour/grey, 2 and 1 bit
    public int advEncIndCd = 1;
    // bits per pixel of the 8-bit renderer's pixel format: 8, 4, 3, 2 or 1
    public int pixelFormat = 8;
    // Encoding 9 is requested: the renderer keeps its tile cache.
    public boolean tilingEnabled;
    public int[] encodings;

    public String rdpUsername;
    public String rdpPassword;
}
