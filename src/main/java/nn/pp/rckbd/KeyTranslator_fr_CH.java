package nn.pp.rckbd;

import java.util.Locale;

/**
 * Translate key and char values for the swiss french local.
 * @see KeyTranslator
 */
public class KeyTranslator_fr_CH extends KeyTranslator {
	/**
	 * Each row pairs a character code with a target key code; characters on one physical key share
	 * the same code, such as 39, 63 and 180 on 11.
	 */
	private static int[][] charTranslations = new int[][] {
		{167, 0},	  // §
		{176, 0},	  // °
		{39, 11},	  // '
		{63, 11},	  // ?
		{180, 11},	  // ´
		{94, 12},	  // ^
		{96, 12},	  // `
		{126, 12},	  // ~
		{232, 25},	  // è
		{252, 25},	  // ü
		{91, 25},	  // [
		{168, 26},	  // ¨
		{33, 26},	  // !
		{93, 26},	  // ]
		{233, 38},	  // é
		{246, 38},	  // ö
		{224, 39},	  // à
		{228, 39},	  // ä
		{123, 39},	  // {
		{36, 40},	  // $
		{163, 40},	  // £
		{125, 40},	  // }
		{60, 42},	  // <
		{62, 42},	  // >
		{92, 42},	  // \
		{45, 52},	  // -
		{95, 52}		  // _
	};
	
	/**
	 * Only Y and Z are swapped; other letters keep their default key codes.
	 */
	private static int[][] keyTranslations = new int[][] {
		{89, 43},	  // Y -> Z
		{90, 20}		  // Z -> Y
	};
	
	public KeyTranslator_fr_CH() {
		addKeyTranslation(keyTranslations);
		addCharTranslation(charTranslations);
	}
	
	public Locale getLocale() {
		return new Locale("fr", "CH");
	}
}
