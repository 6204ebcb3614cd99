package app.remoteconsole;

import java.awt.BorderLayout;

/**
 * Console panel variant with a toolbar.
 */

public class ConsoleToolbarPanel extends ServerConsolePanelBase {
	/**
	 * The extended variant's menus, without its monitor-only, exclusive, readability, chat and mode items.
	 */
	protected void addPlatformMenu() {
		addScalingMenu();			// scale menu
		addMouseMenu();				// mouse menu
		addLocalCursorItem();		// local cursor
		addVideoItems();			// video settings
		addSoftKbdMenu();			// softkeyboard window
		addLocalKbdMenu();			// local softkbd menus
		addHotkeyMenus();			// predefined keys
	}
	
	protected void addPlatformOptions() {
		addCtrlAltDelButton(BorderLayout.WEST);
		addSyncButton(BorderLayout.CENTER);
		addMouseToggleButton(BorderLayout.EAST);
	}
    
	/**
	 * RemoteConsoleApplet.paint draws its status text here: height 100 gives baseline 90.
	 */
	public int getTextBaseline( int height ) { return (height - 10); }
}
