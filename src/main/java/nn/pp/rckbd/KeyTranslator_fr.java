/*
 * Supplies French-layout tables to the KeyTranslator base class when constructed. Each
 * character-table row pairs a character code with a target key value. Each key-table row pairs a
 * key code with a replacement value.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Translate key and char values for the french local.
 * @see KeyTranslator
 */
public class KeyTranslator_fr extends KeyTranslator {
	/**
	 * Several characters share one target, such as 124 and 45, which both give 6. Character 94 is
	 * listed twice, once with 9 and once with 25.
	 */
	private static int[][] charTranslations = new int[][] {
		{178, 0},	  // ²
		{126, 2},	  // ~
		{35, 3},	  // #
		{123, 4},	  // {
		{91, 5},	  // [
		{124, 6},	  // |
		{45, 6},	  // -
		{96, 7},	  // `
		{95, 8},	  // _
		{92, 8},	  // \ 
		{94, 9},	  // ^
		{64, 10},	  // @
		{41, 11},	  // )
		{176, 11},	  // °
		{93, 11},	  // ]
		{125, 12},	  // }
		{94, 25},	  // ^
		{168, 25},	  // ¨
		{36, 26},	  // $
		{163, 26},	  // £
		{164, 26},	  // ¤
		{181, 40},	  // µ
		{42, 40},	  // *
		{249, 39},	  // ù
		{37, 39},	  // %
		{44, 49},	  // ,
		{63, 49},	  // ?
		{59, 50},	  // ;
		{46, 50},	  // .
		{58, 51},	  // :
		{47, 51},	  // /
		{33, 52},	  // !
		{167, 52},	  // §
		{60, 42},	  // <
		{62, 42}		  // >
	};
	
	/**
	 * The rows swap targets in pairs: 81 and 65 (Q, A), and 87 and 90 (W, Z).
	 */
	private static int[][] keyTranslations = new int[][] {
		{81, 29},	  // Q -> A
		{87, 43},	  // W -> Z
		{65, 15},	  // A -> Q
		{90, 16},	  // Z -> W
		{77, 38}		  // M -> ;
	};
	
	public KeyTranslator_fr() {
		addKeyTranslation(keyTranslations);
		addCharTranslation(charTranslations);
	}
	
	public Locale getLocale() {
		// Locale upper-cases the country code, so "Fr" becomes "FR".
		return new Locale("fr", "Fr");
	}
}
