package nn.pp.rckbd;

import java.util.Hashtable;

/**
 * Description of a physical keyboard key
 */
public class KeyDef {

	/**
	 * Number the key is looked up by. The handler keys its hashtable on this, so duplicates
	 * overwrite each other.
	 */
	public short keynr;
	/** Page the key belongs to */
	public byte page;
	/** Position (in key-units) */
	public byte pos_x;
	/** Position (in key-units) */
	public byte pos_y;
	/** Size (in key-units). Defaulted to 1,1 */
	public byte size_x;
	/** Size (in key-units). Defaulted to 1,1 */
	public byte size_y;
	/** The key-code; a press code has the high bit set (see makePressCode) */
	public byte keycode;

	/**
	 * Bit 0 marks a modifier, and bits 0 and 1 together mark a permanent (toggling) modifier.
	 */
	public byte modifier;

	// special values
	public static final short NOP	 = -1;
	/**
	 * Boxed form of NOP, for APIs that take a Short key number.
	 */
	public static final Short SHORTNOP = new Short(NOP);
	public static final short PAGE   = -2;
	public static final short POPUP  = -3;

	public static final byte NOMOD = 0;
	public static final byte NORMALMOD = 1;
	/**
	 * Permanent modifiers also have bit 0 set, so isModifier() is true for them as well.
	 */
	public static final byte PERMANENTMOD = 1|2;

	public static final byte MODMASK = 1;
	public static final byte PERMANENTMODMASK = 1|2;

	/**
	 * All int arguments are narrowed by casting. Values outside the short or byte range wrap
	 * around silently.
	 */
	public KeyDef(int keynr, int page, int pos_x, int pos_y, int size_x, int size_y, byte keycode, int modifier) {
		this.keynr = (short) keynr;
		this.page = (byte) page;
		this.pos_x = (byte) pos_x;
		this.pos_y = (byte) pos_y;
		this.size_x = (byte) size_x;
		this.size_y = (byte) size_y;
		this.keycode = keycode;
		this.modifier = (byte) modifier;
	}

	/**
	 * Short form for an ordinary 1x1 key with no modifier flag.
	 */
	public KeyDef(int keynr, int page, int pos_x, int pos_y, int keycode) {
		this(keynr, page, pos_x, pos_y, 1, 1, (byte) keycode, 0);
	}

	/**
	 * Int overload so table entries can pass key codes without an explicit byte cast.
	 */
	public KeyDef(int keynr, int page, int pos_x, int pos_y, int size_x, int size_y, int keycode, int modifier) {
		this(keynr, page, pos_x, pos_y, size_x, size_y, (byte) keycode, modifier);
	}

	public boolean isModifier() {
		return ((modifier & MODMASK) != 0);
	}

	/**
	 * Requires both bits. A value of 1 alone is a normal modifier only.
	 */
	public boolean isPermanentModifier() {
		return ((modifier & PERMANENTMODMASK) == PERMANENTMODMASK);
	}

	/**
	 * The modifiers table is not read. Only depth (the number of Ctrl keys currently down) changes
	 * the code.
	 */
	public byte getKeyCode(Hashtable modifiers, boolean pressed, int depth) {
		byte result;
		result = keycode;
		// map key to the break code while a Ctrl key is held down
		if( depth>0 && result==74 ) result = (byte)102;
		// on key-down, transform into a press code
		if( pressed ) {
			result = makePressCode(result);
		}
		return result;
	}

	/**
	 * Sets bit 7, so for example 54 becomes 0xB6 (-74 as a signed byte). Release codes keep bit 7
	 * clear.
	 */
	static byte makePressCode(byte code) {
		return (byte)(code | 0x80);
	}

}
