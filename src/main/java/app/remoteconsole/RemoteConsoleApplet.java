/*
 * Reads applet parameters into two connection configs and a set of console options, builds a
 * console panel from the factory and shows it either embedded in the applet or in its own frame.
 * init parses the Java version into statics used by the isJava...OrLater checks, builds the
 * primary config from PORT and APPLET_ID and a secondary one from SRV_ID and SRV_PORT, calls
 * panel.setup, and only then applies the primary config. In frame mode the applet area paints a
 * background, a logo and a connection status line, and a click on it opens the logo URL. destroy
 * closes the frame or the panel and shuts down TimerThread.
 */
package app.remoteconsole;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import nn.pp.rckbd.KbdFactory;

public class RemoteConsoleApplet extends Applet{

 
    // Configuration
    ConnectionConfig primaryConfig;
    /**
     * Null when SRV_ID is absent or empty; passed to panel.setup as it is.
     */
    ConnectionConfig secondaryConfig;

    ServerConsolePanelBase panel;
	/**
	 * Non-null only when InFrame is "yes"; destroy uses it to choose between closing the frame and
	 * closing the panel.
	 */
	RemoteConsoleFrame	   frame = null;

    // Cope with idiosyncrasies of different Java runtimes.
    private static int javaMajor;
    private static int javaMinor;
    private static String javaVendor;

    static  {
    	// Until init runs, major and minor stay 0, so every isJava...OrLater check returns false.
    	javaMajor = 0;
    	javaMinor=0;
    	javaVendor= "";
    }

    private Image logoImage = null;
    private Image logoOffImage = null;
    private URL logoUrl = null;
    boolean inFrame;
    private boolean connected = false;

    private Color bgColor;
    private String connectingText = "Remote Console connecting...";
    private String connectedText = "Remote Console connected!";
    private String disconnectedText = "Remote Console disconnected!";
    /**
     * Sentinel telling paint to recompute textX; setConnected resets to it because the status text
     * changes.
     */
    private final static int UNSET = 9999;
    private int textX = UNSET;

	private String boardName;

    public boolean wlanEnabled = false;

	public RemoteConsoleApplet()
	{
	    // Enabling mouse events lets processMouseEvent receive clicks and enter/exit events
	    // without a registered listener.
	    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}


    public void init() {
		// setup kbd factory (e.g. applet) context
		KbdFactory.applet_codebase = getCodeBase();
		
	    String jvers = System.getProperty("java.version");
	    javaVendor = System.getProperty("java.vendor");
	    try {
		// Example: "1.8.0_292" gives major 1 and minor 8; "1.4" has no second dot, so i2 becomes
		// the length and minor is 4. A version with no dot makes substring(0, -1) throw, the catch
		// swallows it and both stay 0.
		int i1 = jvers.indexOf('.');
		javaMajor = Integer.valueOf(jvers.substring(0, i1)).intValue();
		int i2 = jvers.indexOf('.', i1+1);
		if(i2<0) i2 = jvers.length();
		javaMinor = Integer.valueOf(jvers.substring(i1+1, i2)).intValue();
	    } catch(Exception ex) {
	    }

	    System.out.println("rca init: java.vender="+javaVendor+" java.version="+jvers
			 +" major="+javaMajor+" minor="+javaMinor);

		setLayout(new BorderLayout());
		primaryConfig = createConfig(false);
		secondaryConfig = createConfig(true);
		boardName = getParameter("BOARD_NAME");
		if ( boardName == null )
			boardName = "";
		// With isEncoded false, empty values are kept, so index n of each array comes from the
		// parameter prefix plus n.
		String[] hotkeys = getHotkeys("hotkey_", false);
		String[] hotkeyCodes = getHotkeys("hotkeycode_", false);
		String[] hotkeyNames = getHotkeys("hotkeyname_", false);
		// Falls back to 100 ms when hotkeypause is missing or not a number, since parseInt throws
		// in both cases.
		int hotkeyPause = 100; try { hotkeyPause = Integer.parseInt(getParam("hotkeypause", false));} catch(Exception ex) {}
		
		boolean monitorOnly = false;
		boolean monitorRevertable = true;
		String monitorMode = getParameter("MONITOR_MODE");
		if(monitorMode!=null) {
		    // "yes" gives monitor-only mode that can be switched off; "sticky" gives monitor-only
		    // mode that cannot; any other value leaves it off.
		    if(monitorMode.equals("yes")) {
			monitorOnly = true;
		    } else if(monitorMode.equals("sticky")) {
			monitorOnly = true;
			monitorRevertable = false;
		    }
		}

		boolean exclusiveOn = false;
		boolean exclusiveAllowed = false;
		// "on" and "off" offer the Exclusive Access item, starting on or off. "sticky" and "no"
		// offer no item and keep exclusive access on or off. Absent or other values mean off, no item.
		String exclusivePermParam = getParameter("EXCLUSIVE_PERM");
		if(exclusivePermParam!=null) {
			if(exclusivePermParam.equals("on")) {
				exclusiveAllowed = true;
				exclusiveOn = true;
			} else if(exclusivePermParam.equals("off")) {
				exclusiveAllowed = true;
				exclusiveOn = false;
			} else if(exclusivePermParam.equals("sticky")) {
				exclusiveAllowed = false;
				exclusiveOn = true;
			} else if(exclusivePermParam.equals("no")) {
				exclusiveAllowed = false;
				exclusiveOn = false;
			}
		}
		
		String localCursorParam = getParameter("LOCAL_CURSOR");
		String mousesyncKeyParam = getParameter("MOUSESYNC_KEY");
		String mousesyncKeycodeParam = getParameter("MOUSESYNC_KEYCODE");

		String wlan = getParam("WLAN_ENABLED", false);
	    if(wlan!=null && wlan.equals("yes")) wlanEnabled = true;

		boolean exclusiveMouse = false;
		String exclusiveMouseParam = getParameter("EXCLUSIVE_MOUSE");
		if(exclusiveMouseParam!=null && exclusiveMouseParam.equals("yes")) {
		    exclusiveMouse = true;
		}

		//
		// view settings
		//
		
		String vsPermStdParam = getParameter("VS_PERM_STD");
		String vsPermAdvParam = getParameter("VS_PERM_ADV");
		int vsPermLevel = 0;
		// VS_PERM_ADV "yes" wins with level 2 regardless of VS_PERM_STD; VS_PERM_STD "yes" alone
		// gives 1; otherwise 0.
		if(vsPermAdvParam!=null && vsPermAdvParam.equals("yes")) {
		    vsPermLevel = 2;
		} else if(vsPermStdParam!=null && vsPermStdParam.equals("yes")) {
		    vsPermLevel = 1;
		}

		boolean media_pass = false;
		String pMediaPass = getParameter("USE_IIP");
		if(pMediaPass!=null && pMediaPass.equals("yes")) {
		    media_pass = true;
		}

		boolean rdp_enabled = false;
		boolean rdp_kvm_enabled = false;
		String rdpEnabledParam = getParameter("RDP_ENABLED");

		if(rdpEnabledParam!=null && rdpEnabledParam.equals("yes")) {
			rdp_enabled = true;
		}

		String rdpKvmEnabledParam = getParameter("RDP_KVM_ENABLED");

		if(rdpKvmEnabledParam!=null && rdpKvmEnabledParam.equals("yes")) {
			rdp_kvm_enabled = true;
		}

		String inframe = getParameter("InFrame");
		if(inframe!=null && inframe.equals("yes")) {
			inFrame = true;
		} else {
			inFrame = false;
		}
		// wait until the locale can be queried
		int i = 0;
		// Up to 10 attempts 500 ms apart, about 5 seconds at most, because getLocale throws
		// IllegalComponentStateException while the applet has no locale to report.
		while( i < 10 )
		{
			try
			{
				getLocale();
				break;	// OK
			}
			catch(IllegalComponentStateException e)
			{
				try { Thread.sleep(500); } catch(Exception e2){ }
			}
			i ++;
		}
		panel = ConsolePanelFactory.createConsolePanel();
		
		panel.setup(this, boardName, secondaryConfig, hotkeys, hotkeyCodes, hotkeyNames, hotkeyPause, monitorOnly, monitorRevertable, 
			exclusiveOn, exclusiveAllowed, getLocale(), mousesyncKeyParam, mousesyncKeycodeParam, localCursorParam, exclusiveMouse, vsPermLevel, media_pass,
			rdp_enabled, rdp_kvm_enabled, false);
		
		if(inFrame) {
			// start viewer frame
			frame = new RemoteConsoleFrame(this, boardName, panel);
			String url = getParameter("OnCloseURL");
			if(url!=null) frame.setOnCloseUrl(url, getParameter("OnCloseURLTarget"));
			// addNotify creates the frame's native peer before pack computes its size.
			frame.addNotify();
			panel.updateKbdPanelSide();
			frame.pack();
			frame.show();

		    // setup colors etc.
		    try {
			    // Drops the first character and reads the rest as hex, so "#ffffff" becomes
			    // 0xffffff. A missing bgcolor throws here, and the outer catch then skips loading
			    // both logos and the logo URL.
			    String bgstr = getParameter("bgcolor").substring(1);
			    bgColor = new Color(Integer.valueOf(bgstr, 16).intValue());
			    // make images
			    try {
				bgstr = getParameter("logo");
				if(bgstr!=null && bgstr.length()>0) {
				    // Logo paths are resolved relative to the applet's code base.
				    URL imgUrl = new URL(getCodeBase(), bgstr);
				    System.out.println(imgUrl);
				    logoImage = getImage(imgUrl);
				}
			    } catch(MalformedURLException ex) {
			    }
			    try {
				bgstr = getParameter("logo_off");
				if(bgstr!=null && bgstr.length()>0) {
				    URL imgUrl = new URL(getCodeBase(), bgstr);
				    System.out.println(imgUrl);
				    logoOffImage = getImage(imgUrl);
				}
			    } catch(MalformedURLException ex) {
			    }
			    try {
				// A malformed or missing logourl leaves logoUrl null, which turns off the click
				// handling and hand cursor in processMouseEvent.
				logoUrl = new URL(getParameter("logourl"));
			    } catch(MalformedURLException ex) {
			    }
			} catch(Exception ex) {
			    System.out.println("rca: ERROR: "+ex);
			}
		} else {
			// start viewer in applet
			add(panel, BorderLayout.CENTER);
			panel.updateKbdPanelSide();
			// The embedded panel is sized to the applet's current area.
			panel.resizeToFit(new Dimension(getSize()));
		}
		
		// Settings are applied only after the panel is set up and placed.
		panel.applySettings(primaryConfig);
    }

    public void start() {
	System.out.println("rca: start...");
    }

    public void stop() {
	System.out.println("rca: stop...");
    }

    public void destroy() {
	System.out.println("rca: destroy...");
	if(frame!=null) frame.closeConsole();
	else panel.close();
	
	panel = null;
	if(logoImage!=null) logoImage.flush();
	if(logoOffImage!=null) logoOffImage.flush();
	// Runs in both the frame and the embedded case, after the panel reference is dropped.
	TimerThread.shutdown();
    }


    /**
     * True for major version 1 with at least the given minor, and for any later major version
     * such as 17.
     */
    public static boolean isJava12OrLater() {
	if(javaMajor>1 || (javaMajor==1 && javaMinor>=2)) return true;
	return false;
    }
	
    public static boolean isJava13OrLater() {
		if(javaMajor>1 || (javaMajor==1 && javaMinor>=3)) return true;
		return false;
    }

    public static boolean isJava14OrLater() {
		if(javaMajor>1 || (javaMajor==1 && javaMinor>=4)) return true;
		return false;
    }

    public static boolean isJava15OrLater() {
		if(javaMajor>1 || (javaMajor==1 && javaMinor>=5)) return true;
		return false;
    }

    /**
     * Exact match only: major 3 and minor 1.
     */
    public static boolean isJava31() {
		if(javaMajor==3 && javaMinor==1) return true;
		return false;
    }

    public static boolean isNetscape() {
		if(javaVendor.startsWith("Netscape")) return true;
		return false;
    }

    public static boolean isMicrosoft() {
		if(javaVendor.startsWith("Microsoft")) return true;
		return false;
    }

    /**
     * The full console with toolbar and hotkey panel; no compact layout is configured.
     */
    public boolean isCompactMode() {
		return false;
    }

    public boolean isVerbose() {
		return false;
    }

    public boolean hotkeysEnabled = true;

    public void setConnected(boolean state) {
		// Paint chooses the logo and status text from this flag.
		connected = state;
		textX = UNSET;
		repaint();
    }

    public void paint(Graphics gr) {
		if(inFrame) {
			Image img = connected ? logoImage : logoOffImage;
			Dimension dim = getSize();
			gr.setColor(bgColor);
			gr.fillRect(0,0,dim.width,dim.height);
			int iw;
			if(img!=null) {
				iw = img.getWidth(this);
				// getWidth returns -1 while the image is still loading, so the logo is drawn at x
				// 0; once loaded, a 400-wide area and a 100-wide logo give x = 150.
				gr.drawImage(img,iw>0?(dim.width-iw)/2:0,0,bgColor,this);
			}
			gr.setColor(Color.black);
			if(panel.canDisplay()) {
				String txt = connected ? connectedText : disconnectedText;
				// The centred x is measured once per connection state and reused on later
				// repaints.
				if(UNSET==textX) {
					FontMetrics fm = gr.getFontMetrics();
					textX = (dim.width-fm.stringWidth(txt))/2;
				}
				// The panels shown here put the text baseline at height - 10.
				gr.drawString(txt, textX, panel.getTextBaseline(dim.height));
			}
		} else {
			super.paint(gr);
		}
    }


    private ConnectionConfig createConfig(boolean secondary) {

		String idParam, portParam;
		if( secondary ) {
			idParam   = "SRV_ID";
			// Only return a config if the server id is actually present.
			// It is legal for the server id not to be present.
			String id = getParameter(idParam);
			if(id==null||id.length()==0) return null;
			portParam = "SRV_PORT";
		} else {
			portParam = "PORT";
			idParam   = "APPLET_ID";
		}

		ConnectionConfig cfg = new ConnectionConfig();

		try {
			// One try covers all three ports, so a missing or bad PORT also skips SSLPORT and
			// RDP_PORT, leaving their ConnectionConfig defaults.
			cfg.directPort = Integer.parseInt(getParam(portParam, false));
			cfg.sslPort  = Integer.parseInt(getParam("SSLPORT", false));
			cfg.rdpPort  = Integer.parseInt(getParam("RDP_PORT", false));
		} catch (Exception e) {}
		cfg.rdpUsername = getParam("RDP_USER", false);
		cfg.rdpPassword	= getParam("RDP_PASSWORD", false);
		// The id is required: when missing, getParam reports a fatal error before returning.
		cfg.serverId = getParam(idParam, true);
		cfg.host     = getParam("HOST", false);
		if (cfg.host == null) {
			 // Without HOST the config targets the host that served the applet.
			 cfg.host = getCodeBase().getHost();
		}
		// Read in NORBOX parameters
		cfg.norbox		   = getParam("NORBOX", false);
		// validate NORBOX parameter
		if(cfg.norbox==null || !(cfg.norbox.equals("ipv4") || cfg.norbox.equals("ipv6")))
			cfg.norbox = "no";
		// After normalisation norbox is exactly "ipv4", "ipv6" or "no", so at most one target
		// parameter is read.
		if(cfg.norbox.equals("ipv4"))
			cfg.norboxIpv4Target = getParam("NORBOX_IPV4TARGET", true);
		if(cfg.norbox.equals("ipv6"))
			cfg.norboxIpv6Target = getParam("NORBOX_IPV6TARGET", true);

		// When norbox is "no" the short-circuit skips reading REAL_HOST, and realHost falls back
		// to host; otherwise it falls back only when REAL_HOST is absent.
		if ( cfg.norbox.equals("no") || null == (cfg.realHost = getParam("REAL_HOST", false) ) ) {
			cfg.realHost = cfg.host;
		}

		cfg.proxyHost	 = getParam("PROXY_HOST", false);
		try {
			cfg.proxyPort	 = Integer.parseInt(getParam("PROXY_PORT", false));
		} catch (Exception e) {}
		// The proxy is enabled only with both a host and a non-zero port; an unparsable PROXY_PORT
		// leaves the port at its default.
		if( cfg.proxyHost != null && cfg.proxyPort != 0 ) {
			cfg.proxyEnabled = true;
		}
		
		// "force" sets noProxy (SSL only) and "try" clears preferDirect (SSL first). Other values keep the defaults.
		String sslMode = getParam("SSL", false);
		if(sslMode!=null && sslMode.equals("force")) {
		    cfg.noProxy = true;
		}
		if(sslMode!=null && sslMode.equals("try")) {
		    cfg.preferDirect = false;
		}

		//
		// load encoding settings
		// 
		readEncodingParams(cfg);
		computeEncodings(cfg);
		
		if ( secondary ) {
			// Overrides whatever pixel format computeEncodings derived.
			cfg.pixelFormat = 8;
		}

		String protocolVersion = getParam("PROTOCOL_VERSION", false);
		if (protocolVersion != null)
			cfg.protocolVersion = protocolVersion;

		try {
            // Left at its default when PORT_ID is missing or not a number.
            cfg.portId = Integer.parseInt(getParam("PORT_ID", false));
        } catch (Exception ex) {
			// portId unavailable
			;
        }
		return cfg;
    }

	private void readEncodingParams(ConnectionConfig cfg)
	{
		try
		{
			cfg.selectedEncoding = Integer.parseInt(getParam("SelEnc", false));
			cfg.advEncIndCr = Integer.parseInt(getParam("AdvEncIndCR", false));
			cfg.advEncIndCd = Integer.parseInt(getParam("AdvEncIndCD", false));
		}
		catch( Exception e )
		{
			// Any failure resets all three, including values parsed before the failing one, so a
			// missing AdvEncIndCD discards a valid SelEnc.
			cfg.selectedEncoding = 0;
			cfg.advEncIndCr = 0;
			cfg.advEncIndCd = 1;
		}
	}
	
	// encoding sets
	private final static int[] MV_RAW = { 255, 7, -250 };

	/**
	 * Fills a 4-slot list and leaves unused slots 0. With advEncIndCr 8 the result is {7, -248, 9,
	 * 0}. Also sets tilingEnabled, pixelFormat and normalises advEncIndCd.
	 */
	public void computeEncodings(ConnectionConfig cfg)
	{
		// Traces: selectedEncoding 0 gives {255, 7, -250, 0} and leaves pixelFormat untouched;
		// advEncIndCr 10 gives {10, 0, 0, 0}; advEncIndCr 0 gives {5, 0, 0, 0}. In those two cases
		// a non-zero advEncIndCd becomes 1 and 0 stays 0.
		int i, j = 0;
		int[] SE = new int[4];
		boolean useCopyRect = false;
		cfg.tilingEnabled = false;
		if (useCopyRect)
		{
			SE[j++] = 1; 
		}

		switch( cfg.selectedEncoding )
		{
		case 0: // common	
			for(i = 0; i < MV_RAW.length; i ++) SE[j++] = MV_RAW[i];
			cfg.advEncIndCd = 1;
			break;
		default:
			if( cfg.advEncIndCr == 10 )
			{
				SE[j++] = 10;
				if( cfg.advEncIndCd != 0 ) cfg.advEncIndCd = 1;
				break;
			}
			if( cfg.advEncIndCr == 0 )
			{
				SE[j++] = 5;
				if( cfg.advEncIndCd != 0 ) cfg.advEncIndCd = 1;
				break;
			}
			SE[j++] = 7;
			// Setting the upper 24 bits makes a negative code, -256 plus the level: advEncIndCr 3
			// gives -253.
			SE[j++] = cfg.advEncIndCr | 0xffffff00;
			// Levels 6 and above also add encoding 9 and turn tiling on.
			if( cfg.advEncIndCr >= 6 )
			{
				SE[j++] = 9;
				cfg.tilingEnabled = true;
			}
			if( cfg.advEncIndCd == 0 ) cfg.advEncIndCd = 1; 
			// Maps 2..5 to pixel format 4..1. The value 1 and any other value give 8.
			switch( cfg.advEncIndCd )
			{
			case 2:	cfg.pixelFormat = 4; break;
			case 3:	cfg.pixelFormat = 3; break;
			case 4:	cfg.pixelFormat = 2; break;
			case 5:	cfg.pixelFormat = 1; break;
			default: cfg.pixelFormat = 8; break;
			}
			break;
		}
		cfg.encodings = SE;
	}

	private String getParam(String name, boolean required)
	{
		String p = getParameter(name);
		// A missing required parameter makes showFatalError add an error label and call stop on
		// the calling thread.
		if( p == null && required ) {
			showFatalError("Required Applet parameter '" + name + "' not found");
		}
		return p;		
	}

	private String[] getHotkeys(String prefix, boolean isEncoded)
	{
		// at first get len
		int len = 0;
		int ne = 0;
		String tmp;
		// Counting stops at the first missing index, so hotkey_0, hotkey_1 and hotkey_3 give a
		// length of 2 and hotkey_3 is ignored.
		while( null != (tmp = getParameter(prefix + len)) )
		{
			len++;
			if( tmp.length() > 0 ) ne++;
		}

		String[] params = new String[isEncoded ? ne : len];

		int e = 0;
		for( int i = 0; i < len; i++)
		{
			tmp = getParameter(prefix + i);	
			if( isEncoded )
			{
				if( tmp.length() > 0 )
				{
					// In the encoded form empty values are skipped, which is why the array was
					// sized by the non-empty count.
					params[e++] = tmp;
				}
			}
			else
				params[e++] = tmp;
		}		
	    return params;
	}

	private void showFatalError(String message) {
		System.out.println(message);
	    add (new Label("Fatal Error: " + message));
		Thread.currentThread().stop();
	}

	/**
	 * Walks up the parent chain and returns the first Frame, or null when there is none.
	 */
	Frame findFrame(Component obj) {
	    if( obj == null ) return null;
	    if( obj instanceof Frame) return (Frame)obj;
	    return findFrame(obj.getParent());
	}

    public void processMouseEvent(MouseEvent evt) {
		// Each case acts only when a logo URL was configured; a click opens it in the top-level
		// browser window.
		switch (evt.getID()) {
			case MouseEvent.MOUSE_CLICKED:
				if(logoUrl!=null) {
					AppletContext ac = getAppletContext();
					ac.showDocument(logoUrl,"_top");
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
				if(logoUrl!=null) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				break;
			case MouseEvent.MOUSE_EXITED:
				if(logoUrl!=null) {
					setCursor(Cursor.getDefaultCursor());
				}
				break;
			default:
				break;
		}
    }
	
	/**
	 * Passes the exclusive state on to the console panel.
	 */
	public void setExclusive( boolean bActive)
	{
		// Forwards the state to the panel without changing any config.
		panel.setExclusiveActive(bActive);
	}
}
