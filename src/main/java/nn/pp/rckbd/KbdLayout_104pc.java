/*
 * Supplies the fixed KeyDef table for the layout KbdFactory loads when asked for "104pc", through
 * the class name "nn.pp.rckbd.KbdLayout_104pc". The table is one static array shared by every
 * instance and handed out as is by getKeyDefs, with getName giving the same name the factory
 * registers.
 */
package nn.pp.rckbd;

public class KbdLayout_104pc extends KbdLayout
{
    /**
     * Unlike the 101pc table, every entry has second argument 0 except the closing 129 entry with
     * -1. The fourth argument is 1 for the first row, 2 under Tab, 3 under Caps, 4 under Left
     * Shift, 5 under bottom row and 0 for the F1 ... F12 and PrtSc entries. Entries with first
     * arguments 72 to 101 use third arguments 14 to 20, past the 0 to 13 of the main rows. The
     * bottom row adds 105 and 106, and there are no -2 or 102 to 104 entries. Each five-argument
     * entry repeats its first argument as its last, except 129 with 102, and each eight-argument
     * entry repeats it as its seventh.
     */
    protected static KeyDef kd[] =
    {
        new KeyDef(0, 0, 0, 1, 0),
        new KeyDef(1, 0, 1, 1, 1),
        new KeyDef(2, 0, 2, 1, 2),
        new KeyDef(3, 0, 3, 1, 3),
        new KeyDef(4, 0, 4, 1, 4),
        new KeyDef(5, 0, 5, 1, 5),
        new KeyDef(6, 0, 6, 1, 6),
        new KeyDef(7, 0, 7, 1, 7),
        new KeyDef(8, 0, 8, 1, 8),
        new KeyDef(9, 0, 9, 1, 9),
        new KeyDef(10, 0, 10, 1, 10),
        new KeyDef(11, 0, 11, 1, 11),
        new KeyDef(12, 0, 12, 1, 12),
        new KeyDef(13, 0, 13, 1, 13),

        // Tab
        new KeyDef(14, 0, 0, 2, 14),
        new KeyDef(15, 0, 1, 2, 15),
        new KeyDef(16, 0, 2, 2, 16),
        new KeyDef(17, 0, 3, 2, 17),
        new KeyDef(18, 0, 4, 2, 18),
        new KeyDef(19, 0, 5, 2, 19),
        new KeyDef(20, 0, 6, 2, 20),
        new KeyDef(21, 0, 7, 2, 21),
        new KeyDef(22, 0, 8, 2, 22),
        new KeyDef(23, 0, 9, 2, 23),
        new KeyDef(24, 0, 10, 2, 24),
        new KeyDef(25, 0, 11, 2, 25),
        new KeyDef(26, 0, 12, 2, 26),
        new KeyDef(27, 0, 13, 2, 1, 2, 0x1b, 0),

        // Caps
        new KeyDef(28, 0, 0, 3, 1, 1, 28, 3),
        new KeyDef(29, 0, 1, 3, 29),
        new KeyDef(30, 0, 2, 3, 30),
        new KeyDef(31, 0, 3, 3, 31),
        new KeyDef(32, 0, 4, 3, 32),
        new KeyDef(33, 0, 5, 3, 33),
        new KeyDef(34, 0, 6, 3, 34),
        new KeyDef(35, 0, 7, 3, 35),
        new KeyDef(36, 0, 8, 3, 36),
        new KeyDef(37, 0, 9, 3, 37),
        new KeyDef(38, 0, 10, 3, 38),
        new KeyDef(39, 0, 11, 3, 39),
        new KeyDef(40, 0, 12, 3, 40),

        // Left Shift
        new KeyDef(41, 0, 0, 4, 1, 1, 41, 1),
        new KeyDef(42, 0, 1, 4, 42),
        new KeyDef(43, 0, 2, 4, 43),
        new KeyDef(44, 0, 3, 4, 44),
        new KeyDef(45, 0, 4, 4, 45),
        new KeyDef(46, 0, 5, 4, 46),
        new KeyDef(47, 0, 6, 4, 47),
        new KeyDef(48, 0, 7, 4, 48),
        new KeyDef(49, 0, 8, 4, 49),
        new KeyDef(50, 0, 9, 4, 50),
        new KeyDef(51, 0, 10, 4, 51),
        new KeyDef(52, 0, 11, 4, 52),
        new KeyDef(53, 0, 12, 4, 2, 1, 53, 1),

        // bottom row
        new KeyDef(54, 0, 0, 5, 2, 1, 54, 1),
        new KeyDef(105, 0, 2, 5, 1, 1, 105, 1),
        new KeyDef(55, 0, 3, 5, 1, 1, 55, 1),
        new KeyDef(56, 0, 4, 5, 5, 1, 56, 0),
        new KeyDef(57, 0, 9, 5, 2, 1, 57, 1),
        new KeyDef(106, 0, 11, 5, 1, 1, 106, 0),
        new KeyDef(58, 0, 12, 5, 2, 1, 58, 1),

        // F1 ... F12
        new KeyDef(59, 0, 0, 0, 59),
        new KeyDef(60, 0, 2, 0, 60), new KeyDef(61, 0, 3, 0, 61),
        new KeyDef(62, 0, 4, 0, 62), new KeyDef(63, 0, 5, 0, 63),
        new KeyDef(64, 0, 6, 0, 64), new KeyDef(65, 0, 7, 0, 65),
        new KeyDef(66, 0, 8, 0, 66), new KeyDef(67, 0, 9, 0, 67),
        new KeyDef(68, 0, 10, 0, 68), new KeyDef(69, 0, 11, 0, 69),
        new KeyDef(70, 0, 12, 0, 70), new KeyDef(71, 0, 13, 0, 71),

        // PrtSc, ScrollLock, Pause
        new KeyDef(72, 0, 14, 0, 2, 1, 72, 0),
        new KeyDef(73, 0, 16, 0, 2, 1, 73, 0),
        new KeyDef(74, 0, 18, 0, 2, 1, 74, 0),

        // Ins - Pos1 - PgUp (2x3) 
        new KeyDef(75, 0, 14, 1, 75),
        new KeyDef(76, 0, 15, 1, 76),
        new KeyDef(77, 0, 16, 1, 77),

        // Entfernen - End - Bild runter (2x3)
        new KeyDef(78, 0, 14, 2, 78), new KeyDef(79, 0, 15, 2, 79),
        new KeyDef(80, 0, 16, 2, 80),

        // Pfeil rauf
        new KeyDef(81, 0, 15, 4, 81),

        // Pfeil links runter rechts
        new KeyDef(82, 0, 14, 5, 82),
        new KeyDef(83, 0, 15, 5, 83),
        new KeyDef(84, 0, 16, 5, 84),

        // keypad
        new KeyDef(85, 0, 17, 1, 1, 1, 85, 3),
        new KeyDef(86, 0, 17, 2, 86),
        new KeyDef(87, 0, 18, 2, 87),
        new KeyDef(88, 0, 19, 2, 88),
        new KeyDef(89, 0, 20, 2, 1, 2, 89, 0),

        new KeyDef(90, 0, 18, 1, 90),
        new KeyDef(91, 0, 17, 3, 91),
        new KeyDef(92, 0, 18, 3, 92),
        new KeyDef(93, 0, 19, 3, 93),

        new KeyDef(94, 0, 19, 1, 94),

        new KeyDef(95, 0, 17, 4, 95),
        new KeyDef(96, 0, 18, 4, 96),
        new KeyDef(97, 0, 19, 4, 97),
        new KeyDef(98, 0, 20, 4, 1, 2, 98, 0),

        new KeyDef(99, 0, 20, 1, 99),
        new KeyDef(100, 0, 17, 5, 2, 1, 100, 0),
        new KeyDef(101, 0, 19, 5, 101),

        new KeyDef(129, -1, 0, 0, 102)
    };

    /**
     * Returns the static array itself, so a change made by one caller is seen by every instance of
     * this layout.
     */
    public KeyDef[] getKeyDefs()
    {
        return kd;
    }

    /**
     * Matches the "104pc" entry in KbdFactory's layout name list and the suffix the factory
     * appends to find this class.
     */
    public String getName()
    {
        return "104pc";
    }
}
