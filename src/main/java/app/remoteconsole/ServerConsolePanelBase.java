/*
 * Builds and runs an AWT remote console panel. setup creates the screen canvas inside a scroll
 * pane, the hotkey panel, toolbar buttons, a status bar and an Options popup menu, and the
 * overridable hooks decide which pieces are placed and which menus are added. applySettings then
 * creates the main RfbViewer connection and starts it, and onConnected and onDisconnected enable
 * or disable the controls as connections come and go. Button and menu events reach actionPerformed
 * and itemStateChanged, which dispatch on the event source to change scaling, mouse mode, keyboard
 * mappings and encoding, or to switch between normal, remote desktop and host acceleration modes.
 * Those mode switches swap the shared activeConnection and activeMouseHandler fields, so setup
 * must run before applySettings, and applySettings must run before any action that uses
 * vncConnection or settings.
 */
package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The panel is its own ItemListener and ActionListener for every menu item and button it creates,
 * so both listener methods must tell sources apart by identity. As a ComponentVisitor, its visit
 * hands keyboard focus back to the screen canvas.
 */
public abstract class ServerConsolePanelBase extends Panel implements ComponentVisitor, ItemListener, ActionListener
{
	public final static boolean debug = false ;
	/**
	 * Static, so it is shared by every instance. setup overwrites it from the kbd_layout applet
	 * parameter and uses "104pc" when that parameter is missing or shorter than two characters.
	 */
	public static String kbdLayout ;
	private final static int toolbarGap = 4 ;

	private MenuItem scale100Item;
	private MenuItem scale50Item;
	private MenuItem scale25Item;
	private MenuItem scaleToFitItem;
	private MenuItem readabilityItem;
	/**
	 * Field initializers run before addScalingMenu creates scale100Item, so this starts as null
	 * and the first scaling selection always counts as a change.
	 */
	private MenuItem activeScaleItem = scale100Item ;
	private boolean kbdPanelHidden = false ;
	/**
	 * Starts false so that the setScrollMode(true, false) call in setup is not skipped as a no-op,
	 * and the canvas really goes into the scroll pane.
	 */
	private boolean scrollMode = false;
	private boolean scrollFlag = false ;
	/**
	 * True while host acceleration is on. setHostAccelMode returns early when asked for the state
	 * already in effect, and the console mode menu handlers read it to choose what to leave.
	 */
	private boolean hostAccelActive = false ;

	/**
	 * Canvas that shows the remote screen and takes keyboard and mouse input. Depending on
	 * scrollMode, it sits either inside scrollPane or directly in the CENTER of this panel.
	 */
	RemoteConsolePanel screenCanvas ;
	protected ConsolePanel consoleDisplay ;

	private HotkeyPanel keyboardPanel ;
	/**
	 * Cached BorderLayout constraint, WEST or SOUTH, for the hotkey panel. getKbdPanelSide
	 * computes it and updateKbdPanelSide compares it.
	 */
	private String panelSide ;
	private KeyEventHandler keyHandler ;
	/**
	 * Created lazily the first time the soft keyboard "Show" item is used, then reused on later
	 * toggles.
	 */
	private Window softKbdWindow = null ; // For Soft Keyboard Window
	private SoftKbd softKbd = null ;
	/**
	 * Assigned in applySettings; addEncodingMenu and the encoding handlers read and modify it.
	 */
	private ConnectionConfig settings ;
	/**
	 * When null, host acceleration is off: no menu item is created and setHostDirectMode and
	 * setHostAccelMode return at once.
	 */
	private ConnectionConfig hostSettings ;
	private Component focusComponent ;
	protected Panel topPanel ;

	private ScrollPane scrollPane ;
	RemoteConsoleApplet applet ;
	private ChatDialog chatWindow ;
	private String titleText ;

	/** Local cursor menu */
	private MenuItem localCursorItem ;
	private MenuItem kbdMappingMenu ;
	private MenuItem localKbdItem ;
	private Menu softKbdMenu ;

	private Image buttonsImage ;
	private Image wlanImage ;
	private Image shareImage ;
	private ImageButton mainButton = null ;
	private ImageButton wlanButton = null ;
	private ImageButton shareButton = null ;
	/**
	 * Cell size shared by every toolbar and status image button, which all slice their image strip
	 * by this size and an index.
	 */
	private Dimension buttonSize ;

	private String layoutName ;

	// Top Panel
	protected Panel eastPanel ;
	protected Panel toolbarPanel ;
	protected Label optionsButton ;
	protected ImageButton syncButton ;
	protected ImageButton mouseToggleButton ;

    // Single Mouse Mode
    private MenuItem fastSyncItem ;
    private MenuItem intelligentSyncItem ;
    private CheckboxMenuItem singleMouseItem ;
    private CheckboxMenuItem doubleMouseItem ;
    private CheckboxMenuItem monitorOnlyItem ;
    private CheckboxMenuItem exclusiveItem = null ;
    private MenuItem refreshVideoItem ;
    private CheckboxMenuItem chatItem ;
    private CheckboxMenuItem softKbdItem ;
    private CheckboxMenuItem videoSettingsItem ;
	protected ImageButton ctrlAltDelButton ;
    private Menu encodingMenu ;
    private MenuItem compressionItem ;
    private Menu colorDepthMenu ;

    /**
     * Compression labels in menu order. Index 0 is the video optimized entry, and the other
     * indexes are one above the stored compression value.
     */
    private Vector compressionLevels;
	/**
	 * Color depth labels; an index in this Vector equals settings.advEncIndCd.
	 */
	private Vector colorDepths;

	protected boolean encodingEnabled = false ;
    private Menu mouseModeMenu ;
    private Menu mouseMenu ;
	protected Panel bottomPanel ;
	protected HotkeyMenu kvmKeysMenu ;
	protected HotkeyMenu hotkeysMenu ;

	/**
	 * Main connection, created by applySettings. Settings writes and control messages always go
	 * through it, even while another connection is active.
	 */
	RfbViewer vncConnection ;
	RfbViewer hostDirectConnection ;
	/**
	 * Connection that encoding changes and the share indicator act on. setHostAccelMode swaps it
	 * between vncConnection and the host session.
	 */
	RfbViewer activeConnection ; // vncConnection or host direct connection

	/**
	 * Handler currently bound to the canvas. setActiveMouseMode and switchRdpHandler replace it.
	 */
	MouseHandler activeMouseHandler ;
	MouseHandler absoluteMouseHandler ;
	/**
	 * Stays null when single mouse mode is unavailable. enableSingleMouse then shows an error
	 * instead of switching.
	 */
	MouseHandler relativeMouseHandler = null ;
	MouseHandler rdpMouseHandler = null ;
	/**
	 * Handler that was active before remote desktop mode, so switchRdpHandler(false) can restore
	 * it.
	 */
	MouseHandler savedMouseHandler ;

	/**
	 * Set only while remote desktop mode is on; switchRdpHandler clears it again.
	 */
	ConnectionThread rdpHandler = null ;

	private String mouseSyncKey ;
	protected boolean syncMouseEnabled ;
	private VideoSettingsFrame videoPanel = null ;

	private boolean monitorOnly ;
	private boolean monitorAvailable ;
	private boolean exclusiveAllowed = false ;
    private boolean exclusiveOn = false ;

	private PopupMenu optionsMenu ;
	PrintStream logStream ;
	StatisticsReporter statsReporter ;
	CursorManager cursorManager ;
	CursorEntry localCursor ;
	/**
	 * Reflectively loaded constructor of the remote desktop handler. It is cached after the first
	 * successful lookup, so the jar is loaded only once.
	 */
	Constructor rdpConstructor = null ;
	boolean rdpActive ;
	private boolean remoteDesktopAllowed ;
	private boolean rdpKvmEnabled ;
	private boolean exclusiveActive = false ;
	private int userCount = 0 ;
	/**
	 * Desktop size handed to the next remote desktop handler. It starts at 600 by 480 until
	 * setDesktopSize is called.
	 */
	private int desktopWidth = 600 ;
	private int desktopHeight = 480 ;
	private CheckboxMenuItem remoteDesktopItem ;
	private CheckboxMenuItem normalModeItem ;
	/**
	 * Reason recorded in setup when creating the relative mouse handler failed; enableSingleMouse
	 * shows it to the user.
	 */
	private String relativeMouseError = null ;
	private CheckboxMenuItem hostAccelItem ;
	/**
	 * These flags ensure that each dialog gets exactly one closing listener, which unticks its
	 * menu item. They are set the first time the dialog is shown.
	 */
	private boolean chatWindowListened = false ;
	private boolean videoWindowListened = false ;


    /**
	 * Initialize the panel with the given parameters.
	 */
	public void setup(RemoteConsoleApplet applet, String titleText,
	                  ConnectionConfig hostSettings, String[] hotkeys, String[] hotkeyCodes, String[] hotkeyNames,
	                  int hotkeyPause, boolean monitorOnly, boolean monitorAvailable,
	                  boolean exclusiveOn, boolean exclusiveAllowed,
	                  Locale locale, String mouseSyncKey,
	                  String mouseSyncKeys, String localCursorName,
	                  boolean relativeMouse, int videoSettingsLevel, boolean syncMouse,
	                  boolean remoteDesktopAllowed, boolean rdpKvmEnabled, boolean rdpActive)
	{
		/* apply parameters to fields */
		this.applet = applet ;
		// The parameters are stored first because the protected add helpers called later through
		// addPlatformOptions read them: monitorAvailable, exclusiveAllowed, rdpActive,
		// remoteDesktopAllowed and syncMouseEnabled.
		this.titleText = titleText ;
		this.hostSettings = hostSettings ;
		this.mouseSyncKey = mouseSyncKey ;
        this.monitorAvailable = monitorAvailable ;
		this.monitorOnly = monitorOnly ;
        this.exclusiveAllowed = exclusiveAllowed ;
        this.exclusiveOn = exclusiveOn ;
		this.syncMouseEnabled = syncMouse ;
		this.locale = locale ;
		this.remoteDesktopAllowed = remoteDesktopAllowed ;
		this.rdpKvmEnabled = rdpKvmEnabled ;
		this.rdpActive = rdpActive ;

		setLayout(new BorderLayout()) ;

		// Top Panel
		topPanel = new Panel(new BorderLayout()) ;
		topPanel.setBackground(SystemColor.control) ;
		eastPanel = new Panel(new BorderLayout()) ;
		toolbarPanel = new Panel(new BorderLayout()) ;

		// Created before everything else that logs: its output stream becomes logStream, which the
		// hotkey panel, menus, canvas, dialogs and mouse handlers all receive.
		consoleDisplay = new ConsolePanel("", this, isMouseToggleAllowed()) ;
		logStream = consoleDisplay.getOutputStream() ;

		// now load the button images
		buttonSize = new Dimension(30, 26) ;
		// Each image is a strip that an ImageButton slices by buttonSize and an image index. The
		// paths are resource names resolved through the applet.
		ImageLoader g = new ImageLoader(applet);
		buttonsImage = g.loadImage("nn/pp/rc/buttons.gif") ;
		wlanImage = g.loadImage("nn/pp/rc/wlanbars.gif") ;
		shareImage = g.loadImage("nn/pp/rc/sharemode.gif") ;

		kbdLayout = applet.getParameter("kbd_layout") ;
		if (kbdLayout == null || kbdLayout.length () < 2)
			kbdLayout = "104pc" ;
		layoutName = kbdLayout ;

		// One key handler, built from the chosen layout, is shared by the hotkey panel, both
		// hotkey menus, the canvas and a later soft keyboard. setKbdLayout reinitializes this same
		// instance.
		keyHandler = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(kbdLayout)) ;
		keyboardPanel = new HotkeyPanel(this, keyHandler,
		                                     hotkeys, hotkeyCodes, hotkeyNames,
		                                     logStream, monitorOnly, hotkeyPause) ;
		// Starts with the cursor named by the applet parameter; this becomes the initial selection
		// of the Local Cursor menu.
		cursorManager = new CursorManager(localCursorName) ;
		localCursor = cursorManager.getCurrentCursor() ;

		// Top Panel

		// Options Menu + Button

		if (this.syncMouseEnabled)
			{
				// Toggle Buttons: Sync
				syncButton = new ImageButton("Sync", buttonsImage, buttonSize, 2) ;
				// These two buttons exist only when syncMouseEnabled is true. Later code either
				// checks them for null or first tests syncMouseEnabled.
				syncButton.addActionListener(this) ;
				mouseToggleButton = new ImageButton(buttonsImage, buttonSize, 1) ;
				mouseToggleButton.addActionListener(this) ;
			}
		// Main Button 1
		mainButton = new ImageButton(buttonsImage, buttonSize, (monitorOnly ? 5 : 4), true) ;
		mainButton.setEnabled(false) ;
		mainButton.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{

						// Three or more clicks without Alt act as a debug gesture. With Meta held,
						// frame rate logging of the RDP, host direct or VNC connection is toggled,
						// tried in that order. Otherwise keyboard debugging is toggled.
						if(e.getClickCount()>2 && !e.isAltDown())
						{
							if (e.isMetaDown())
								if (rdpActive)
									rdpHandler.toggleFpsLogging();
								else
								if (hostDirectConnection != null)
									hostDirectConnection.toggleFpsLogging();
								else
									vncConnection.toggleFpsLogging();
							else
							{
								screenCanvas.debug = !screenCanvas.debug ;
								logStream.println("Kbd Debug " + (screenCanvas.debug?"on":"off")) ;
							}
						}
					}

				} ) ;
		// Created unconditionally because updateWlanQuality writes the quality text into it and
		// hands it to the lazily created popup.
		wlanLabel = new WordWrapText("n/a") ;

		// The WLAN indicator exists only when the applet enables it. It starts on image index 2
		// until the first updateWlanQuality call picks a bar count.
		if (applet.wlanEnabled)
		{
			wlanButton = new ImageButton(wlanImage, buttonSize, 0, true) ;
			wlanButton.setEnabled(false) ;
			wlanButton.setImageIndex(2) ;
		}

		// Always created, because updateShareIndicator sets its image without a null check.
		shareButton = new ImageButton(shareImage, buttonSize, 0, true) ;
		shareButton.setEnabled(false) ;

		// With a level of 0, no video settings frame exists and addVideoItems greys out its menu
		// item.
		if (videoSettingsLevel != 0)
			videoPanel = new VideoSettingsFrame(this, titleText, logStream, false, monitorOnly, videoSettingsLevel) ;
		// Both menus are built from the same hotkey arrays and differ only in the boolean flag.
		// addHotkeyMenus adds each one only if it is not empty.
		kvmKeysMenu = new HotkeyMenu("KVM keys", this,
		                                keyHandler, hotkeys, hotkeyCodes, hotkeyNames,
		                                logStream, true, hotkeyPause) ;
		hotkeysMenu = new HotkeyMenu("Hotkeys", this,
		                                keyHandler, hotkeys, hotkeyCodes, hotkeyNames,
		                                logStream, false, hotkeyPause) ;

		chatWindow = new ChatDialog(this, logStream, applet.getCodeBase()) ;

		// The canvas starts at 640 by 480 and receives the same key handler as the hotkey panel,
		// so hotkeys and typed keys share one layout.
		screenCanvas =  new RemoteConsolePanel(applet, this, logStream, 640, 480, monitorOnly, keyHandler, mouseSyncKeys) ;

		// The popup must exist before the two hooks run, because every add helper appends to
		// optionsMenu.
		optionsMenu = new PopupMenu("Options") ;
		optionsButton = new OptionsButton(optionsMenu) ;
		addPlatformMenu() ;
		// Options
		addPlatformOptions() ;

		// Absolute mode is the default, and it stays in effect when sync mouse support is off.
		activeMouseHandler = absoluteMouseHandler = new MouseHandlerAbsolute(screenCanvas) ;
		relativeMouseError = null ;
		if (this.syncMouseEnabled)
		{
			// Relative mode needs the extended VM check and a non-empty mouse sync key. Construction
			// failures are recorded for the error dialog shown later by enableSingleMouse.
			if (RemoteConsoleApplet.isJava13OrLater() && mouseSyncKey != null && mouseSyncKey.length () > 0)
			{
				try
				{
					relativeMouseHandler = new MouseHandlerRelative(screenCanvas,
					                                                cursorManager, logStream, mouseSyncKey) ;
					// vncConnection is still null here, so the fast sync message that
					// setActiveMouseMode sends for absolute mode is skipped.
					setActiveMouseMode(relativeMouse);
				}
				catch(AWTException ex)
				{
					relativeMouseError = "Relative mouse mode not supported" ;
					System.out.println(relativeMouseError) ;
				}
				catch(SecurityException ex)
				{
					relativeMouseError = "Entering the single mouse mode is not possible\n" +
					                                "due to security restrictions in the Java VM.\n" +
					                                "The most common reason for the problem is\n" +
					                                "an applet which is not trusted by the user.\n\n" +
					                                "Please try to restart your browser and\n" +
					                                "answer the question whether the applet should be\n" +
					                                "trusted with \"Yes\" or \"Always\".\n" +
					                                "If this does not help solving the problem,\n" +
					                                "look into the manual about other possible solutions." ;
					System.out.println(relativeMouseError) ;
				}
			}

			// Reached both when the Java or sync key check failed and when construction threw.
			// Either way the Double Mouse item gets selected and the absolute handler is bound.
			if (relativeMouseHandler == null)
				setActiveMouseMode(false) ;    // Fall Back to absolute mouse hdl
		}
		else
			screenCanvas.setMouseHandler(activeMouseHandler) ;

		screenCanvas.setCursor(localCursor.cursor) ;

		// Init appropriate settings of the mouse mode MenuItems
		setMouseModeEnabled(!monitorOnly) ;

		statsReporter = new StatisticsReporter(this) ;

		scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED) ;
		// validate is skipped because the panel is not laid out yet; the components added below
		// are validated with it later.
		setScrollMode(true, false) ;

		// Add top panel
		Component c ;
		// Each hook may return null to leave its slot empty. In compact mode, for example, the
		// west, south and toolbar hooks all return null, so only the options component reaches the
		// east panel.
		c = getWestComponent() ;
		if (c != null)
			topPanel.add(c, BorderLayout.WEST) ;
		c = getCenterComponent() ;
		if (c != null)
			topPanel.add(c, BorderLayout.CENTER) ;
		c = getSouthComponent() ;
		if (c != null)
			topPanel.add(c, BorderLayout.SOUTH) ;
		c = getToolbarComponent() ;
		if (c != null)
			eastPanel.add(c, BorderLayout.WEST) ;
		c = getOptionsComponent() ;
		if (c != null)
			eastPanel.add(c, BorderLayout.CENTER) ;
		c = getExtraComponent() ;
		if (c != null)
			eastPanel.add(c, BorderLayout.EAST) ;
		topPanel.add(eastPanel, BorderLayout.EAST) ;
		addNorthPanel() ;

		// Bottom Panel
		bottomPanel = new Panel() ;

		Container statusPanel = new Panel() ;
		statusPanel.setLayout(new BorderLayout()) ;
		bottomPanel.setLayout(new BorderLayout()) ;

		Container buttonsPanel = new Panel() ;

		statsLabel = new StatsLabel(this) ;


		// mainButton and shareButton are always created, so this count is 3 when the WLAN button
		// exists and 2 otherwise, giving a one-row grid of that many columns.
		int buttons = 0;
		if(mainButton != null)
			buttons++;
		if (wlanButton != null)
			buttons++;
		if (shareButton != null)
			buttons++;
		buttonsPanel.setLayout(new GridLayout(1, buttons)) ;
		// Order is important
		if (shareButton != null)
			buttonsPanel.add(shareButton) ;
		if (mainButton != null)
			buttonsPanel.add(mainButton) ;
		if (wlanButton != null)
			buttonsPanel.add(wlanButton) ;

		statusPanel.add(buttonsPanel, BorderLayout.EAST) ;
		statusPanel.add(statsLabel, BorderLayout.WEST) ;
		bottomPanel.add(statusPanel, BorderLayout.EAST) ;
		bottomPanel.add(consoleDisplay, BorderLayout.CENTER) ;

		addSouthPanel() ;

		// Called after both panels are in place, so an override can rely on the full component
		// tree.
		onReady() ;

		// Component events are what deliver resizes to processComponentEvent.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
		             | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK) ;
	}

	protected Component getWestComponent()
	{
		// Recomputes the side on every call, so the hotkey panel goes WEST only if its preferred
		// width fits within getKbdPanelWidth. In compact mode it is never placed.
		return applet.isCompactMode() || !getKbdPanelSide(true).equals(BorderLayout.WEST)? null: keyboardPanel;
	}

	protected Component getCenterComponent()
	{
		return null;
	}

	protected Component getSouthComponent()
	{
		// The exact counterpart of getWestComponent: the hotkey panel goes SOUTH when it is too
		// wide for the west slot, and exactly one of the two hooks returns it.
		return applet.isCompactMode() || !getKbdPanelSide(true).equals(BorderLayout.SOUTH)? null: keyboardPanel;
	}

	protected Component getToolbarComponent()
	{
		return applet.isCompactMode()? null: toolbarPanel;
	}

	protected Component getOptionsComponent()
	{
		return optionsButton;
	}

	protected Component getExtraComponent()
	{
		return null;
	}

	protected void addNorthPanel()
	{
		add(topPanel, BorderLayout.NORTH) ;
	}

	protected void addSouthPanel()
	{
		add(bottomPanel, BorderLayout.SOUTH) ;
	}

	protected abstract void addPlatformMenu();

	protected abstract void addPlatformOptions() ;

	protected void addMonitorOnlyItem()
	{
	    // Without monitor support the item stays null, so itemStateChanged never matches it.
	    if (monitorAvailable)
	    {
        	monitorOnlyItem = createCheckItem("Monitor Only", this, monitorOnly) ;
        	optionsMenu.add(monitorOnlyItem) ;
	    }
	}

	protected void addExclusiveItem()
	{
	    if (exclusiveAllowed)
	    {
	        // The initial tick reflects exclusiveOn. setExclusiveActive later keeps it in step
	        // with what the server reports.
	        exclusiveItem = createCheckItem("Exclusive Access", this, exclusiveOn) ;
	        optionsMenu.add(exclusiveItem) ;
	    }
	}

	protected void addReadabilityItem()
	{
	    // Only offered on Java 1.3 or later; otherwise readabilityItem stays null.
	    if (RemoteConsoleApplet.isJava13OrLater()) {
            readabilityItem = createCheckItem("Readability Filter", this, false);
            optionsMenu.add(readabilityItem);
        }
	}

	/**
	 * Built from independent check items that start with 100% ticked. itemStateChanged makes them
	 * act as one radio group through selectRadioItem.
	 */
	protected void addScalingMenu()
	{
		Menu scalingMenu = new Menu("Scaling") ;

		scale25Item = createCheckItem("25%", this, false) ;
		scalingMenu.add(scale25Item) ;
		scale50Item = createCheckItem("50%", this, false) ;
		scalingMenu.add(scale50Item) ;
		scale100Item = createCheckItem("100%", this, true) ;
		scalingMenu.add(scale100Item) ;
		scaleToFitItem = createCheckItem("Scale to fit", this, false) ;
		scalingMenu.add(scaleToFitItem) ;

		optionsMenu.add(scalingMenu) ;
	}

	protected void addMouseMenu()
	{
	    if (syncMouseEnabled)
	    {
			mouseMenu = new Menu("Mouse Handling") ;
			// With a sync key such as F9, the label reads "Fast Sync (F9)". With no key it is just
			// "Fast Sync " followed by a space.
			fastSyncItem = createMenuItem("Fast Sync " + ((mouseSyncKey != null && mouseSyncKey.length () > 0)?("(" + mouseSyncKey + ")"):""), this) ;
			intelligentSyncItem = createMenuItem("Intelligent Sync", this) ;
			mouseModeMenu = new Menu("Mouse Mode") ;
			singleMouseItem = createCheckItem("Single Mouse Mode", this, false) ;
			// Starts ticked because absolute mode is the default. setActiveMouseMode corrects the
			// pair if setup selects relative mode.
			doubleMouseItem = createCheckItem("Double Mouse Mode", this, true) ;

			mouseModeMenu.add(singleMouseItem) ;
			mouseModeMenu.add(doubleMouseItem) ;

			// Add Items to Local Screen Sync Submenu
			mouseMenu.add(fastSyncItem) ;
			mouseMenu.add(intelligentSyncItem) ;
			mouseMenu.add(mouseModeMenu) ;

			optionsMenu.add(mouseMenu) ;
		}
	}

	protected void addLocalCursorItem()
	{
		if (applet.isCompactMode())
			return;
		// Each entry is a ValueMenuItem carrying its CursorEntry. itemStateChanged finds
		// selections by comparing the parent menu with this field.
		localCursorItem = createRadioMenu("Local Cursor", cursorManager.getCursorArray(), this, localCursor) ;
		optionsMenu.add(localCursorItem) ;
	}

	protected void addChatItem()
	{
		chatItem = createCheckItem("Chat Window", this, false) ;
		optionsMenu.add(chatItem) ;
	}

	protected void addVideoItems()
	{
		videoSettingsItem = createCheckItem("Video Settings", this, false) ;
		optionsMenu.add(videoSettingsItem) ;
		// Added but greyed out when setup created no video settings frame.
		if (videoPanel == null)
			videoSettingsItem.setEnabled(false) ;
		refreshVideoItem = createMenuItem("Refresh Video", this) ;
		optionsMenu.add(refreshVideoItem) ;
	}

	protected void addSoftKbdMenu()
	{
		// The parameter is read as language, separator and country. For example, "de_DE" becomes
		// Locale("de", "DE"): the first two characters, then everything after index 3. Values of
		// three characters or fewer are ignored.
		String softkbdMapping = applet.getParameter("softkbd_mapping") ;

		softKbdMenu = new Menu("Soft Keyboard") ;
		softKbdItem = new CheckboxMenuItem("Show") ;
		softKbdItem.addItemListener(this) ;
		softKbdMenu.add(softKbdItem) ;

		// Fetch Mapping from parameter
		if(softkbdMapping != null && softkbdMapping.length () > 3)
			softKbdLocale = new Locale(softkbdMapping.substring(0, 2), softkbdMapping.substring(3)) ;
		// The field starts null, so when the parameter is absent or too short, the locale passed
		// to setup is used instead.
		if(softKbdLocale == null)
			softKbdLocale = locale ;   // Fall back to the default locale

		kbdMappingMenu = createRadioMenu("Mapping", KbdFactory.getInstance().getKbdMappingNames(), this, softKbdLocale) ;
		softKbdMenu.add(kbdMappingMenu) ;

		optionsMenu.add(softKbdMenu) ;
	}

	protected void addLocalKbdMenu()
	{
		// Fetch Mapping from parameter
		String localkbdMapping = applet.getParameter("localkbd_mapping") ;

		// Parsed like softkbd_mapping: for example, "fr_CA" yields Locale("fr", "CA").
		if(localkbdMapping != null && localkbdMapping.length () > 3)
			localKbdLocale = new Locale(localkbdMapping.substring(0, 2),
			                                       localkbdMapping.substring(3)) ;
		if(localKbdLocale == null)
			localKbdLocale = this.locale ;   // Fall back to the default locale

		// Selection is matched with equals against the translator names, so a parsed locale only
		// shows as ticked if an equal entry exists.
		localKbdItem = createRadioMenu("Local Keyboard", KbdFactory.getInstance().getKbdTranslatorNames(), this, localKbdLocale) ;
		optionsMenu.add(localKbdItem) ;
	}

	protected void addHotkeyMenus()
	{
	    // When hotkeys are disabled in the applet, neither menu is added, even if it has entries.
	    if (!applet.hotkeysEnabled)
	        return;

		if (!kvmKeysMenu.isEmpty()) {
            optionsMenu.add(kvmKeysMenu.createMenu("KVM keys"));
        }

		if (!hotkeysMenu.isEmpty()) {
            optionsMenu.add(hotkeysMenu.createMenu("Hotkeys"));
        }
	}

	protected void setRemoteDesktopEnabled(boolean value)
	{
		// The item exists only when remote desktop is allowed, so this call does nothing
		// otherwise.
		if (remoteDesktopItem == null)
		   return ;
	    remoteDesktopItem.setEnabled(value) ;
	}

	protected void addConsoleModeMenu()
	{
		// Only the optional items are counted. A menu holding just "Normal Mode" is never added,
		// and Java 1.4 or later is also required.
		int numItems = 0 ;
		Menu consoleModeMenu = new Menu("Remote Console Mode") ;
		normalModeItem = createCheckItem("Normal Mode", this, !rdpActive) ;
		consoleModeMenu.add(normalModeItem) ;
		if (remoteDesktopAllowed)
		{
			remoteDesktopItem = createCheckItem("Remote Desktop Mode", this, rdpActive) ;
			consoleModeMenu.add(remoteDesktopItem) ;
			numItems++ ;
		}

		if (hostSettings != null)
		{
			hostAccelItem = createCheckItem("Host Acceleration Mode", this, false) ;
			consoleModeMenu.add(hostAccelItem) ;
			numItems++ ;
		}

		if (numItems != 0 && RemoteConsoleApplet.isJava14OrLater())
			optionsMenu.add(consoleModeMenu) ;

		// The remote desktop item is enabled only when RDP_KVM_ENABLED is set, and it is ignored if
		// the item does not exist.
		setRemoteDesktopEnabled(rdpKvmEnabled) ;
	}

	protected void addEncodingMenu()
	{
		// Fill compression levels
		compressionLevels = new Vector() ;
		compressionLevels.addElement("Video Optimized") ;
		compressionLevels.addElement("0 - none") ;
		compressionLevels.addElement("1 - fastest") ;
		compressionLevels.addElement("2") ;
		compressionLevels.addElement("3") ;
		compressionLevels.addElement("4") ;
		compressionLevels.addElement("5") ;
		compressionLevels.addElement("6") ;
		compressionLevels.addElement("7") ;
		compressionLevels.addElement("8") ;
		compressionLevels.addElement("9 - best") ;

		// Fill list with possible colordepths
		colorDepths = new Vector() ;
		colorDepths.addElement("16 bit - True Color") ;
		colorDepths.addElement("8 bit - 256 col") ;
		colorDepths.addElement("4 bit - 16 col") ;
		colorDepths.addElement("4 bit - grays") ;
		colorDepths.addElement("2 bit - grays") ;
		colorDepths.addElement("1 bit - b/w") ;

		encodingMenu = new Menu("Encoding") ;

		// General Compression Level
		int compressionLevel = settings.advEncIndCr ;

		// ADD Video Optimized at pos 0 and shift rest...
		if (compressionLevel == 10 /* Video Optimized */)
			compressionLevel = 0 ;
		else
			compressionLevel++ ;
		compressionItem = createRadioMenu("Compression", vectorToArray(compressionLevels), this, compressionLevels.elementAt(compressionLevel)) ;
		encodingMenu.add(compressionItem) ;

		// General ColorDepth Level
		colorDepthMenu = createRadioMenu("Color depth", vectorToArray(colorDepths), this, colorDepths.elementAt(settings.advEncIndCd)) ;
		encodingMenu.add(colorDepthMenu) ;

		optionsMenu.add(encodingMenu) ;

		// A stored compression of 0 or 10 puts the color depth items into their non-lossy state
		// right after the menu is built.
		if (settings.advEncIndCr == 0 || settings.advEncIndCr == 10)
			updateEncodingItems(false) ;
	}


	protected void addCtrlAltDelButton(String borderLayoutPosition)
	{
		// Uses the same image strip as the other toolbar buttons. actionPerformed turns its click
		// into a key event sent over the main connection.
		ctrlAltDelButton = new ImageButton(buttonsImage, buttonSize, 3) ;
		ctrlAltDelButton.addActionListener(this) ;
		toolbarPanel.add(ctrlAltDelButton, borderLayoutPosition) ;
	}

	protected void addSyncButton(String borderLayoutPosition)
	{
		// The sync button object exists only when syncMouseEnabled is true, so the same check
		// guards adding it.
		if(!applet.isCompactMode() && syncMouseEnabled)
			toolbarPanel.add(syncButton, borderLayoutPosition) ;
	}

	protected void addMouseToggleButton(String borderLayoutPosition)
	{
		if(!applet.isCompactMode() && syncMouseEnabled)
			toolbarPanel.add(mouseToggleButton, borderLayoutPosition) ;
	}

	protected void onReady()
	{
	}

	/**
	 * Passed to ConsolePanel in setup; subclasses override it to allow a mouse toggle there.
	 */
	protected boolean isMouseToggleAllowed()
	{
		return false ;
	}

	public boolean canDisplay()
	{
		return true ;
	}

	/**
	 * For example, a height of 20 gives a baseline at y = 17.
	 */
	public int getTextBaseline(int height)
	{
		// The baseline of RemoteConsoleApplet's status text, 3 pixels above the bottom.
		return height - 3 ;
	}

	public void applySettings(ConnectionConfig settings)
	{
	    this.settings = settings ;

		// Both mouse handlers are handed over, and relativeMouseHandler may be null. The viewer
		// becomes the active connection until host acceleration replaces it.
		vncConnection = new RfbViewer(this, 
		                                          screenCanvas,
		                                          chatWindow,
		                                          statsReporter,
		                                          videoPanel,
		                                          absoluteMouseHandler,
		                                          relativeMouseHandler,
		                                          logStream, settings) ;
		activeConnection = vncConnection ;

		// settings must be assigned before this point because addEncodingMenu reads it. The menu
		// is built only when encoding is enabled and selectedEncoding is nonzero.
		if(encodingEnabled && settings.selectedEncoding != 0)
			addEncodingMenu() ;
		// Started only after the encoding menu exists, so the menus are complete before connection
		// callbacks arrive.
		vncConnection.startConnection() ;
	}

	public void disconnect()
	{
		// The host session is stopped first, and the main connection last.
		if (hostDirectConnection != null)
			hostDirectConnection.stopConnection() ;
		vncConnection.stopConnection() ;
	}

	public void close()
	{
		// Disconnects before closing the windows, so callbacks from the closing connections still
		// find their dialogs.
		disconnect() ;
		consoleDisplay.close() ;
		chatWindow.closeDialog() ;
		if (videoPanel != null)
			videoPanel.hideDialog() ;

		// The soft keyboard window exists only if it was ever shown, so it is disposed only in
		// that case.
		if (softKbdWindow != null)
		{
			softKbdWindow.hide() ;
			softKbdWindow.dispose() ;
		}
	}

	public void onConnected(ConnectionThread connection)
	{
		// Enable panel controls and the options button
		setControlsEnabled(true) ;
		optionsButton.setEnabled(true) ;

        // Only the main connection marks the applet as connected and re-sends the exclusive
        // setting. A failed write is printed and does not stop the indicator update.
        if (connection == vncConnection) {
			applet.setConnected(true) ;
			if (exclusiveOn) {
				try {
					vncConnection.session.writeSetting("exclusive", "on") ;
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		updateShareIndicator() ;
	}

	public void onDisconnected(ConnectionThread connection)
	{
		// Only the lost main connection disables the controls; the end of a remote desktop or host
		// direct session leaves the main connection in charge.
		if (connection == vncConnection) {
			setControlsEnabled(false) ;
			applet.setConnected(false) ;
			// normalModeItem is null when no console mode menu was built; selectRadioItem ignores
			// null.
			selectRadioItem(normalModeItem) ;
		} else if (connection == hostDirectConnection) {
			// A dropped host direct connection ends host direct mode.
			setHostAccelMode(false) ;
		}
		updateShareIndicator() ;
	}

	/**
	 * The buttons are optional, depending on sync support and the subclass, so each is
	 * null-checked. optionsButton and keyboardPanel always exist after setup.
	 */
	protected void setControlsEnabled(boolean b)
	{
		// Toggle Button
		if (mouseToggleButton != null) {
			mouseToggleButton.setEnabled(b) ;
		}

		// CtrlAltDel-Button
		if (ctrlAltDelButton != null) {
            ctrlAltDelButton.setEnabled(b);
        }

		// Sync Button
		if(syncButton != null) {
            syncButton.setEnabled(b);
        }

		optionsButton.setEnabled(b) ;

		keyboardPanel.setEnabled(b) ;
	}

	/*
	 * @see ComponentVisitor#visit()
	 * Restores the keyboard focus to the screen canvas.
	 */
	public void visit(Component comp)
	{
		// The argument is ignored: every call simply moves keyboard focus back to the canvas.
		screenCanvas.requestFocus() ;
	}

	public void setStatusText(String text) {
		statsLabel.setText(text) ;
	}

	public Dimension getDisplayAreaSize()
	{
		// For example, a panel of 800 by 600 with a 40 pixel top panel and a 30 pixel bottom panel
		// leaves 800 by 530 for the display.
		Dimension totalSize = getSize() ;
		Dimension topPanelSize = topPanel.getSize() ;
		Dimension bottomPanelSize = bottomPanel.getSize() ;

		return new Dimension(totalSize.width, totalSize.height - topPanelSize.height - bottomPanelSize.height) ;
	}

	/*
	 * Resize canvas to fit the requested size.
	 * A parent frame is resized to its preferred size,
	 * limited by the screen size.
	 */
	public void resizeToFit(Dimension canvasSize)
	{
		// The 4 extra pixels apply to whichever component holds the canvas. A 1024 by 768 canvas,
		// for example, makes it 1028 by 772.
		Component targetcomponent = this ;
		if (scrollMode)
			targetcomponent = scrollPane ;
		targetcomponent.setSize(canvasSize.width + 4, canvasSize.height + 4) ;

		// Reset the scroll position of the scrollpane
		if (targetcomponent instanceof ScrollPane)
		{
			// The pane scrolls to (1,1) and then to (0,0), so it always ends at the top-left
			// corner.
			scrollPane.setScrollPosition(1, 1) ;
			scrollPane.setScrollPosition(0, 0) ;
		}

		// The frame takes its preferred size, clamped to the screen on each axis. A preferred 1400
		// by 1100 on a 1280 by 1024 screen becomes 1280 by 1024.
		if (getParent() instanceof Frame)
		{
			Frame f = (Frame)getParent() ;
			Dimension parentSize = f.getPreferredSize() ;

			Toolkit tk = Toolkit.getDefaultToolkit() ;
			Dimension maxSize = tk.getScreenSize() ;
			getDisplayAreaSize() ;

			if (parentSize.width > maxSize.width)
				parentSize.width = maxSize.width ;
			if (parentSize.height > maxSize.height)
				parentSize.height = maxSize.height ;
			f.setSize(parentSize) ;
		}
		// Lays out the new sizes, then returns focus to the canvas through visit.
		validate() ;
		visit(null) ;
	}

	public void updateKbdPanelSide()
	{
		// Compact mode never places the hotkey panel, so there is nothing to move.
		if(applet.isCompactMode())
			return ;

		// The left operand reads the old panelSide before getKbdPanelSide(true) stores the new
		// one, so the panel is moved only when the side changed. Identity comparison works because
		// both values are BorderLayout constants.
		if (panelSide != getKbdPanelSide(true))
		{
			topPanel.remove(keyboardPanel) ;
			topPanel.add(keyboardPanel, getKbdPanelSide(false)) ;
		}
	}

	/**
	 * Process sizing of ourselves.
	 */
	public void processComponentEvent(final ComponentEvent e)
	{
		// Only resizing inside a parent frame adjusts the frame size
		if (e.getID() == ComponentEvent.COMPONENT_RESIZED && getParent() instanceof Frame && !screenCanvas.fitToWindow)
		{
			int frameWidth = getParent().getSize().width ;
			int frameHeight = getParent().getSize().height ;
			int canvasWidth = screenCanvas.getSize().width ;
			int canvasHeight = screenCanvas.getSize().height ;
			int frameMarginWidth = frameWidth - canvasWidth ;
			int frameMarginHeight = frameHeight - canvasHeight ;
			int w = screenCanvas.getPreferredSize().width ;
			int h = screenCanvas.getPreferredSize().height ;
			// Example: a frame of 1100 by 900 around a canvas of 1060 by 820 leaves margins of 40
			// by 80. With a preferred canvas size of 1024 by 768, the canvas is too large, so the
			// frame becomes min(1064,1100) by min(848,900), which is 1064 by 848.
			if (!((canvasWidth <= w) && (canvasHeight <= h)))
			{
				// Shrink the Frame down to the preferred canvas size
				w = Math.min(w + frameMarginWidth, frameWidth) ;
				h = Math.min(h + frameMarginHeight, frameHeight) ;
				getParent().setSize(w, h) ;
			}
		}
		// Forwarded in every case so the canvas can react to its own resize and other component
		// events.
		screenCanvas.processEvent(e) ;
	}



	/**
	 * When a soft keyboard exists, the layout goes through it and its mapping is reapplied.
	 * Otherwise the shared key handler is rebuilt for the new layout.
	 */
	public void setKbdLayout(String layoutName)
	{
		// Also change soft keyboard layout
		if (softKbd != null)
			softKbd.setLayout(layoutName) ;
		else
			keyHandler.init(KbdFactory.getInstance().getKbdLayout(layoutName)) ;
		// Also set kbd mapping
		if (softKbd != null)
			softKbd.setMapping(softKbdLocale) ;
	}

	/*
	 * Calculate optimal position of the kbd panel.
	 */
	protected String getKbdPanelSide(boolean recalculate)
	{
		// Computed on the first call or on request. doLayout runs first so the preferred width
		// reflects the laid-out buttons. A preferred width of 300, for example, exceeds 260 and
		// gives SOUTH.
		if (null == panelSide || recalculate)
		{
			keyboardPanel.doLayout() ;
			if (keyboardPanel.getPreferredSize().width > getKbdPanelWidth())
				panelSide = BorderLayout.SOUTH ;
			else
				panelSide = BorderLayout.WEST ;
		}

		return panelSide ;
	}

	/**
	 * Get allocated for kbd panel width, pixels.
	 */
	protected int getKbdPanelWidth()
	{
		// Subclasses override this to allow a wider or narrower west slot.
		return 260 ;
	}

	/**
	 * Insert/Remove Keypanel on the Top.
	 */
	private void setKbdPanelHidden(boolean value, boolean validateAfterChanges)
	{
		if (applet.isCompactMode())
			return ;

		// Return silently if no changes to be done
		if (value == kbdPanelHidden)
			return ;

		// Showing the panel again reuses the cached side without recalculating it. The console
		// display is told about the change either way.
		kbdPanelHidden = value ;
		// Insert/Remove Keypanel on the Top
		if (kbdPanelHidden)
		{
			consoleDisplay.setKbdPanelHidden(true) ;
			topPanel.remove(keyboardPanel) ;
		}
		else
		{
			consoleDisplay.setKbdPanelHidden(false) ;
			topPanel.add(keyboardPanel, getKbdPanelSide(false)) ;
		}
		// Callers that make several layout changes pass false and validate once at the end.
		if (validateAfterChanges)
			validate() ;
	}

	/*
	 * Setup appropriate scrollable or non scrollable mode
	 * of the terminal canvas.
	 */
	private void setScrollMode(boolean scrollableMode, boolean validateAfterChanges)
	{
		// Repeating the current mode does nothing, so the canvas is never removed and re-added for
		// nothing.
		if (scrollableMode == scrollMode)
			return ;

		scrollMode = scrollableMode ;

		if (scrollMode)
		{
			// An AWT component has only one parent, so the canvas is removed from this panel
			// before it goes into the scroll pane. The pane is sized with the same 4 pixel margin
			// as resizeToFit.
			remove(screenCanvas) ;

			Dimension canvasSize = screenCanvas.getPreferredSize() ;
			scrollPane.setSize(canvasSize.width + 4, canvasSize.height + 4) ;

			add(scrollPane, BorderLayout.CENTER) ;
			scrollPane.add(screenCanvas) ;
		}
		else
		{
			// Adding the canvas to this panel takes it out of the removed scroll pane.
			remove(scrollPane) ;
			add(screenCanvas, BorderLayout.CENTER) ;
		}

		if (validateAfterChanges)
			validate() ;
	}

	private MenuItem createMenuItem(String label, ActionListener listener)
	{
		MenuItem item = new MenuItem(label) ;
		item.addActionListener(listener) ;
		return item ;
	}

	private CheckboxMenuItem createCheckItem(String label, ItemListener listener, boolean value)
	{
		CheckboxMenuItem item = new CheckboxMenuItem(label, value) ;
		item.addItemListener(listener) ;
		return item ;
	}

	/**
	 * Each entry keeps its original value in a ValueMenuItem. Locale values are labelled with
	 * their display name and all others with toString. The entry equal to selectedItem starts
	 * ticked.
	 */
	private Menu createRadioMenu(String label, Object[] items, ItemListener listener, Object selectedItem)
	{
		Menu menu = new Menu(label) ;
		for (int i = 0; i < items.length; i++)
		{
			boolean selected = items[i].equals(selectedItem) ;
			Object value = items[i] ;
			String valueName ;
			if (value instanceof Locale)
				valueName = ((Locale)value).getDisplayName() ;
			else
				valueName = value.toString() ;
			CheckboxMenuItem item = new ValueMenuItem(valueName, value, selected) ;
			item.addItemListener(listener) ;
			menu.add(item) ;
		}
		return menu ;
	}

	/*
	 * Select the given item and deselect all other items of its menu.
	 */
	private void selectRadioItem(CheckboxMenuItem item)
	{
		// Radio groups are plain menus of check items. Every item in the parent menu must be a
		// CheckboxMenuItem, because all of them are cast. Unticking every other item makes the
		// group behave as a radio group.
		if (item == null)
			return ;

		Menu menu = (Menu)item.getParent() ;
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			CheckboxMenuItem item2 = (CheckboxMenuItem)menu.getItem(i) ;
			if (item2 != item)
				item2.setState(false) ;
		}
		item.setState(true) ;
	}

	/**
	 * Only the color depth menu changes. Index 0, 16 bit, is enabled only when lossy is false, and
	 * indexes 2 to 5 only when it is true. Index 1, 8 bit, keeps its enabled state.
	 */
	private void updateEncodingItems(boolean lossy)
	{
		Menu menu ;
		CheckboxMenuItem item ;

		// Color Depth items
		menu = colorDepthMenu ;

		boolean selectedItemFound = false ;
		// The loop covers index 0 only. It notes whether 16 bit was ticked before lossy mode
		// clears it.
		for (int i = 0; i < 1; i++)
		{
			item = (CheckboxMenuItem)menu.getItem(i) ;

			if (item.getState())
				selectedItemFound = true ;

			if (lossy)
				item.setState(false) ;
			item.setEnabled(!lossy) ;
		}

		// Index 1 is skipped here as well. In non-lossy mode every entry from 4 bit down is
		// unticked as it is disabled.
		for (int i = 2; i < menu.getItemCount(); i++)
		{
			item = (CheckboxMenuItem)menu.getItem(i) ;
			if (!lossy)
				item.setState(false) ;
			item.setEnabled(lossy) ;
		}

		// The 8 bit entry becomes the selection in two cases: always when lossy is false, and when
		// lossy is true only if 16 bit had been ticked. For example, switching to a lossy level
		// with "16 bit" ticked leaves "8 bit" ticked.
		if (!lossy || selectedItemFound)
			selectRadioItem((CheckboxMenuItem)menu.getItem(1)) ;
	}

	private void setMouseModeEnabled(boolean enable)
	{
	    // In relative mode the sync controls stay disabled no matter what is passed in.
	    if(syncMouseEnabled && activeMouseHandler.isAbsolute())
	    {
		syncButton.setEnabled(enable) ;
		fastSyncItem.setEnabled(enable) ;
		intelligentSyncItem.setEnabled(enable) ;
	    }
	}

	/**
	 * Set active mouse mode.
	 * @param enableRelativeMouse  True - switch to relative mouse mode, false vice versa.
	 */
	private void setActiveMouseMode(boolean enableRelativeMouse)
	{
		// Passing true requires relativeMouseHandler to be non-null, because isAbsolute is then
		// called on it.
		if (enableRelativeMouse)
		{
			activeMouseHandler = relativeMouseHandler ;
			selectRadioItem(singleMouseItem) ;
		}
		else
		{
			activeMouseHandler = absoluteMouseHandler ;
			selectRadioItem(doubleMouseItem) ;
		}

		// The sync controls are usable only in absolute mode and outside monitor-only mode. The
		// toggle button switches between two image indexes only when relative mode exists at all.
		if (activeMouseHandler.isAbsolute())
		{
			fastSyncItem.setEnabled(!monitorOnly) ;
			intelligentSyncItem.setEnabled(!monitorOnly) ;
			syncButton.setEnabled(!monitorOnly) ;

			if (relativeMouseHandler != null)
				mouseToggleButton.setImageIndex(1) ;
		}
		else
		{
			fastSyncItem.setEnabled(false) ;
			intelligentSyncItem.setEnabled(false) ;

			syncButton.setEnabled(false) ;

			if (relativeMouseHandler != null)
				mouseToggleButton.setImageIndex(0) ;
		}

		// Rebind mouse handler
		screenCanvas.setMouseHandler(activeMouseHandler) ;

		// Fast sync after switching to the absolute mouse mode
		if(!enableRelativeMouse)
		{
			try
			{
				// Absolute mode also sends the same control code as the Fast Sync item, but only
				// once the main connection exists.
				if (vncConnection != null)
					vncConnection.session.sendControl((byte)2) ;
			}
			catch (IOException e)
			{
				e.printStackTrace() ;
			}
		}
	}

	/**
	 * Set settings for desktop size in Remote Desktop mode.
	 */
	public void setDesktopSize(int w, int h)
	{
		// Only stored here; setRdpActive passes the values to the handler when remote desktop mode
		// starts.
		desktopWidth = w ;
		desktopHeight = h ;
	}

	public void setHostDirectMode(boolean on)
	{
		if (hostSettings == null)
			return ;

		// Switching on only logs, sends a single raw byte over the main session and greys out the
		// encoding menu. hostAccelActive and activeConnection change only in setHostAccelMode.
		if (on) {
			logStream.println("Trying to enter Host Direct Mode") ;
			try {
				vncConnection.session.sendRawByte((byte) 2) ;
				if (encodingMenu != null)
					encodingMenu.setEnabled(false) ;
			} catch (IOException ex) {
				logStream.println("Setting Host Direct Mode failed: " + ex.getMessage()) ;
			}
		} else {
			// Switching off stops any host session, selects Normal Mode and re-enables encoding.
			// The later disconnect callback then calls setHostAccelMode(false).
			if (hostDirectConnection != null)
				hostDirectConnection.stopConnection() ;
			selectRadioItem(normalModeItem) ;
			if (encodingMenu != null)
				encodingMenu.setEnabled(true) ;
		}
	}

	public void setHostAccelMode(boolean enable)
	{
		// Requests for the current state are ignored, so repeated disconnect callbacks do not
		// rebuild the session.
		if (hostSettings == null || hostAccelActive == enable)
			return ;

		hostAccelActive = enable ;
		if (enable) {
			// The host session is built on the main viewer and becomes the active connection at
			// once, so encoding changes and share queries go to it.
			hostDirectConnection = activeConnection = new HostSession(vncConnection, hostSettings) ;
			hostDirectConnection.startConnection() ;
			selectRadioItem(hostAccelItem) ;
		} else {
			// The main connection is asked for a full framebuffer update, and the canvas is
			// cleared so no image from the host session remains.
			hostDirectConnection = null ;
			activeConnection = vncConnection ;
			selectRadioItem(normalModeItem) ;

			/* request full screen refresh */
			try {
				activeConnection.session.writeUpdateRequest() ;
			} catch (IOException ex) {
				logStream.println("Host Direct Mode: Unable to send Full Framebuffer Update Request message") ;
			}
			// clear current canvas content
			screenCanvas.clear() ;
		}
	}

	/**
	 * While remote desktop mode is shown, every mouse, cursor, video, encoding and host
	 * acceleration control is disabled; each one is null-checked because it is optional. Passing
	 * false re-enables them all.
	 */
	public void setRemoteModeControls(boolean value)
	{
		if (value) {
			selectRadioItem(remoteDesktopItem) ;
		} else {
			selectRadioItem(normalModeItem) ;
		}
		if (mouseMenu != null)
			mouseMenu.setEnabled(!value) ;
		if (syncButton != null)
			syncButton.setEnabled(!value) ;
		if (mouseToggleButton != null)
			mouseToggleButton.setEnabled(!value) ;
		if (localCursorItem != null)
			localCursorItem.setEnabled(!value) ;
		if (ctrlAltDelButton != null)
			ctrlAltDelButton.setEnabled(!value) ;
		if (videoSettingsItem != null)
			videoSettingsItem.setEnabled(!value) ;
		if (refreshVideoItem != null)
			refreshVideoItem.setEnabled(!value) ;
		if (encodingMenu != null)
			encodingMenu.setEnabled(!value) ;
		if (hostAccelItem != null)
			hostAccelItem.setEnabled(!value) ;
	}

	/**
	 * Inner class, so it reads the panel's fields directly. The handler class is loaded from
	 * rcrdp.jar, found by prefixing the codebase with "jar:" and ending it with "!/", with the
	 * applet's class loader as parent.
	 */
	class RdpHandlerFactory {
		public ConnectionThread create(ServerConsolePanelBase viewer) {
			Dimension remoteDesktopSize = new Dimension(desktopWidth, desktopHeight) ;
			ConnectionThread rdphdl = null ;
			try {
				if (rdpConstructor == null) {
					String codeBase = applet.getCodeBase().toString() ;
					String jarName = "jar:" + codeBase + "rcrdp.jar!/" ;

					ClassLoader cloader = applet.getClass().getClassLoader() ;
					Class rdpCls = Class.forName("nn.pp.rcrdp.RDPHandler",
					                             false,
					                             new URLClassLoader(new URL[] {new URL(jarName)},
				                                      cloader)) ;

					// The constructor is looked up by the runtime classes of the arguments, so the
					// loaded class must declare exactly these parameter types. A null argument,
					// such as localKbdLocale before its menu exists, makes getClass throw.
					Class[] argTypes = new Class[] {
					                       ServerConsolePanelBase.class,
					                       screenCanvas.getClass(),
					                       statsReporter.getClass(),
					                       logStream.getClass(),
					                       settings.getClass(),
					                       remoteDesktopSize.getClass(),
					                       localKbdLocale.getClass(),
					                       vncConnection.getClass()
	                   } ;

					rdpConstructor = rdpCls.getConstructor(argTypes) ;
				}
				Object[] values = new Object[] {viewer,
				                                        screenCanvas,
				                                        statsReporter,
				                                        logStream,
				                                        settings,
				                                        remoteDesktopSize,
				                                        localKbdLocale,
				                                        vncConnection } ;
				// Any failure, in loading, lookup or construction, is printed and leaves the
				// result null, which callers treat as "no remote desktop available".
				rdphdl = (ConnectionThread)rdpConstructor.newInstance(values) ;
			} catch (Exception ex) {
				System.out.println("loadRDPHandler: " + ex) ;
				ex.printStackTrace() ;
			}
			return rdphdl ;
		}
	}
	private ConnectionThread createRdpHandler() {
		ConnectionThread rdphdl = null ;
		// Without Java 1.4 no load is attempted, and null is returned.
		if (RemoteConsoleApplet.isJava14OrLater()) {
			RdpHandlerFactory rdphdlfact = new RdpHandlerFactory() ;
			rdphdl = rdphdlfact.create(this) ;
		}
		return rdphdl ;
	}

	/**
	 * When creation fails, it returns without touching the mouse handler or the host session.
	 */
	public void switchRdpHandler(boolean enable) {
		if (enable) {
			// create rdp
			rdpHandler = createRdpHandler() ;
			if (rdpHandler == null)
				return ;
			if (hostDirectConnection != null) {
				// remove callback and switch to normal mode
				hostDirectConnection.childThread = null ;
				setHostDirectMode(false) ;
			}
			rdpMouseHandler = rdpHandler.getMouseHandler() ;
			// The current handler is saved so that switching remote desktop off restores it,
			// whether absolute or relative.
			savedMouseHandler = activeMouseHandler ;
			activeMouseHandler = rdpMouseHandler ;
			screenCanvas.setMouseHandler(activeMouseHandler) ;
		} else {
			// Going back to the saved handler and the local cursor undoes any cursor the remote
			// desktop session set.
			activeMouseHandler = savedMouseHandler ;
			rdpHandler = null ;
			screenCanvas.setMouseHandler(activeMouseHandler) ;
			cursorManager.setCurrentCursor(localCursor) ;
			screenCanvas.setCursor(localCursor.cursor) ;
		}
	}

	public void setRdpActive(boolean on) {
		if (on) {
			if (!rdpActive) {
				// The flag is set before the handler is created and reset if creation fails, so a
				// failed attempt leaves the console in normal mode.
				rdpActive = true ;
				switchRdpHandler(true) ;
				// Without a remote desktop client the console stays in normal mode.
				if (rdpHandler == null) {
					rdpActive = false ;
					setRemoteModeControls(false) ;
					return ;
				}
				rdpHandler.setDesktopSize(desktopWidth, desktopHeight) ;
				rdpHandler.startConnection() ;
				setRemoteModeControls(true) ;
			}
		} else {
			if (rdpActive) {
				// After the handler is dropped, the main connection asks for a full refresh, and
				// the canvas is cleared of the remote desktop image.
				rdpActive = false ;
				switchRdpHandler(false) ;
				try {
					vncConnection.session.writeUpdateRequest() ;
				} catch (IOException ex) {
					logStream.println("RDP: Unable to send Full Framebuffer Update Request message") ;
				}
				vncConnection.refreshAll() ;
				// clear current canvas content
				screenCanvas.clear() ;
			}
			setRemoteModeControls(false) ;
		}
	}

	/**
	 * Only sends a raw byte over the main session and switches the controls. rdpActive stays
	 * unchanged until setRdpActive(true) runs.
	 */
	public void enterRdpMode() {
		if (!rdpActive) {
			logStream.println("Trying to enter RDP Mode") ;
			try {
				vncConnection.session.sendRawByte((byte) 0) ;
			} catch (IOException ex) {
				logStream.println("Setting RDP Mode failed: " + ex.getMessage()) ;
			}
		}
		setRemoteModeControls(true) ;
	}

	/**
	 * Stopping the handler is the only action here; rdpActive is reset by setRdpActive(false).
	 */
	public void leaveRdpMode() {
		if (rdpActive) {
			logStream.println("Trying to leave RDP Mode") ;
			rdpHandler.stopConnection() ;
		}
		setRemoteModeControls(false) ;
	}

	/*
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Sources are compared by identity. Sync, Fast Sync and Intelligent Sync send control
		// codes 0, 2 and 1 over the main session.
		Object src = e.getSource() ;
		// Process toggle buttons
		try
		{
			if(src == syncButton)
				vncConnection.session.sendControl((byte)0) ;
			else if (src == fastSyncItem)
				vncConnection.session.sendControl((byte)2) ;
			else if(src == intelligentSyncItem)
			{
				vncConnection.session.sendControl((byte)1) ;
				Date date = new Date() ;
				// A synthetic mouse move at the last known pointer position is passed through the
				// canvas right after the intelligent sync request.
				MouseEvent playevent = new MouseEvent(screenCanvas, MouseEvent.MOUSE_MOVED,
				                                              date.getTime(), 0,
				                                              activeMouseHandler.lastPosition.x, activeMouseHandler.lastPosition.y, 0, false) ;
				screenCanvas.processEvent(playevent) ;
			}
			else if (src == ctrlAltDelButton)
				vncConnection.session.sendEvent((byte) 12, (short) 0) ;
			else if (src == refreshVideoItem)
			{
				vncConnection.session.writeUpdateRequest() ;
			}
			else if (src == mouseToggleButton)
			{
				if(activeMouseHandler == absoluteMouseHandler)
					enableSingleMouse() ;
				else
					enableDoubleMouse() ;

			}
			// Focus returns to the canvas after every action, even an unmatched one. A failed send
			// is printed, and focus is then not restored.
			visit(null) ;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace() ;
		}
		return ;
	}

	/*
	 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Identity checks on single items come first, and items of radio submenus are matched
		// afterwards through their parent menu.
		MenuItem target = ( MenuItem )e.getSource() ;
		if (target == monitorOnlyItem)
		{
			setMonitorOnly(e.getStateChange() == java.awt.event.ItemEvent.SELECTED) ;
		}
		else if (target == exclusiveItem)
		{
		    String state ;
		    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
		        state = "on" ;
		    else
		        state = "off" ;
		    try
		    {
		        vncConnection.session.writeSetting("exclusive", state) ;
		    }
		    catch (Exception ex)
		    {
		        logStream.println("Exclusive " + state + " " + ex.getMessage()) ;
            }
            visit(null) ;
		}
		else if (target == readabilityItem)
		{
		    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
		    	screenCanvas.setReadabilityFilter(true) ;
		    else
        		screenCanvas.setReadabilityFilter(false) ;
			visit(null) ;
		}
		else if (target == scale100Item ||
		         target == scale50Item ||
		         target == scale25Item ||
		         target == scaleToFitItem)
		{
			// Reselecting the active scale changes no layout, but the item is still re-ticked
			// below, because clicking a ticked check item unticks it.
			if (activeScaleItem != target)
			{
				activeScaleItem = target ;
				if (target == scaleToFitItem)
				{
					// 100% and "Scale to fit" show the keyboard panel, while 50% and 25% hide it.
					// Only "Scale to fit" leaves scroll mode. The panel is validated once all
					// changes are made.
					setKbdPanelHidden(false, false) ;
					setScrollMode(false, true) ;
					screenCanvas.setScaleToFit(true) ;
				}
				else
				if (target == scale100Item)
				{
					setKbdPanelHidden(false, false) ;
					setScrollMode(true, true) ;
					screenCanvas.setScaleToFit(false) ;
					screenCanvas.setScale(1.0d, 1.0d) ;
				}
				else
				{
					// 50% and 25% hide the keyboard panel and keep scroll mode. All validation is
					// left to the single validate call after the branches.
					setKbdPanelHidden(true, false) ;
					setScrollMode(true, false) ;
					screenCanvas.setScaleToFit(false) ;
					if (target == scale50Item)
						screenCanvas.setScale(0.5d, 0.5d) ;
					else
					if (target == scale25Item)
						screenCanvas.setScale(0.25d, 0.25d) ;
				}
				validate() ;
			}
			selectRadioItem((CheckboxMenuItem)target) ;
			visit(null) ;
		}
		else if (target == chatItem)
		{
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
			{
				// The closing listener is attached once, on first show, so closing the dialog
				// unticks the menu item.
				if (!chatWindowListened)
				{
					final CheckboxMenuItem source = (CheckboxMenuItem)e.getSource() ;
					chatWindow.getDialog().addWindowListener(new WindowAdapter()
							{
						public void windowClosing(WindowEvent e)
						{
							source.setState(false) ;
						}
							}) ;
					chatWindowListened = true ;
				}
				chatWindow.setDialogVisible(true) ;
			}
			else
				chatWindow.setDialogVisible(false) ;
			visit(null) ;
		}
		else if (target == softKbdItem)
		{
			final CheckboxMenuItem item = (CheckboxMenuItem)target ;

			// The soft keyboard uses the shared key handler with the current mapping and layout.
			// Its window listener unticks the Show item when the window is closed.
			if (null == softKbdWindow)
			{
				softKbd = KbdFactory.getInstance().getSoftKbd(keyHandler, softKbdLocale, layoutName) ;
				softKbdWindow = softKbd.getAsWindow(this) ;
				softKbdWindow.addWindowListener(new WindowAdapter()
						{
							public void windowClosing(WindowEvent e)
							{
								item.setState(false) ;
							}
						}) ;
			}

			// Example: a panel at (100,50) sized 800 by 600 with a 400 by 200 keyboard places the
			// window at (100+404, 50+404), which is (504,454).
			if (item.getState())
			{
				// Locate the kbd window in the right corner of the virtual console display area
				Point parentLocation = getLocationOnScreen() ;
				Dimension parentSize = getSize() ;
				Dimension softKbdSize = softKbdWindow.getSize() ;
				parentLocation.translate(parentSize.width - softKbdSize.width + 4,
				                         parentSize.height - softKbdSize.height + 4) ;
				softKbdWindow.setLocation(parentLocation) ;
				softKbdWindow.show() ;
			}
			else
			{
				// The window reference is kept, so the next Show reuses it instead of creating a
				// new soft keyboard.
				softKbdWindow.hide() ;
				softKbdWindow.dispose() ;
			}
		}
		else if (target.getParent() != null &&
		         target.getParent() == kbdMappingMenu ||
		         target.getParent() == localKbdItem)
		{
			// The item's value is a Locale. The soft keyboard mapping and the local keyboard
			// translator are each persisted through writeSetting, and write failures are only
			// printed.
			ValueMenuItem item2 = (ValueMenuItem)target ;
			if (kbdMappingMenu == target.getParent())
			{
				softKbdLocale = (Locale)item2.value ;

				if (softKbd != null)
					softKbd.setMapping(softKbdLocale) ;
				try
				{
					vncConnection.session.writeSetting("softkbd_mapping", softKbdLocale.toString()) ;
				} catch (Exception ex) { ex.printStackTrace() ; }
			}
			else if (localKbdItem == target.getParent())
			{
				localKbdLocale = (Locale)item2.value ;
				screenCanvas.setKeyLocale(localKbdLocale) ;

				try
				{
					vncConnection.session.writeSetting("localkbd_mapping", localKbdLocale.toString()) ;
				} catch (Exception ex) { ex.printStackTrace() ; }
			}

			selectRadioItem(item2) ;
		}
		else if (target.getParent() != null &&
		         target.getParent() == localCursorItem)
		{
			// Possibly a new local cursor was selected
			ValueMenuItem item2 = (ValueMenuItem)target ;
			// The chosen CursorEntry becomes the current cursor and is saved on the server under
			// its name.
			localCursor = (CursorEntry)item2.value ;
			cursorManager.setCurrentCursor(localCursor);
			screenCanvas.setCursor(localCursor.cursor);
			try
			{
				vncConnection.session.writeSetting("local_cursor", localCursor.name);
			} catch (Exception ex) { ex.printStackTrace() ; }

			selectRadioItem(item2) ;
		}
		else if (target == videoSettingsItem)
		{
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
			{
				if (!videoWindowListened)
				{
					// buildDialog is called only once, when the listener is attached; later
					// toggles only change visibility.
					final CheckboxMenuItem source = (CheckboxMenuItem)e.getSource() ;
					videoPanel.buildDialog().addWindowListener(new WindowAdapter()
							{
								public void windowClosing(WindowEvent e)
								{
									source.setState(false) ;
								}
							}) ;
					videoWindowListened = true ;
				}
			    videoPanel.setVisible(true);
			}
			else
			    videoPanel.setVisible(false);
		}
		else if (target == singleMouseItem)
		{
			enableSingleMouse() ;
		}
		else if (target == doubleMouseItem)
		{
			enableDoubleMouse() ;
		}
		else if (target == normalModeItem)
		{
			// Normal Mode leaves whichever special mode is active; remote desktop is checked
			// first.
			if (rdpActive) {
				leaveRdpMode() ;
			} else if (hostAccelActive) {
				setHostDirectMode(false) ;
			}
		}
		else if (target == remoteDesktopItem)
		{
			enterRdpMode() ;
		}
		else if (target == hostAccelItem)
		{
			// Host acceleration first ends remote desktop mode, then requests host direct mode
			// unless it is already active.
			if (rdpActive) {
				leaveRdpMode() ;
			}
			if (!hostAccelActive)
				setHostDirectMode(true) ;
		}
		else if (target.getParent() != null && target.getParent() == compressionItem)
		{
			ValueMenuItem item2 = (ValueMenuItem)target ;
			int oldValue ;
			int newValue ;
			int i ;

			oldValue = settings.advEncIndCr ;
			newValue = settings.advEncIndCd ;
			// The label's index is mapped back to a stored value: index 0 gives 10 and any other
			// index i gives i-1. For example, choosing "3" at index 4 stores 3.
			for(i=0; compressionLevels.elementAt(i) != item2.getLabel(); i ++)
			{
			}
			if(i == 0)
				i = 10 ;
			else
				i -- ;

			// A real change forces encoding selection 2, recomputes the encodings and updates the
			// color depth items. Only levels other than 0 and 10 count as lossy. The active
			// connection is flagged to apply the change.
			if(oldValue != i)
			{
				// a change of the compression level
				settings.advEncIndCr = i ;  // new value
				settings.selectedEncoding = 2 ;
				applet.computeEncodings(settings) ;
				updateEncodingItems((settings.advEncIndCr == 0 || settings.advEncIndCr == 10) ? false : true) ;
				activeConnection.updatePending = true ;
			}
			selectRadioItem(item2) ;
		}
		else if (target.getParent() != null && target.getParent() == colorDepthMenu)
		{
			ValueMenuItem item2 = (ValueMenuItem)target ;
			int oldValue ;
			int i ;

			oldValue = settings.advEncIndCd ;
			// Color depth indexes map directly: choosing "4 bit - grays" at index 3 stores 3.
			for(i=0; colorDepths.elementAt(i) != item2.getLabel(); i ++)
			{
			}
			// A real change recomputes the encodings and immediately asks the active connection
			// for a framebuffer update.
			if(oldValue != i)
			{
				// a change of the color depth
				settings.advEncIndCd = i ;  // new value
				settings.selectedEncoding = 2 ;
				applet.computeEncodings(settings) ;
				activeConnection.updatePending = true ;
				try
				{
					activeConnection.updateFramebuffer(false) ;
				} catch (IOException ex) { }
			}
			selectRadioItem(item2) ;
		}
	}

	/**
	 * The canvas, hotkey panel and video frame are all locked or unlocked together. monitorOnly is
	 * assigned last, after the sync controls have been adjusted.
	 */
	private void setMonitorOnly(boolean enable)
	{
	    screenCanvas.setDisabled(enable);
        keyboardPanel.setLocked(enable);
        if (videoPanel != null)
            videoPanel.setReadOnly(enable);
        mainButton.setImageIndex(enable ? 5 : 4);
        visit(null);
        setMouseModeEnabled(!enable);
        monitorOnly = enable;
	}

	protected String getHotkeyHint()
	{
		return "Please define a mouse hotkey in Remote Console Settings." ;
	}

	/**
	 * Maps quality to 0 to 5 bars. 0 or below gives 0, and 100 or above gives 5. In between it is
	 * 5*q/100+1: 1 gives 1, 50 gives 3 and 99 gives 5.
	 */
	public void updateWlanQuality(int quality)
	{
		int bars ;

		if (quality <= 0)
			bars = 0 ;
		else
		if (quality >= 100)
			bars = 5 ;
		else
			bars = 5 * quality / 100 + 1 ;

		if (wlanButton != null)
		{
			wlanButton.setImageIndex(bars) ;
			// The hover popup is created on the first update and then reused; only its text
			// changes.
			if (wlanMonitor == null)
			{
				wlanMonitor = new PopupWindow(wlanButton, wlanLabel,
				                                   applet.findFrame(applet), applet.isVerbose()) ;
			}
			wlanLabel.setWrappedText("WLAN link quality: " + quality + "%") ;
		}

	}

	/**
	 * Keeps the Exclusive Access tick in step with the server state, when that item exists.
	 */
	public void setExclusiveActive(boolean val) {
		exclusiveActive = val ;
		if (exclusiveItem != null)
			exclusiveItem.setState(exclusiveActive) ;
		updateShareIndicator() ;
	}

	public void setUserCount(int count) {
		userCount = count ;
		updateShareIndicator() ;
	}

	/**
	 * Share indicator image indexes: 2 means exclusive access granted, 3 means exclusive but not
	 * granted, 1 means more than one user, and 0 otherwise. If querying the grant fails, it is
	 * treated as granted.
	 */
	private void updateShareIndicator() {
		if (exclusiveActive) {
			boolean granted = true ;
			try {
				// The catch also covers a missing connection, such as activeConnection before
				// applySettings; granted then stays true.
				granted = activeConnection.session.isConnected() ;
			} catch (Exception ignored) {}
			if (granted)
				shareButton.setImageIndex(2) ;
			else
				shareButton.setImageIndex(3) ;
		} else if (userCount > 1) {
			shareButton.setImageIndex(1) ;
		} else {
			shareButton.setImageIndex(0) ;
		}
	}

	public void enableSingleMouse()
	{
		// The message follows a fixed priority. An old Java version is reported first, then a
		// missing sync key, which shows getHotkeyHint, then the recorded setup error. On Java 1.4
		// with an empty key, for example, the user sees the hotkey hint.
		if (relativeMouseHandler == null) {
			String errormsg = null ;
			if (!RemoteConsoleApplet.isJava14OrLater()) {
				errormsg = "Java VM version not suported. Version 1.4 or higher required." ;
			} else if (mouseSyncKey == null || mouseSyncKey.length () == 0)  {
				errormsg = getHotkeyHint() ;
			} else if (relativeMouseError != null) {
				errormsg = relativeMouseError ;
			} else {
				errormsg = "Unknown error while activating single mouse mode." ;
			}
			// alert user
			Dialog d = new ConfirmDialog(errormsg, "Could not activate single mouse mode", false, true) ;
			d.show() ;
			d.dispose() ;
			// After the error the panel is put back into double mouse mode, so the menu and toggle
			// button show absolute mode again.
			setActiveMouseMode(false) ;
		} else {
			setActiveMouseMode(true) ;
			logStream.println("Single mouse mode (click into screen to start)") ;
			// The choice is stored on the server as exclusive_mouse, "yes" here and "no" for
			// double mouse.
			saveExclusiveMouse("yes") ;
		}
	}

	public void enableDoubleMouse(){
		setActiveMouseMode(false) ;
		logStream.println("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)") ;
		saveExclusiveMouse("no") ;
	}

	/**
	 * Always written over the main connection; a failure is only logged.
	 */
	public void saveExclusiveMouse(String flag) {
		try {
			vncConnection.session.writeSetting("exclusive_mouse", flag) ;
		} catch (IOException ex) {
			logStream.println("Saving single mouse mode failed: " + ex.getMessage()) ;
		}
	}
	/**
	 * Copies the Vector in order into an array so it can be passed to createRadioMenu.
	 */
	private Object[] vectorToArray(Vector data)
	{
		Object[] result = new Object[data.size()] ;
		for (int i = 0; i < data.size(); i++)
			result[i] = data.elementAt(i) ;
		return result ;
	}
	/**
	 * Set by setup. The soft keyboard and local keyboard locales fall back to it when their
	 * parameters give none.
	 */
	private Locale locale ;
	private Locale softKbdLocale ;
	private Locale localKbdLocale ;
	private StatsLabel statsLabel;

	/**
	 * Stays null until the first WLAN quality update creates it.
	 */
	public PopupWindow wlanMonitor = null ;
	private WordWrapText wlanLabel = null ;

	/*
	 Status line label
	 */
	public static class StatsLabel extends Label
	{

		/**
		 * The minimum size is computed lazily, on first layout, when a font is available.
		 */
		public StatsLabel(ServerConsolePanelBase rc)
		{
			m_rc = rc ;
			m_forceMinimumSize = null ;
		}


		/**
		 * Width comes from a sample status string measured once in the label's font and cached, so
		 * the label does not resize as figures change. Height is the label's normal minimum.
		 */
		public Dimension getMinimumSize()
		{
			if (m_forceMinimumSize == null)
			{
				// Create metrics for a sample string
				String sample = "   Fps: 88 In: 8888 KB/s Out: 888 KB/s " ;
				FontMetrics metrics = getFontMetrics(getFont()) ;
				m_forceMinimumSize = new Dimension(metrics.stringWidth(sample), super.getMinimumSize().height) ;
			}
			return m_forceMinimumSize ;
		}

		/**
		 * Preferred equals minimum, so the BorderLayout slot keeps a fixed width.
		 */
		public Dimension getPreferredSize()
		{
			return getMinimumSize() ;
		}


		//
		// Local section
		//

		// Don't ever make the status label smaller than this minimum dimension!
		private Dimension m_forceMinimumSize ;

		// Owning panel
		private final ServerConsolePanelBase m_rc ;
	}

}
