package nn.pp.rckbd;

import java.util.Locale;

/**
 * KeyTranslator
 */
public class KeyTranslator extends KeyTranslatorBase {

	/**
	 * Pairs of AWT virtual key code and layout key number. A later duplicate code overrides an
	 * earlier one in the lookup.
	 */
	private static int [][]defaultKeys = {
	    {192,0},	//`~
	    {49,1}, 	//1!
	    {50,2}, 	//2@
	    {51,3}, 	//3#
	    {52,4}, 	//4$
	    {53,5}, 	//5%
	    {54,6}, 	//6^
	    {55,7}, 	//7&
	    {56,8}, 	//8*
	    {57,9}, 	//9(
	    {48,10},	//0)
	    {45,11},	//-_
	    {61,12},	//=+
	    {8,13}, 	//BS
	    {9,14},	//Tab
	    {81,15},	//Qq
	    {87,16},	//Ww
	    {69,17},	//Ee
	    {82,18},	//Rr
	    {84,19},	//Tt
	    {89,20},	//Yy
	    {85,21},	//Uu
	    {73,22},	//Ii
	    {79,23},	//Oo
	    {80,24},	//Pp
	    {91,25},	//[{
	    {93,26},	//]}
	    {10,27},	//Enter
	    {20,28},	//Caps
	    {65,29},	//Aa
	    {83,30},	//Ss
	    {68,31},	//Dd
	    {70,32},	//Ff
	    {71,33},	//Gg
	    {72,34},	//Hh
	    {74,35},	//Jj
	    {75,36},	//Kk
	    {76,37},	//Ll
	    {59,38},	//;:
	    {222,39},	//"'
	    {92,40},	//|\
	    {16,41},	//Shift
	    {90,43},	//Zz
	    {88,44},	//Xx
	    {67,45},	//Cc
	    {86,46},	//Vv
	    {66,47},	//Bb
	    {78,48},	//Nn
	    {77,49},	//Mm
	    {44,50},	//,<
	    {46,51},	//.>
	    {47,52},	///?
	    {17,54}, 	//Ctrl
	    {18,55},	//ALT
	    {32,56},	//SPACE
	    {27,59},	//ESC
	    {112,60},	//F1
	    {113,61}, 	//F2
	    {114,62}, 	//F3
	    {115,63}, 	//F4
	    {116,64}, 	//F5
	    {117,65}, 	//F6
	    {118,66}, 	//F7
	    {119,67}, 	//F8
	    {120,68}, 	//F9
	    {121,69}, 	//F10
	    {122,70},	//F11
	    {123,71}, 	//F12
	    {154,72}, 	//PrtSc
	    {145,73}, 	//ScrlLk
	    {19,74}, 	//Pause/Break
	    {3,129},	//Cancel (Ctrl-Break)
	    {155,75}, 	//Insert
	    {36,76}, 	//Home
	    {33,77}, 	//PgUp
	    {127,78}, 	//Del/Delete
	    {35,79}, 	//End
	    {34,80}, 	//PgDn
	    {38,81}, 	//Arrow Up
	    {37,82}, 	//Arrow Left
	    {40,83}, 	//Arrow Down
	    {39,84}, 	//Arrow Right
	    {224,87}, 	//PAD: Arrow-Up
	    {226,91}, 	//PAD: Arrow-Left
	    {225,96}, 	//PAD: Arrow-Down
	    {227,93}, 	//PAD: Arrow-Right
	    {144,85}, 	//NumLock
	    {103,86}, 	//PAD: Num 7 Home
	    {104,87}, 	//PAD: Num 8 Arrow-Up
	    {105,88}, 	//PAD: Num 9 PgUp
	    {107,89}, 	//PAD: Num +
	    {111,90}, 	//PAD: Num /
	    {100,91}, 	//PAD: Num 4 Arrow-Left
	    {101,92}, 	//PAD: Num 5
	    {102,93}, 	//PAD: Num 6 Arrow-Right
	    {106,94}, 	//PAD: Num *
	    {97,95}, 	//PAD: Num 1 End
	    {98,96}, 	//PAD: Num 2 Arrow-Down
	    {99,97}, 	//PAD: Num 3 PgDn
	    {109,99}, 	//PAD: Num -
	    {96,100}, 	//PAD: Num 0 Ins
	    {110,101}, 	//PAD: Num Decimal Del
	    {157,105}, 	//Meta
	    {220,40},   //alternate code: backslash
	    {219,25},   //alternate code: [
	    {221,26},   //alternate code: ]
	    {186,38},   //alternate code: ;
	    {188,50},   //alternate code: ,
	    {190,51},   //alternate code: .
	    {191,52},   //alternate code: /
	    {187,12},   //alternate code: =
	    {189,11}    //alternate code: -
	};

	public KeyTranslator() {
		addKeyTranslation(defaultKeys);
	}

    public Locale getLocale() {
	return new Locale("en", "US");
    }
}
