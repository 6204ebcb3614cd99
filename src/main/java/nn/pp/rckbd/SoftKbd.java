/*
 * Declares a soft keyboard's operations: setup with a handler, locale and layout name; later
 * layout, mapping, modifier and click-state changes; and display as a window.
 */
package nn.pp.rckbd;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;

public interface SoftKbd {
	public void init(KeyEventHandler h, Locale l, String layoutName);
	public void setLayout(KbdLayout l);
	public void setLayout(String layoutName);
	public void setMapping(Locale l);
	public void changeModifier(Short modifier);
	public void setClicked(Short index, boolean b);
	public boolean hasMapping(Short index);
	public Window getAsWindow(Component parent);
}
