package nn.pp.rckbd;

import java.util.Locale;

/**
 * KeyTranslator_de
 *
 * German version of key translator
 */
public class KeyTranslator_de extends KeyTranslator {

	/**
	 * Character to key number for a German layout. These take priority over the key-code tables.
	 */
	private static int [][]germanChars = {
	    {63,11},        //?
	    {92,11},        //backslash
	    {45,52},	//-
	    {95,52},	//_
	    {60,42},	//<
	    {62,42},	//>
	    {124,42},	//|
	    {43,26},	//+
	    {42,26},	//*
	    {126,26},	//~
	    {35,40},	//#
	    {39,40},	//'
	    {246,38},	//oe
	    {214,38},	//OE
	    {228,39},	//ae
	    {196,39},	//AE
	    {252,25},	//ue
	    {220,25},	//UE
	    {223,11},	//"SS"
	    {180,12},	//acute accent
	    {96,12},	//`
	};

	/**
	 * Applied on top of the US table, so entries such as Z/Y override the US mappings.
	 */
	private static int [][]defaultGermanKeys = {
	    {89,43},	//Zz
	    {90,20},	//Yy
	    {45,52},	//-_
	    {520,40},	//#'
	    {65406,57}, 	//AltGr
	    {130,0},	//dead circumflex
	    {514,0},	//circumflex
	    {129,12},	//dead acute
	    {153,42},	//<>
	    {92,0},	//^ (same as 6^)
	    {93,12},	//'*
	    {61,26},	//=+
	    {47,40},	//?/
	    {521,26},	//plus
	    {21,57},
	    {187,12},
	};

	private static int [][]microsoftGermanKeys = {
	    {89,43},	//Zz
	    {90,20},	//Yy
	    {45,52},	//-_
	    {520,40},	//#'
	    {220,0},	//^ (same as 6^)
	    {219,11},	//backslash (same as /)
	    {221,12},	//`~
	    {187,26},	//=+
	    {191,40},	//?/
	    {226,42},	//<>
	    {189,52},	//-_ (same as '_)
	    {186,25},	//ue

	};

	public KeyTranslator_de() {
		// Microsoft's JVM reports different key codes, so it gets its own table.
		if( System.getProperty("java.vendor").startsWith("Microsoft") ) {
			addKeyTranslation(microsoftGermanKeys);
		} else {
			addKeyTranslation(defaultGermanKeys);
		}
	    addCharTranslation(germanChars);
	}

	public Locale getLocale() {
	    return new Locale("de", "DE");
	}
}
