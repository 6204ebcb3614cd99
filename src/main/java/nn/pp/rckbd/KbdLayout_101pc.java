/*
 * Supplies the fixed KeyDef table for the layout KbdFactory loads when asked for "101pc", since
 * the factory builds the class name "nn.pp.rckbd.KbdLayout_101pc" from that layout name. The table
 * is one static array, so every instance hands out the same KeyDef objects.
 */
package nn.pp.rckbd;

public class KbdLayout_101pc extends KbdLayout
{
    /**
     * The second argument splits the entries into groups: 0 up to the first -2 entry, 1 for those
     * after the "second block" comment, and -1 for the closing 129 entry. In group 0 the fourth
     * argument follows the row comments: 1 under TAB, 2 under CAPS, 3 under LEFT SHIFT, 4 under
     * bottom row. The five-argument form repeats its first argument as its last, except 129, which
     * has 102; the eight-argument form repeats it as its seventh (0x1b in entry 27 is the same
     * value), except the two -2 entries with 0 and entries 102 and 103, which reuse 54 and 55.
     */
    protected static KeyDef kd[] =
    {
        new KeyDef(0, 0, 0, 0, 0),
        new KeyDef(1, 0, 1, 0, 1),
        new KeyDef(2, 0, 2, 0, 2),
        new KeyDef(3, 0, 3, 0, 3),
        new KeyDef(4, 0, 4, 0, 4),
        new KeyDef(5, 0, 5, 0, 5),
        new KeyDef(6, 0, 6, 0, 6),
        new KeyDef(7, 0, 7, 0, 7),
        new KeyDef(8, 0, 8, 0, 8),
        new KeyDef(9, 0, 9, 0, 9),
        new KeyDef(10, 0, 10, 0, 10),
        new KeyDef(11, 0, 11, 0, 11),
        new KeyDef(12, 0, 12, 0, 12),
        new KeyDef(13, 0, 13, 0, 13),

        // TAB
        new KeyDef(14, 0, 0, 1, 14),
        new KeyDef(15, 0, 1, 1, 15),
        new KeyDef(16, 0, 2, 1, 16),
        new KeyDef(17, 0, 3, 1, 17),
        new KeyDef(18, 0, 4, 1, 18),
        new KeyDef(19, 0, 5, 1, 19),
        new KeyDef(20, 0, 6, 1, 20),
        new KeyDef(21, 0, 7, 1, 21),
        new KeyDef(22, 0, 8, 1, 22),
        new KeyDef(23, 0, 9, 1, 23),
        new KeyDef(24, 0, 10, 1, 24),
        new KeyDef(25, 0, 11, 1, 25),
        new KeyDef(26, 0, 12, 1, 26),
        new KeyDef(27, 0, 13, 1, 1, 2, 0x1b, 0),

        // CAPS
        new KeyDef(28, 0, 0, 2, 1, 1, 28, 3),
        new KeyDef(29, 0, 1, 2, 29),
        new KeyDef(30, 0, 2, 2, 30),
        new KeyDef(31, 0, 3, 2, 31),
        new KeyDef(32, 0, 4, 2, 32),
        new KeyDef(33, 0, 5, 2, 33),
        new KeyDef(34, 0, 6, 2, 34),
        new KeyDef(35, 0, 7, 2, 35),
        new KeyDef(36, 0, 8, 2, 36),
        new KeyDef(37, 0, 9, 2, 37),
        new KeyDef(38, 0, 10, 2, 38),
        new KeyDef(39, 0, 11, 2, 39),
        new KeyDef(40, 0, 12, 2, 40),

        // LEFT SHIFT
        new KeyDef(41, 0, 0, 3, 1, 1, 41, 1),
        new KeyDef(42, 0, 1, 3, 42),
        new KeyDef(43, 0, 2, 3, 43),
        new KeyDef(44, 0, 3, 3, 44),
        new KeyDef(45, 0, 4, 3, 45),
        new KeyDef(46, 0, 5, 3, 46),
        new KeyDef(47, 0, 6, 3, 47),
        new KeyDef(48, 0, 7, 3, 48),
        new KeyDef(49, 0, 8, 3, 49),
        new KeyDef(50, 0, 9, 3, 50),
        new KeyDef(51, 0, 10, 3, 51),
        new KeyDef(52, 0, 11, 3, 52),
        new KeyDef(53, 0, 12, 3, 2, 1, 53, 1),

        // bottom row
        new KeyDef(54, 0, 0, 4, 2, 1, 54, 1),
        new KeyDef(55, 0, 2, 4, 2, 1, 55, 1),
        new KeyDef(56, 0, 4, 4, 4, 1, 56, 0),
        new KeyDef(57, 0, 8, 4, 2, 1, 57, 1),
        new KeyDef(58, 0, 10, 4, 2, 1, 58, 1),

        new KeyDef(-2, 0, 12, 4, 2, 1, 0, 1),

        // second block, top row
        new KeyDef(59, 1, 0, 0, 2, 1, 59, 0),
        new KeyDef(60, 1, 2, 0, 60),
        new KeyDef(61, 1, 3, 0, 61),
        new KeyDef(62, 1, 4, 0, 62),
        new KeyDef(63, 1, 5, 0, 63),
        new KeyDef(64, 1, 6, 0, 64),
        new KeyDef(65, 1, 7, 0, 65),
        new KeyDef(66, 1, 8, 0, 66),
        new KeyDef(67, 1, 9, 0, 67),
        new KeyDef(68, 1, 10, 0, 68),
        new KeyDef(69, 1, 11, 0, 69),
        new KeyDef(70, 1, 12, 0, 70),
        new KeyDef(71, 1, 13, 0, 71),

        new KeyDef(72, 1, 0, 2, 2, 1, 72, 0),
        new KeyDef(73, 1, 0, 3, 2, 1, 73, 0),
        new KeyDef(74, 1, 0, 4, 2, 1, 74, 0),

        new KeyDef(75, 1, 2, 1, 1, 1, 75, 0),
        new KeyDef(76, 1, 3, 1, 1, 1, 76, 0),
        new KeyDef(77, 1, 4, 1, 1, 1, 77, 0),

        new KeyDef(78, 1, 2, 2, 1, 1, 78, 0),
        new KeyDef(79, 1, 3, 2, 1, 1, 79, 0),
        new KeyDef(80, 1, 4, 2, 1, 1, 80, 0),

        new KeyDef(81, 1, 3, 3, 1, 1, 81, 0),
        new KeyDef(82, 1, 2, 4, 1, 1, 82, 0),
        new KeyDef(83, 1, 3, 4, 1, 1, 83, 0),
        new KeyDef(84, 1, 4, 4, 1, 1, 84, 0),

        // keypad
        new KeyDef(85, 1, 6, 1, 1, 1, 85, 3),
        new KeyDef(86, 1, 7, 1, 86), new KeyDef(87, 1, 8, 1, 87),
        new KeyDef(88, 1, 9, 1, 88),
        new KeyDef(89, 1, 10, 1, 1, 2, 89, 0),

        new KeyDef(90, 1, 6, 2, 1, 1, 90, 0),
        new KeyDef(91, 1, 7, 2, 91), new KeyDef(92, 1, 8, 2, 92),
        new KeyDef(93, 1, 9, 2, 93),

        new KeyDef(94, 1, 6, 3, 94), new KeyDef(95, 1, 7, 3, 95),
        new KeyDef(96, 1, 8, 3, 96), new KeyDef(97, 1, 9, 3, 97),
        new KeyDef(98, 1, 10, 3, 1, 2, 98, 0),

        new KeyDef(99, 1, 6, 4, 99), new KeyDef(100, 1, 7, 4, 2, 1, 100, 0),
        new KeyDef(101, 1, 9, 4, 101),

        new KeyDef(102, 1, 12, 1, 2, 1, 54, 1),
        new KeyDef(103, 1, 12, 2, 2, 1, 55, 1),
        new KeyDef(104, 1, 12, 3, 2, 1, 104, 0),
        new KeyDef(-2, 1, 12, 4, 2, 1, 0, 1),

        new KeyDef(129, -1, 0, 0, 102)
    };

    /**
     * Returns the shared static array itself, not a copy, so a caller that changes an element
     * changes it for every user of this layout.
     */
    public KeyDef[] getKeyDefs()
    {
        return kd;
    }

    /**
     * Matches the "101pc" entry in KbdFactory's layout name list and the suffix the factory
     * appends to find this class.
     */
    public String getName()
    {
        return "101pc";
    }
}
