/*
 * Builds hotkey menus from parallel arrays of names, instructions and labels. Depending on
 * kvmKeys, each usable entry becomes either a port-switch item (instructions starting with "kvm")
 * or a key-sequence item. Every entry is built twice: one copy goes into this popup and one into
 * hotkeyMenu, which createMenu returns for use elsewhere. Key-sequence items play hex key codes
 * through the shared KeyEventHandler and use a stack to release pressed keys in reverse order.
 * Port-switch items pass a decimal number to the console's screen canvas. An entry that fails to
 * parse is logged and skipped, and the remaining entries are still built.
 */
package app.remoteconsole;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

/**
 * Creates the hotkey menu from configured keymaps.
 */

public class HotkeyMenu extends PopupMenu {
    public static final boolean debugEnabled = false;
    ServerConsolePanelBase console;
    KeyEventHandler keyHandler;
    PrintStream log;
    /**
     * Length of each OP_DELAY pause in a key sequence, in milliseconds.
     */
    int delayMillis;
    /**
     * Counts the entries actually added; isEmpty reads it.
     */
    int hotkeyCount = 0;
    java.awt.Menu hotkeyMenu = new Menu();

    /**
     * Reserved codes in key sequences. Instructions are written in hex, so these appear there as
     * F0 to F3, and these four values can never be sent as keys.
     */
    static final int OP_NOOP = 240;
    static final int OP_RELEASE_ALL = 241;
    static final int OP_DELAY = 242;
    static final int OP_RELEASE_ONE = 243;

    public HotkeyMenu(String menuText, ServerConsolePanelBase console,
                      KeyEventHandler keyHandler, String[] option_hotkey_names, String[] option_hotkey_instructions,
                      String[] option_hotkey_labels, PrintStream logStream, boolean kvmKeys, int keyPressDelayMs) {
        super(menuText);
        this.console = console;
        this.log = logStream;
        this.keyHandler = keyHandler;
        delayMillis = keyPressDelayMs;
        int hotkeyEntryCount = option_hotkey_names.length;
        // Names or instructions beyond the shorter array are dropped: 5 names with 3 instructions
        // build at most 3 entries.
        if (hotkeyEntryCount != option_hotkey_instructions.length) {
            log.println("Console: WARNING: hotkey definition mismatch, some buttons will be ignored");
            hotkeyEntryCount = Math.min(option_hotkey_names.length, option_hotkey_instructions.length);
        }
        for (int i = 0; i < hotkeyEntryCount; i++) {
            try {
                MenuItem menuItem = null;
                MenuItem hotkeyMenuItem2 = null;
                // Null or empty instructions are skipped and not counted.
                if (option_hotkey_instructions[i] != null && option_hotkey_instructions[i].length() != 0) {
                    // For the KVM keys menu only "kvm" switch entries are built; otherwise only
                    // key-sequence entries are built. An entry of the other kind is silently left
                    // out.
                    if (option_hotkey_instructions[i].startsWith("kvm")) {
                        if (kvmKeys) {
                            menuItem = new ShortcutItem(this, option_hotkey_names[i], option_hotkey_instructions[i]);
                            // A second, separate item is needed because an AWT menu item belongs
                            // to only one menu at a time; adding the same item to hotkeyMenu would
                            // remove it from this popup.
                            hotkeyMenuItem2 = new ShortcutItem(this, option_hotkey_names[i],
                                    option_hotkey_instructions[i]);
                            hotkeyCount++;
                        }
                    } else if (!kvmKeys) {
                        menuItem = new KeySequenceItem(this, option_hotkey_names[i],
                                option_hotkey_instructions[i], option_hotkey_labels[i]);
                        hotkeyMenuItem2 = new KeySequenceItem(this, option_hotkey_names[i],
                                option_hotkey_instructions[i], option_hotkey_labels[i]);
                        hotkeyCount++;
                    }
                    if (menuItem != null) {
                        add(menuItem);
                        hotkeyMenu.add(hotkeyMenuItem2);
                    }
                }
            } catch (ParseException e) {
                log.println("Console: hotkey error: " + e);
                log.println("Console: hotkey configuration error: ignored!");
            }
        }
    }

    /**
     * Always returns the same Menu instance, relabelled on each call.
     */
    public java.awt.Menu createMenu(String hotkeyMenuLabel) {
        hotkeyMenu.setLabel(hotkeyMenuLabel);
        return hotkeyMenu;
    }

    // Returns true when no hotkey entry was added.
    public boolean isEmpty() {
        if (hotkeyCount > 0) {
            return false;
        }
        return true;
    }

    /**
     * Menu item that switches to a numbered port. The first token of the instruction is skipped
     * and the second is read as a decimal short, so "kvm 3" gives keyCode 3. Any later tokens are
     * ignored.
     */
    static class ShortcutItem extends MenuItem implements ActionListener {
        short keyCode;
        private final HotkeyMenu owner;

        public ShortcutItem(HotkeyMenu outer, String menuText, String instr) throws ParseException {
            super(menuText);
            this.owner = outer;
            StringTokenizer st = new StringTokenizer(instr);
            try {
                st.nextToken();
                keyCode = Short.parseShort(st.nextToken(), 10);
            } catch (Exception e) {
                throw new ParseException(instr, 0);
            }
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            this.owner.console.screenCanvas.sendPortSwitch(keyCode);
        }
    }

    static class KeySequenceItem extends MenuItem implements ActionListener {
        private static final String CONFIRM_PREFIX = "confirm";
        private boolean confirmRequired;
        private Vector keys;
        private final HotkeyMenu owner;

        public KeySequenceItem(HotkeyMenu outer, String menuText, String instr, String inputDevice)
                throws ParseException {
            this.owner = outer;
            configure(menuText, instr, inputDevice);
            addActionListener(this);
        }

        /**
         * Keys are pressed in instruction order and pushed on a stack. Every key still down at the
         * end is released in reverse order: a sequence 1D 38 53 presses 0x1D, 0x38 and 0x53, then
         * releases 0x53, 0x38 and 0x1D.
         */
        public void actionPerformed(ActionEvent e) {
            ConfirmDialog dialog;
            // When confirmation is required, nothing is sent unless the dialog's confirmed flag is
            // set once show() returns.
            if (confirmRequired) {
                dialog = new ConfirmDialog("Do you really want to send '" + this.getLabel() + "'?",
                        "Send Key", true, true);
                dialog.show();
                boolean okBtnPressed = dialog.confirmed;
                dialog.dispose();
                if (!okBtnPressed) {
                    return;
                }
            }
            Stack pressedKeys = new Stack();
            for (int i = 0; i < this.keys.size(); i++) {
                Short key = (Short) this.keys.elementAt(i);
                switch (key.shortValue()) {
                    case OP_NOOP:
                        break;
                    case OP_RELEASE_ALL:
                        releaseAll(pressedKeys);
                        break;
                    case OP_DELAY:
                        try {
                            // A failed or interrupted sleep only ends the pause early; the
                            // sequence continues.
                            Thread.sleep(owner.delayMillis);
                            break;
                        } catch (Exception e2) {
                            break;
                        }
                    // Releases only the most recently pressed key that is still down; with no key
                    // down it does nothing.
                    case OP_RELEASE_ONE:
                        releaseTop(pressedKeys);
                        break;
                    default:
                        pressedKeys.push(key);
                        owner.keyHandler.internalPressed(key.shortValue(), KeyEventHandler.KEYBOARD);
                        break;
                }
            }
            releaseAll(pressedKeys);
        }

        /**
         * Pops and releases keys until the stack is empty, which EmptyStackException signals; an
         * empty stack releases nothing.
         */
        private void releaseAll(Stack pressedKeys) {
            while (true) {
                try {
                    owner.keyHandler.released(((Short) pressedKeys.pop()).shortValue(), KeyEventHandler.KEYBOARD);
                } catch (EmptyStackException e) {
                    return;
                }
            }
        }

        private void releaseTop(Stack pressedKeys) {
            try {
                owner.keyHandler.released(((Short) pressedKeys.pop()).shortValue(), KeyEventHandler.KEYBOARD);
            } catch (EmptyStackException e) {
            }
        }

        /**
         * Sets the label and parses the key list. A leading "confirm" on the name turns
         * confirmation on and is removed: "confirm Reset" with the device label "Kbd" shows "Kbd
         * (Reset)", and with an empty device label it shows just "Reset".
         */
        private void configure(String menuText, String instr, String inputDevice) throws ParseException {
            // The null or empty check runs before trimming, so a name made only of spaces passes
            // and yields an empty label.
            if (menuText == null || menuText.length() == 0) {
                throw new ParseException(menuText, 0);
            }
            menuText = menuText.trim();
            this.confirmRequired = false;
            if (menuText.startsWith(CONFIRM_PREFIX)) {
                this.confirmRequired = true;
                menuText = menuText.substring(CONFIRM_PREFIX.length()).trim();
            }
            if (inputDevice == null || inputDevice.length() <= 0) {
                this.setLabel(menuText);
            } else {
                this.setLabel(inputDevice + " (" + menuText + ")");
            }
            this.keys = new Vector();
            StringTokenizer st = new StringTokenizer(instr);
            while (st.hasMoreTokens()) {
                try {
                    // Each token is parsed as hex and narrowed to a short: "F1" gives 241
                    // (OP_RELEASE_ALL), and "10000" gives 65536, which wraps to 0. One token that
                    // is not hex fails the whole item.
                    this.keys.addElement(new Short((short) Integer.parseInt(st.nextToken(), 16)));
                } catch (NumberFormatException e) {
                    throw new ParseException(instr, 0);
                }
            }
        }
    }
}
