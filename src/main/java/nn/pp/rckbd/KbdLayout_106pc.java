/*
 * Describes a 106-key PC keyboard as one static table of KeyDef entries, each giving a layout key
 * number, page, grid position in key units, size, the key code sent for it, and a modifier flag.
 * KeyEventHandler.init reads the table through getKeyDefs and indexes it by key number, so a later
 * entry with the same number replaces an earlier one. The key code, not the key number, is what
 * goes out in a KeyboardEvent.
 */
package nn.pp.rckbd;

/**
 * Rows 0 to 5 hold the main block, with the function keys in row 0, the navigation keys from
 * column 16 and the numeric pad from column 19. An entry with five arguments defaults to a size of
 * 1 by 1 and modifier 0.
 */
public class KbdLayout_106pc extends KbdLayout {

	public String getName() {
		return "106pc";
	}

	/**
	 * Modifier 1 marks a normal modifier and 3 a permanent one. Keys 41, 53, 54, 55, 57, 58 and
	 * 105 are normal modifiers. Key 85 is the only permanent one here, so it is the only key that
	 * releaseModifiers(PERMANENTMOD) toggles with a press and a release.
	 */
	public KeyDef[] getKeyDefs() {
		// Returns the shared static array itself, so changing an entry changes this layout for
		// every handler using it. Key 129, on page -1, sends code 102, the same code
		// KeyDef.getKeyCode substitutes for code 74 while the modifier depth is above zero.
		return kd;
	}

	// KeyDef(key number, page, pos_x, pos_y, [size_x, size_y,] key code[, modifier])
	// size = width,height = x,y
	protected static KeyDef[] kd = {

new KeyDef(  0, 0,  0,1, 2,1,          0,0       ),
new KeyDef(  1, 0,  2,1, 1           ),
new KeyDef(  2, 0,  3,1, 2           ),
new KeyDef(  3, 0,  4,1, 3           ),
new KeyDef(  4, 0,  5,1, 4           ),
new KeyDef(  5, 0,  6,1, 5           ),
new KeyDef(  6, 0,  7,1, 6           ),
new KeyDef(  7, 0,  8,1, 7           ),
new KeyDef(  8, 0,  9,1, 8           ),
new KeyDef(  9, 0, 10,1, 9           ),
new KeyDef( 10, 0, 11,1,10           ),
new KeyDef( 11, 0, 12,1,11           ),
new KeyDef( 12, 0, 13,1,12           ),
new KeyDef(112, 0, 14,1,112          ),
new KeyDef( 13, 0, 15,1,13           ),
new KeyDef( 14, 0, 0,2, 3,1,      14,0),
new KeyDef( 15, 0, 3,2, 15           ),
new KeyDef( 16, 0, 4,2, 16           ),
new KeyDef( 17, 0, 5,2, 17           ),
new KeyDef( 18, 0, 6,2, 18           ),
new KeyDef( 19, 0, 7,2, 19           ),
new KeyDef( 20, 0, 8,2, 20           ),
new KeyDef( 21, 0, 9,2, 21           ),
new KeyDef( 22, 0,10,2, 22           ),
new KeyDef( 23, 0,11,2, 23           ),
new KeyDef( 24, 0,12,2, 24           ),
new KeyDef( 25, 0,13,2, 25           ),
new KeyDef( 26, 0,14,2, 26           ),
new KeyDef( 27, 0,15,2, 1,2,      27,0),
new KeyDef( 28, 0, 0,3, 3,1,      28,0),
new KeyDef( 29, 0, 3,3, 29           ),
new KeyDef( 30, 0, 4,3, 30           ),
new KeyDef( 31, 0, 5,3, 31           ),
new KeyDef( 32, 0, 6,3, 32           ),
new KeyDef( 33, 0, 7,3, 33           ),
new KeyDef( 34, 0, 8,3, 34           ),
new KeyDef( 35, 0, 9,3, 35           ),
new KeyDef( 36, 0,10,3, 36           ),
new KeyDef( 37, 0,11,3, 37           ),
new KeyDef( 38, 0,12,3, 38           ),
new KeyDef( 39, 0,13,3, 39           ),
new KeyDef( 40, 0,14,3, 40           ),
new KeyDef( 41, 0, 0,4, 3,1,      41,1),
new KeyDef( 43, 0, 3,4, 43           ),
new KeyDef( 44, 0, 4,4, 44           ),
new KeyDef( 45, 0, 5,4, 45           ),
new KeyDef( 46, 0, 6,4, 46           ),
new KeyDef( 47, 0, 7,4, 47           ),
new KeyDef( 48, 0, 8,4, 48           ),
new KeyDef( 49, 0, 9,4, 49           ),
new KeyDef( 50, 0,10,4, 50           ),
new KeyDef( 51, 0,11,4, 51           ),
new KeyDef( 52, 0,12,4, 52           ),
new KeyDef(114, 0,13,4, 114          ),
new KeyDef( 53, 0,14,4, 2,1,      53,1),
new KeyDef( 54, 0, 0,5, 1,1,      54,1),
new KeyDef(105, 0, 1,5, 1,1,     105,1),
new KeyDef( 55, 0, 2,5, 1,1,      55,1),
new KeyDef(108, 0, 3,5, 3,1,     108,0),
new KeyDef( 56, 0, 6,5, 2,1,      56,0),
new KeyDef(109, 0, 8,5, 3,1,     109,0),

new KeyDef(110, 0,11,5, 2,1,     110,0),

new KeyDef( 57, 0,13,5, 1,1,      57,1),
new KeyDef(106, 0,14,5, 1,1,     106,0),
new KeyDef( 58, 0,15,5, 1,1,      58,1),

 new KeyDef( 59,0, 0,0,	 59),
 new KeyDef( 60,0, 2,0,	 60),
 new KeyDef( 61,0, 3,0,	 61),
 new KeyDef( 62,0, 4,0,	 62),

 new KeyDef( 63,0, 5,0,	 63),
 new KeyDef( 64,0, 6,0,	 64),
 new KeyDef( 65,0, 7,0,	 65),
 new KeyDef( 66,0, 8,0,	 66),

 new KeyDef( 67,0, 9,0,	 67),
 new KeyDef( 68,0,10,0,	 68),
 new KeyDef( 69,0,11,0,	 69),
 new KeyDef( 70,0,12,0,	 70),

 new KeyDef( 71,0,13,0,	 71),
 new KeyDef( 72,0,16,0, 2,1,      72,0),
 new KeyDef( 73,0,18,0, 2,1,      73,0),
 new KeyDef( 74,0,20,0, 2,1,      74,0),

 new KeyDef( 75,0,16,1, 75),
 new KeyDef( 76,0,17,1, 76),
 new KeyDef( 77,0,18,1, 77),

 new KeyDef( 78,0,16,2, 78),
 new KeyDef( 79,0,17,2, 79),
 new KeyDef( 80,0,18,2, 80),

 new KeyDef( 81,0,17,4, 81),

 new KeyDef( 82,0,16,5, 82),
 new KeyDef( 83,0,17,5, 83),
 new KeyDef( 84,0,18,5, 84),

 new KeyDef( 85,0,19,1, 1,1,      85,3),

 new KeyDef( 86,0,19,2, 86),
 new KeyDef( 87,0,20,2, 87),
 new KeyDef( 88,0,21,2, 88),

 new KeyDef( 89,0,22,2, 1,2,      89,0), 	// double height

 new KeyDef( 90,0,20,1, 90),
 new KeyDef( 91,0,19,3, 91),
 new KeyDef( 92,0,20,3, 92),
 new KeyDef( 93,0,21,3, 93),

 new KeyDef( 94,0,21,1, 94),

 new KeyDef( 95,0,19,4, 95),
 new KeyDef( 96,0,20,4, 96),
 new KeyDef( 97,0,21,4, 97),

 new KeyDef( 98,0,22,4, 1,2,      98,0), 	// double height

 new KeyDef( 99,0,22,1, 99),

 new KeyDef(100,0,19,5, 2,1,     100,0),

 new KeyDef(101,0,21,5, 101),
 new KeyDef(110,0,11,5, 2,1,	110,0),
 new KeyDef(115,1,0,0,115            ),
 new KeyDef(116,1,0,0,116            ),
 new KeyDef(129,-1,0,0,102            ),     // break
};

}
