package app.remoteconsole;

import java.awt.BorderLayout;

/**
 * Console panel variant with monitor-only, exclusive and encoding settings.
 */

public class ExtendedConsolePanel extends ServerConsolePanelBase {

    /**
     * The toolbar variant's menus, with monitor-only, exclusive, readability, chat and mode items.
     */
    protected void addPlatformMenu() {
		addMonitorOnlyItem();
		addExclusiveItem();
		addReadabilityItem();
		addScalingMenu();
		addMouseMenu();
		addLocalCursorItem();
		addChatItem();
		addVideoItems();
		addSoftKbdMenu();
		addLocalKbdMenu();
		addHotkeyMenus();
		addConsoleModeMenu();
		// Only this variant sets encodingEnabled.
		encodingEnabled = true;
	}
	
	protected void addPlatformOptions()
	{
		addCtrlAltDelButton(BorderLayout.WEST);
		addSyncButton(BorderLayout.CENTER);
		addMouseToggleButton(BorderLayout.EAST);
	}
    
	public int getTextBaseline( int height ) { return (height - 10); }
}
