package nn.pp.rckbd;

/**
 * A keyboard layout: its key table and its name. KbdFactory loads the subclasses by name.
 */
public abstract class KbdLayout {
	/**
	 * SoftKbdImpl places each of these by page, position and size.
	 */
	public abstract KeyDef[] getKeyDefs();

	/**
	 * Also used with the locale to look up the key translator.
	 */
	public abstract String getName();
}
