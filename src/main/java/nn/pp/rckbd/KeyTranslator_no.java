package nn.pp.rckbd;

import java.util.Locale;

/**
 * Translate key and char values for the norwegian local.
 * @see KeyTranslator
 */
public class KeyTranslator_no extends KeyTranslator {
	/**
	 * Characters on one physical key share a target code, such as 167 and 124 both mapping to 0.
	 */
	private static int[][] charTranslations = new int[][] {
		{167, 0},	 // §
		{124, 0},	 // |
		{92, 12},	 // \ 
		{180, 12},	 // ´
		{96, 12},	 // `
		{229, 25},	 // å
		{197, 25},	 // Å
		{168, 26},	 // ¨
		{94, 26},	 // ^
		{126, 26},	 // ~
		{248, 38},	 // ø
		{216, 38},	 // Ø
		{230, 39},	 // æ
		{198, 39},	 // Æ
		{60, 42},	 // <
		{62, 42}		 // >
	};
	
	/**
	 * Key code 521 is the plus key, sent as 11; 45 (minus) is sent as 52.
	 */
	private static int[][] keyTranslations = new int[][] {
		{521, 11},	 // +
		{222, 40},	 // Æ -> '
		{45, 52}	    // -
	};
	
	public KeyTranslator_no() {
		addKeyTranslation(keyTranslations);
		addCharTranslation(charTranslations);
	}
	
	public Locale getLocale() {
		return new Locale("no", "NO");
	}
}
