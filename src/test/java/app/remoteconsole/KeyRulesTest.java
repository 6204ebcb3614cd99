/*
 * Checks the keyboard layer in two ways. The first feeds AWT key events to a KeyTranslator and
 * reads the device key number it returns. The second feeds key numbers to a KeyEventHandler and
 * records what it passes on to its listener. Recorded codes keep only their low byte, so a press
 * shows as the number with the 0x80 bit set and a release as the bare number. This is how the
 * expected lists read: `57 | PRESS` is a press of 57.
 */
package app.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

public class KeyRulesTest {
    private final Label source = new Label();

    /**
     * Builds a press with time 0 and no modifiers, so only key code, char and location differ
     * between calls. The tests therefore show that location alone can pick the number.
     */
    private short translate(KeyTranslator t, int vk, char c, int location) {
        return t.translateKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, vk, c, location));
    }

    @Test
    public void rightHandKeysHaveTheirOwnNumbers() {
        KeyTranslator us = KbdFactory.getInstance().getKeyTranslator("104pc", Locale.US);
        assertEquals(54, translate(us, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        // The same VK_CONTROL gives 54 on the left and 58 on the right, so the two Ctrl keys reach
        // the device as different keys.
        assertEquals(58, translate(us, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
        assertEquals(53, translate(us, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
        assertEquals(57, translate(us, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
    }

    private KeyEventHandler handler(List<Integer> codes) {
        return handler(codes, "104pc");
    }

    private KeyEventHandler handler(List<Integer> codes, String layout) {
        KeyEventHandler h = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(layout));
        // Appends in the order the handler emits, so the assertions check order as well as
        // content.
        h.addKeyboardListener(ev -> codes.add(ev.keycode & 0xff));
        return h;
    }

    private static final int PRESS = 0x80;

    @Test
    public void ctrlFollowedQuicklyByAltIsSentAsAltGr() throws Exception {
        List<Integer> codes = new ArrayList<Integer>();
        KeyEventHandler h = handler(codes);
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_PRESSED);
        h.handleHardKbdEvent((short) 55, KeyEvent.KEY_PRESSED);
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_RELEASED);
        h.handleHardKbdEvent((short) 55, KeyEvent.KEY_RELEASED);
        // Four hard events collapse into one press and one release of 57, the number the
        // translator gives right Alt. Neither 54 nor 55 reaches the listener.
        assertEquals(Arrays.asList(57 | PRESS, 57), codes);
        // Ctrl alone goes out once its hold time has passed
        codes.clear();
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_PRESSED);
        Thread.sleep(300);
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_RELEASED);
        assertEquals(Arrays.asList(54 | PRESS, 54), codes);
        // a quick tap, and Ctrl with another key: the held Ctrl press goes out first
        codes.clear();
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_PRESSED);
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_RELEASED);
        h.handleHardKbdEvent((short) 54, KeyEvent.KEY_PRESSED);
        h.handleHardKbdEvent((short) 48, KeyEvent.KEY_PRESSED);
        Thread.sleep(300);
        // The quick tap is emitted at once as press and release of 54. The second Ctrl press is
        // held back and goes out just ahead of 48's press. No releases follow, since neither key
        // was released.
        assertEquals(Arrays.asList(54 | PRESS, 54, 54 | PRESS, 48 | PRESS), codes);
    }

    @Test
    public void aSoftKeyboardModifierLatchesUntilTheNextKey() {
        // Both layouts must latch the same way. The layout name is the assertion message, so a
        // failure names the layout.
        for (String layout : new String[] {"104pc", "106pc"}) {
            List<Integer> codes = new ArrayList<Integer>();
            KeyEventHandler h = handler(codes, layout);
            h.pressed((short) 41, KeyEventHandler.SOFTKEYBOARD);
            h.released((short) 41, KeyEventHandler.SOFTKEYBOARD);
            h.pressed((short) 29, KeyEventHandler.SOFTKEYBOARD);
            h.released((short) 29, KeyEventHandler.SOFTKEYBOARD);
            h.pressed((short) 30, KeyEventHandler.SOFTKEYBOARD);
            h.released((short) 30, KeyEventHandler.SOFTKEYBOARD);
            // The soft-keyboard press of 41 goes out at once, but its release is held until 29 has
            // been pressed and released. After that the latch is gone and 30 goes out plainly.
            assertEquals(layout, Arrays.asList(41 | PRESS, 29 | PRESS, 29, 41, 30 | PRESS, 30), codes);
        }
    }

    @Test
    public void anUnknownLayoutIsNotFound() {
        // An unknown name gives null rather than an exception.
        assertNull(KbdFactory.getInstance().getKbdLayout("999pc"));
    }
}
