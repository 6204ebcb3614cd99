/*
 * Builds a soft keyboard from the handler's current layout. build places one Key canvas per key
 * definition on a null-layout panel, positioned by page and grid cell. Each key is labelled with
 * the local key name that the locale's translator maps to its number. Clicks go to the handler
 * tagged SOFTKEYBOARD. changeModifier and setClicked find keys in the buttons table by number to
 * show latched and pressed states. init must run first because it sets the handler and layout. Any
 * change of layout or mapping rebuilds every key and repacks the window if it exists.
 */
package nn.pp.rcsoftkbd;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.SoftKbd;

/**
 * The soft keyboard window: a button for each key of the layout, placed by its page and position.
 * A click sends the key through the KeyEventHandler as the soft keyboard; pressed keys and active
 * modifiers are shown.
 */
public class SoftKbdImpl implements SoftKbd {
	/**
	 * One layout grid unit is this many pixels. Each key is drawn 2 pixels smaller than its cells
	 * to leave a gap.
	 */
	private static final int UNIT = 32;

	private KeyEventHandler handler;
	private Locale mapping;
	private KbdLayout layout;
	private Frame window;
	private Panel keys = new Panel(null);
	/**
	 * Maps each Short key number to its Key. It is cleared and refilled on every build.
	 */
	private Hashtable buttons = new Hashtable();

	public void init(KeyEventHandler h, Locale l, String layoutName) {
		handler = h;
		mapping = l;
		// The handler's layout is the one in use; the name is only what the console was given.
		layout = h.getActualLayout();
		h.addSoftKbdSupport(this);
		build();
	}

	public void setLayout(KbdLayout l) {
		layout = l;
		build();
	}

	public void setLayout(String layoutName) {
		// The handler calls back setLayout(KbdLayout) when the layout changes.
		handler.init(KbdFactory.getInstance().getKbdLayout(layoutName));
	}

	public void setMapping(Locale l) {
		mapping = l;
		build();
	}

	public void changeModifier(Short modifier) {
		// SHORTNOP clears the latch on every key. A modifier that has no key in this layout is
		// ignored.
		if (modifier.equals(KeyDef.SHORTNOP)) {
			for (Enumeration e = buttons.elements(); e.hasMoreElements();)
				((Key) e.nextElement()).setLatched(false);
		} else if (buttons.containsKey(modifier)) {
			((Key) buttons.get(modifier)).setLatched(true);
		}
	}

	public void setClicked(Short index, boolean down) {
		Key key = (Key) buttons.get(index);
		if (key != null)
			key.setDown(down);
	}

	public boolean hasMapping(Short index) {
		return buttons.containsKey(index);
	}

	public Window getAsWindow(Component parent) {
		// The frame is created only once. Closing it only hides it, so later calls return the same
		// window with its current keys.
		if (window == null) {
			window = new Frame("Soft Keyboard");
			window.add(keys);
			window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					window.setVisible(false);
				}
			});
			window.pack();
		}
		return window;
	}

	/** Labels by key number: the names of the keys the mapping's translator gives them. */
	private Hashtable labels() {
		Hashtable labels = new Hashtable();
		KeyTranslator translator = KbdFactory.getInstance().getKeyTranslator(layout.getName(), mapping);
		if (translator == null)
			return labels;
		// Tries every virtual key code from 1 to 0x20F. The first code that maps to a key number
		// names it, so later codes for the same number are ignored.
		for (int vk = 1; vk < 0x210; vk++) {
			Short nr = translator.translateKeyEvent(new KeyEvent(keys, KeyEvent.KEY_PRESSED, 0, 0, vk, KeyEvent.CHAR_UNDEFINED));
			if (nr != null && !labels.containsKey(nr))
				labels.put(nr, KeyEvent.getKeyText(vk));
		}
		return labels;
	}

	private void build() {
		keys.removeAll();
		buttons.clear();
		KeyDef[] defs = layout.getKeyDefs();
		Hashtable labels = labels();
		// pages side by side, page 0 leftmost
		int[] pageX = new int[8];
		// pageX[p + 1] first holds the width of page p, its rightmost key edge. Only pages 0 to 6
		// are counted here.
		for (int i = 0; i < defs.length; i++)
			if (defs[i].page >= 0 && defs[i].page + 1 < pageX.length)
				pageX[defs[i].page + 1] = Math.max(pageX[defs[i].page + 1], defs[i].pos_x + defs[i].size_x);
		// A prefix sum turns widths into start columns, with one gap unit after each non-empty
		// page. Widths 15 and 4 give [0,15,4,0..], which becomes [0,16,21,21..], so page 1 starts
		// at column 16.
		for (int p = 1; p < pageX.length; p++)
			pageX[p] += pageX[p - 1] + (pageX[p] > 0 ? 1 : 0);
		int width = 0, height = 0;
		for (int i = 0; i < defs.length; i++) {
			KeyDef kd = defs[i];
			// Definitions with a negative key number or page get no button.
			if (kd.keynr < 0 || kd.page < 0)
				continue;
			Short nr = new Short(kd.keynr);
			String label = (String) labels.get(nr);
			// With no translator label, the key number itself is shown.
			Key key = new Key(nr, label != null ? label : String.valueOf(kd.keynr));
			// A key at pos_x 2 on a page starting at column 16 lands at x = 18 * 32 = 576.
			key.setBounds((pageX[kd.page] + kd.pos_x) * UNIT, kd.pos_y * UNIT, kd.size_x * UNIT - 2, kd.size_y * UNIT - 2);
			keys.add(key);
			// If a key number repeats, the later Key replaces the earlier one in the table, but
			// both stay on the panel.
			buttons.put(nr, key);
			width = Math.max(width, (pageX[kd.page] + kd.pos_x + kd.size_x) * UNIT);
			height = Math.max(height, (kd.pos_y + kd.size_y) * UNIT);
		}
		// The panel has no layout manager, so this size, spanning the right and bottom key edges,
		// is what pack uses.
		keys.setPreferredSize(new Dimension(width, height));
		if (window != null)
			window.pack();
	}

	/** One key: press and release go to the handler; shows down and latched states. */
	class Key extends Canvas {
		private final Short keynr;
		private final String label;
		private boolean down, latched;

		Key(Short nr, String text) {
			keynr = nr;
			label = text;
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					handler.pressed(keynr, KeyEventHandler.SOFTKEYBOARD);
				}

				public void mouseReleased(MouseEvent e) {
					handler.released(keynr, KeyEventHandler.SOFTKEYBOARD);
				}
			});
		}

		void setDown(boolean d) {
			down = d;
			repaint();
		}

		void setLatched(boolean l) {
			latched = l;
			repaint();
		}

		public void paint(Graphics g) {
			Dimension s = getSize();
			// The down state takes precedence over latched, and latched over the normal fill.
			g.setColor(down ? Color.gray : latched ? new Color(160, 200, 255) : new Color(235, 235, 235));
			g.fillRect(0, 0, s.width, s.height);
			g.setColor(Color.black);
			g.draw3DRect(0, 0, s.width - 1, s.height - 1, !down);
			FontMetrics fm = g.getFontMetrics();
			String text = label;
			// Drops characters from the end until the label fits within 4 pixels of the width,
			// always keeping at least one character.
			while (text.length() > 1 && fm.stringWidth(text) > s.width - 4)
				text = text.substring(0, text.length() - 1);
			g.drawString(text, (s.width - fm.stringWidth(text)) / 2, (s.height + fm.getAscent()) / 2 - 2);
		}
	}
}
