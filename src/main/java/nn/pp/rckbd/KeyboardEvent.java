/*
 * Holds one keycode as a byte, plus press and release constants.
 */
package nn.pp.rckbd;

public class KeyboardEvent {

	KeyboardEvent(byte keycode) {
		this.keycode = keycode;
	}
	
	public byte keycode;
	
	public static final boolean PRESSED  = true;
	public static final boolean RELEASED = false;
	public static final int RELEASEADD   = 0x80;
	
}
