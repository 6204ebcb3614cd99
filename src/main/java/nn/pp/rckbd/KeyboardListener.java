package nn.pp.rckbd;

/**
 * Receives the key codes KeyEventHandler produces.
 */
public interface KeyboardListener {
	public void fired(KeyboardEvent ev);
}
