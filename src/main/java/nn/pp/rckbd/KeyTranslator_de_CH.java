package nn.pp.rckbd;

import java.util.Locale;

/**
 * KeyTranslator_de_CH
 *
 * Swiss version of key translator with support for ISO Latin 1
 */
public class KeyTranslator_de_CH extends KeyTranslator {

	/**
	 * Character to key number for Swiss layout. Characters are ISO Latin 1 values.
	 */
	private static int [][]swissChars = {
	    {167,0}, 	//section sign
	    {176,0}, 	//degrees
	    {39,11},	//'
	    {63,11},	//?
	    {180,11},	//acute accent
	    {94,12},	//^
	    {96,12},	//`
	    {126,12},	//~
	    {232,25},	//e accent grave 
	    {252,25},	//u umlaut
	    {91,25},	//[
	    {168,26},	//diaeresis
	    {33,26},	//!
	    {93,26},	//]
	    {233,38},	//e accent aigu 
	    {246,38},	//oe umlaut
	    {224,39},	//a accent grave 
	    {228,39},	//ae umlaut
	    {123,39},	//{
	    {36,40},	//dollar
	    {163,40},	//pound
	    {125,40},	//}
	    {60,42}, 	//<
	    {62,42}, 	//>
	    {92,42}, 	// backslash
	    {45,52},	//-_
	    {95,52},	//_	
    };

    //Keys to swap
    private static int [][]swissKeys = {
	{89,43},	//Zz
	{90,20},	//Yy
    };

    public KeyTranslator_de_CH() {
	addKeyTranslation(swissKeys);
	addCharTranslation(swissChars);
    }

    public Locale getLocale() {
	return new Locale("de", "CH");
    }
}
