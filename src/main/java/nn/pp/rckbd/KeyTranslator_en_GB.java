/*
 * Extends the US translator with UK character mappings, leaving the key-code translations as the
 * base class sets them.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_en_GB extends KeyTranslator {

	/**
	 * Pairs of a character code and a layout key number; for example, {163,3} puts the pound sign
	 * on key 3.
	 */
	private static int [][]ukChars = {
		{96,0},		//`
		{172,0},	//not sign
		{166,0},	//broken bar
		{33,1},		//!
		{34,2},		//"
		{163,3},	//pound
		{36,4},		//$
		{128,4},	//euro (cp1252 code)
		{37,5},		//%
		{94,6},		/*^*/
		{38,7}, 	//&
		{40,9},		//(
		{41,10},	//)
		{95,11},	//_
		{91,25},	//[
		{123,25},	//{
		{39,39}, 	//'
		{64,39},	//@
		{35,40}, 	//#
		{126,40},	//~
		{92,42},	//backslash
		{124,42},	//|
	};

	public KeyTranslator_en_GB() {
	    addCharTranslation(ukChars);
	}

	public Locale getLocale() {
	    return new Locale("en", "GB");
	}
}
