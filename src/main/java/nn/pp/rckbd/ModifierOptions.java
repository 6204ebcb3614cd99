package nn.pp.rckbd;

class ModifierOptions {
	public KeyDef keydef;
	/**
	 * Null is also possible because this is a Boolean object.
	 */
	public Boolean source; // if true, change modifiers for source; else, for the event (target)
	
	ModifierOptions(KeyDef kd, Boolean src) {
		keydef = kd;
		source = src;
	}
}
