package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.remoteconsole.ActionTimer;

/**
 * KeyEventHandler
 *
 * The hardware keyboard events get fed here where they are
 * translated to hardware key-codes. The translation depends on the
 * current value of the modifier keys the user has pressed, and which
 * of them are 'permanent'.
 *
 */
public class KeyEventHandler {

	/** Synchronization lock, so that handling a keypress is atomic */
	private static final Object lock = new Object();

	/** Currently interlocked soft-keyboard, if any */
	private SoftKbd softKbd = null;
	/** List of currently down hard-keyboard-keys (keyDef numbers) */
	private Vector hardKeysDown = new Vector();
	/** Currently active modifiers (hashtable, since real pc keyboard may have
	 * several like left and right shift keys) */
	private Hashtable activeModifiers;

	/**
	 * Key number to KeyDef, rebuilt whenever a different layout is given to init().
	 */
	private Hashtable keyDefsByCode;
	private KbdLayout layout = null;
	/**
	 * Count of Ctrl press codes (54 or 58) sent minus their release codes, passed to getKeyCode as
	 * depth.
	 */
	private int modifierDepth = 0;
	private Short lastModifierKey = new Short((short)0);

	// event support
	private Vector keyboardListeners = new Vector();

	/**
	 * A one-shot 30 ms delay used for Ctrl/Alt merging.
	 */
	private ActionTimer ctrlHoldTimer;
	/**
	 * True while a hardware Ctrl press is being held back waiting for a possible Alt. The hold
	 * timer's listener reads it before it takes the lock.
	 */
	private volatile boolean holdPending;
	/**
	 * True from a merged Ctrl+Alt press until its Alt release, so that the extra Alt and Ctrl
	 * events of that sequence are swallowed.
	 */
	private boolean sequenceActive = false;

	/** Marks events created from hardware keyboard */
	public static final Boolean KEYBOARD = new Boolean(false);
	/** Marks events created from software keyboard */
	public static final Boolean SOFTKEYBOARD = new Boolean(true);


	/** Creates a new KeyEventHandler object */
	public KeyEventHandler(KbdLayout layout) {

		// keyDefs hashtable initialized with keyboard layout
		keyDefsByCode = new Hashtable();
		activeModifiers = new Hashtable(3);

		// keyboard layout given
		init(layout);
	}

	/** Initializes the event handler for the keyboard layout
	 *
	 * param layout A keyboard layout (gives names to hard-keys)
	 */
	public void init(KbdLayout layout) {

		// Re-initializing with the same layout keeps the table and the modifier state. Only the
		// timer is recreated.
		if (this.layout != layout) {

			this.layout = layout;

			KeyDef []keyDefs = layout.getKeyDefs();

			// keyDefs hashtable initialized with keyboard layout
			keyDefsByCode.clear();
			for( int i=0; i<keyDefs.length; i++ ) {
				keyDefsByCode.put(new Short(keyDefs[i].keynr), keyDefs[i]);
			}

			// Sends release or toggle codes for any held modifiers, looked up in the new table.
			resetAllModifiers();

			// new layout means also new soft kbd
			if( softKbd != null )
				softKbd.setLayout(layout);
		}

		// one-shot timer that delays a Ctrl key-down, so that a following Alt can be merged with it
		ctrlHoldTimer = new ActionTimer(30, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Once a key has sent or merged the held Ctrl, the timer is left to run out and its
				// listener does nothing. The key paths do not stop it: they hold the lock, which this
				// listener waits for while the timer thread holds its queue.
				if( holdPending ) {
					synchronized(lock) {
						// When no Alt arrived within 30 ms, the delayed Ctrl press is sent after all.
						sendHeldCtrl();
					}
				}
			}
		});
		ctrlHoldTimer.setRepeats(false);
	}

	/** Makes soft keybord interlocked */
	public void addSoftKbdSupport(SoftKbd softKbd) {
		this.softKbd = softKbd;
	}

	/** Soft keyboard is not interlocked anymore */
	public void removeSoftKbdSupport() {
		softKbd = null;
	}

	// the majordomo
	public void pressed(Short keynr, Boolean source) {
		synchronized(lock) {
			// special case for Ctrl key-down: wait whether an Alt follows
			if (keynr.intValue() == 54 && source.equals(KEYBOARD) && !ctrlHoldTimer.isRunning()) {

				ctrlHoldTimer.start();
				holdPending=true;
				return;
			}
			// an Alt right after a pending Ctrl is sent as the right Alt key,
			// and the pending Ctrl is dropped
			if( (keynr.intValue()==55 || keynr.intValue()==57) && source.equals(KEYBOARD) ) {
				if (holdPending) {
					keynr = new Short((short)57);
					holdPending=false;
					sequenceActive=true;
				} else if (sequenceActive) {
					// ignore it
					return;
				}
			}
			// any other key sends a held-back Ctrl press first
			sendHeldCtrl();
			internalPressed(keynr,source);
		}
	}

	/** Sends the hardware Ctrl press that is held back for a possible Alt, if any. */
	private void sendHeldCtrl() {
		if (holdPending) {
			holdPending = false;
			internalPressed(new Short((short) 54), KEYBOARD);
		}
	}

	/**
	 * Modifier key-downs toggle an entry in activeModifiers. A second press from the soft keyboard
	 * releases a normal modifier, while a permanent modifier sends one more press.
	 */
	public void internalPressed(Short keynr, Boolean source) {
		KeyDef kd = (KeyDef) keyDefsByCode.get(keynr);

		// Key numbers unknown to the layout are dropped silently.
		if( kd == null ) {
			return;
		}
		if( kd.isModifier() ) {
			ModifierOptions options = null;
			if( null != (options = (ModifierOptions)activeModifiers.get(keynr)) ) {
				if( source.equals(KEYBOARD) ) {
					options.source = source;
					sendKey(keynr,true);
					if( kd.isPermanentModifier() ) {
						// Pressing a permanent modifier again on the hardware keyboard clears its
						// active state (a toggle).
						activeModifiers.remove(keynr);
					}
				} else { // pressed from soft-keyboard
					if( kd.isPermanentModifier() ) {
						sendKey(keynr,true);
					} else {
						sendKey(keynr,false);
					}
					activeModifiers.remove(keynr);
					if( softKbd!=null ) {
						refreshSoftKbd();
					}
				}
				return;
			} else {
				activeModifiers.put(keynr, new ModifierOptions(
						(KeyDef) keyDefsByCode.get(keynr), source));
				if( softKbd!=null ) {
					refreshSoftKbd();
				}
			}
		}
		// send the actual keypress
		sendKey(keynr,true);
	}

	/**
	 * Entry point for key-ups. After sending the release, it also lets go of latched soft-keyboard
	 * modifiers.
	 */
	public void released(Short keynr, Boolean source) {
		synchronized(lock) {
			// a release follows the Ctrl press still held back, also Ctrl's own release
			sendHeldCtrl();
			// Ctrl/Alt merging, see pressed()
			if( keynr.intValue() == 54 && sequenceActive && source.equals(KEYBOARD) ) {
				// ignore release, because the press was merged into the Alt key
				return;
			}
			// The Alt release that ends a merged sequence is sent as key 57, to match the press.
			if( (keynr.intValue()==55 || keynr.intValue()==57) && sequenceActive && source.equals(KEYBOARD) ) {
				keynr = new Short((short)57);
				sequenceActive = false;
			}
			KeyDef kd = (KeyDef) keyDefsByCode.get(keynr);
			
			if( kd == null ) {
				return;
			}
			if( kd.isModifier() ) {
				if( !kd.isPermanentModifier() ) {
					// Soft-keyboard modifiers stay latched until a later non-modifier key is
					// released.
					if( source.equals(SOFTKEYBOARD) ) {
						// do not de-activate from soft kbd
						return;
					}
					activeModifiers.remove(keynr);
				} // do not do anything when permanent modifiers are released
			}
			sendKey(keynr,false);
			// release all non permanent modifiers
			Enumeration enumeration = activeModifiers.keys();
			int i=0;
			new Short((short)0);
			// Removes entries from the Hashtable while enumerating it. The enumeration is not
			// fail-fast, so it keeps going.
			while(enumeration.hasMoreElements()) {
				lastModifierKey = (Short) enumeration.nextElement();
				ModifierOptions options = (ModifierOptions) activeModifiers.get(lastModifierKey);
				if( !options.keydef.isPermanentModifier() && options.source.equals(SOFTKEYBOARD) ) {
					sendKey(lastModifierKey,false);
					activeModifiers.remove(lastModifierKey);
				}
			}
			if( softKbd!=null )
				refreshSoftKbd();	
		}
	}

	/** Called by key (event) handling code to make full key-event
	 * from the key-down and key-up invidual events. Maybe autorepeat.
	 *
	 * @param keynr layout key number
	 * @param eventId AWT key event id (typed, pressed or released)
	 */
	public void handleHardKbdEvent(Short keynr, int eventId) {
		// 400, 401 and 402 are the AWT values of KEY_TYPED, KEY_PRESSED and KEY_RELEASED.
		switch (eventId) {
			case 400:
				// key pressed just once or simulated release
				if( !hardKeysDown.contains(keynr) ) {
					pressed(keynr, KEYBOARD);
					released(keynr, KEYBOARD);
				}
				break;
			case 401:
				// key "pressed" (=down) first or repeated
				if (!hardKeysDown.contains(keynr)) {
					hardKeysDown.addElement(keynr);
					pressed(keynr, KEYBOARD);
				} else {
					KeyDef kd = (KeyDef)keyDefsByCode.get(keynr);
					// Auto-repeat resends only non-modifier keys. A held modifier is not pressed
					// again.
					if( kd != null && !kd.isModifier() && !kd.isPermanentModifier() ) {
						pressed(keynr, KEYBOARD);
					}
				}
				break;
			case 402:
				// key released up
				int indx;
				if( (indx = hardKeysDown.indexOf(keynr)) >=0 ) {
					hardKeysDown.removeElementAt(indx);
					released(keynr, KEYBOARD);
				}
				break;
		}
	}

	/**
	 * Releases every hardware key that is down, then any latched normal modifiers. Permanent
	 * modifiers stay.
	 */
	public void releaseAllKeys() {
		for(int i=0; i<hardKeysDown.size(); i++){
			released((Short)hardKeysDown.elementAt(i),KEYBOARD);
		}
		hardKeysDown.removeAllElements();
		releaseModifiers(KeyDef.NORMALMOD);
	}

	// key code of a key in the current modifier state
	private byte keyCodeFor(Short keynr, boolean down) {
		KeyDef keyDef = (KeyDef)keyDefsByCode.get(keynr);
		return keyDef.getKeyCode(activeModifiers, down, modifierDepth);
	}

	private void sendKey(Short keynr, boolean down) {
		byte keycode = keyCodeFor(keynr, down);
		// Compares with bit 7 masked off, so press and release codes of both Ctrl keys adjust the
		// depth.
		if( (keycode & 0x7f) == 54 || (keycode & 0x7f) == 58 ) {
			if( down ) modifierDepth++; else modifierDepth--;
		}
		fireEvent(new KeyboardEvent(keycode));

		// Update soft-keyboard
		if (softKbd != null)
			softKbd.setClicked(keynr,down);
	}

	private void fireEvent(KeyboardEvent ev) {

		for(int i=0; i<keyboardListeners.size() ;i++) {
		    ((KeyboardListener)keyboardListeners.elementAt(i)).fired(ev);
		}
	}

	/** Return active keyboard layout, as set by init() */
	public KbdLayout getActualLayout() {
		return layout;
	}

	/** Release all the modifier keys (ctrl,alt,win,shift) and clear keyboard leds */
	public void resetAllModifiers() {
		releaseModifiers(KeyDef.NORMALMOD);
		releaseModifiers(KeyDef.PERMANENTMOD);
	}

	/** Release modifier keys (ctrl,alt,etc...) and clear keyboard leds.
	 * @param what Value of NORMALMOD or PERMANENTMOD
	 */
	private void releaseModifiers(byte what) {
		Enumeration enumeration = activeModifiers.keys();
		while(enumeration.hasMoreElements()) {
			Short key = (Short) enumeration.nextElement();
			KeyDef keydef = (KeyDef) keyDefsByCode.get(key);

			// Toggle Caps Lock, Num Lock, Scroll Lock
			if (keydef.isPermanentModifier()) {
				if (what == KeyDef.PERMANENTMOD) {
					sendKey(key, true);
					sendKey(key, false);
					activeModifiers.remove(key);
				}
			} else {
				if (what == KeyDef.NORMALMOD) {
					sendKey(key, false);
					activeModifiers.remove(key);
				}
			}
		}
		if (softKbd!=null)
			refreshSoftKbd();
	}

	private void refreshSoftKbd() {
		ModifierOptions options;
		int i = 0;

		// Clears the soft keyboard's modifier display first, then marks each active modifier it
		// maps.
		softKbd.changeModifier(KeyDef.SHORTNOP);
		if( !activeModifiers.isEmpty() ) {
			Enumeration enumeration = activeModifiers.keys();
			while(enumeration.hasMoreElements()) {
				lastModifierKey = (Short) enumeration.nextElement();
				// refresh last modifiers
				if( softKbd.hasMapping(lastModifierKey) ) {
					softKbd.changeModifier(lastModifierKey);
				}
			}
		}
	}

	/* ------------------------------------------------
	 * Listener support
	 */

	synchronized public void addKeyboardListener(KeyboardListener kbd) {
		keyboardListeners.addElement(kbd);
	}

	synchronized public void removeKeyboardListener(KeyboardListener kbd) {
		keyboardListeners.removeElement(kbd);
	}
}
