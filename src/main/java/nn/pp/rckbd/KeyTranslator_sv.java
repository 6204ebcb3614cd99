package nn.pp.rckbd;

import java.util.Locale;

/**
 * Translate key and char values for the swedish local.
 * @see KeyTranslator
 */
public class KeyTranslator_sv extends KeyTranslator {
	/**
	 * Characters on one physical key share a target code; 60, 62 and 124 all map to 42.
	 */
	private static int[][] charTranslations = new int[][] {
		{167, 0},	 // §
		{189, 0},	 // ½
		{180, 12},	 // ´
		{96, 12},	 // `
		{229, 25},	 // å
		{197, 25},	 // Å
		{168, 26},	 // ¨
		{94, 26},	 // ^
		{126, 26},	 // ~
		{246, 38},	 // ö
		{214, 38},	 // Ö
		{228, 39},	 // ä
		{196, 39},	 // Ä
		{60, 42},	 // <
		{62, 42},	 // >
		{124, 42}	 // |
	};
	
	/**
	 * Same key code rows as the norwegian translator, with 222 sent as 40.
	 */
	private static int[][] keyTranslations = new int[][] {
		{521, 11},	 // +
		{222, 40},	 // Ä -> '
		{45, 52}	    // -
	};
	
	public KeyTranslator_sv() {
		addKeyTranslation(keyTranslations);
		addCharTranslation(charTranslations);
	}
	
	public Locale getLocale() {
		return new Locale("sv", "SE");
	}
}
