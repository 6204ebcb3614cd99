/*
 * Drives a stub KVM device through the console's input paths: typed keys, local keyboard and
 * layout choices, hotkey and KVM menu entries, mouse and wheel events, Intelligent Sync and the
 * soft keyboard. Each test waits for the device to log a line such as "key 29 press". The
 * assertions therefore check what reached the device, not the console's own state. The After
 * method closes the harness, which also stops a device the harness started.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.After;
import org.junit.Test;

import stub.device.KvmDevice;

public class InputTest {
    private ConsoleHarness h;

    @After
    public void close() {
        if (h != null) h.close();
    }

    @Test
    public void typedKeysArriveAsTheLayoutsCodesInTheChosenLocalKeyboard() throws Exception {
        h = ConsoleHarness.withDevice();
        // The encodings line marks the end of the handshake, so input is only sent after it.
        h.waitForDevice("encodings");
        h.typeKey(KeyEvent.VK_A, 'a');
        h.waitForDevice("key 29 press");
        h.waitForDevice("key 29 release");
        h.choose("Local Keyboard", "German (Germany)");
        // Waiting for the setting confirms the new mapping reached the device before the next key
        // is typed.
        h.waitForDevice("setting localkbd_mapping=de_DE");
        h.typeKey(KeyEvent.VK_MINUS, '-');
        // Key 52 is the code expected for VK_MINUS once the German mapping is active.
        h.waitForDevice("key 52 press");
    }

    @Test
    public void theDevicesLayoutGivesItsOwnKeys() throws Exception {
        KvmDevice device = ConsoleHarness.newDevice();
        device.keyboardLayout = "106pc";
        h = ConsoleHarness.with(device);
        // the console answers the measurement that follows the layout message
        h.waitForDevice("bandwidth measurement done");
        h.choose("Local Keyboard", "Japanese (Japan)");
        h.waitForDevice("setting localkbd_mapping=ja_JP");
        // the yen/backslash key exists in the 106pc layout only
        h.typeKey(KeyEvent.VK_BACK_SLASH, '\\');
        h.waitForDevice("key 112 press");
    }

    @Test
    public void aHotkeySequenceReleasesAtItsControlStep() throws Exception {
        h = ConsoleHarness.withDevice("hotkey_0=Ctrl then A", "hotkeycode_0=36 f1 1d", "hotkeyname_0=");
        h.waitForDevice("encodings");
        h.choose("Hotkeys", "Ctrl then A");
        h.waitForDevice("key 29 release");
        // The four lines from the first key 54 press must follow each other exactly. This proves
        // the first key is released before the second key is pressed.
        int from = h.device.getLines().indexOf("key 54 press");
        org.junit.Assert.assertEquals(java.util.Arrays.asList("key 54 press", "key 54 release", "key 29 press", "key 29 release"),
                                      h.device.getLines().subList(from, from + 4));
    }

    @Test
    public void aKvmEntrySwitchesTheDevicesPort() throws Exception {
        h = ConsoleHarness.withDevice("hotkey_0=Server 1", "hotkeycode_0=kvm 1");
        h.waitForDevice("encodings");
        h.choose("KVM keys", "Server 1");
        h.waitForDevice("KVM port switch to 1");
        // After the switch, the device has an 800-pixel-wide screen, and the renderer must match
        // it at the 8-bit maxima 7,7,3.
        ConsoleHarness.waitFor("the other host's screen", () -> h.device.getWidth() == 800 && h.screenMatches(7, 7, 3));
    }

    @Test
    public void anAbsoluteClickAndAWheelTurn() throws Exception {
        h = ConsoleHarness.withDevice();
        h.waitForDevice("encodings");
        RemoteConsolePanel canvas = h.applet.panel.screenCanvas;
        long t = System.currentTimeMillis();
        // A left press and release at 10,20 should arrive as button mask 1, then 0.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, 0, 10, 20, 1, false));
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t, 0, 10, 20, 1, false));
        // A wheel rotation of 2 is expected as "wheel 2", reported at pointer 0,0 rather than at
        // the event's position.
        canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, t, 0, 10, 20, 0, false,
                                                 MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
        // The right button is expected as mask 4.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON3_DOWN_MASK, 10, 20, 1,
                                            true, MouseEvent.BUTTON3));
        h.waitForDevice("pointer 10,20 buttons 1");
        h.waitForDevice("pointer 10,20 buttons 0");
        h.waitForDevice("pointer 0,0 buttons 0 wheel 2");
        h.waitForDevice("pointer 10,20 buttons 4");
    }

    @Test
    public void intelligentSyncWithoutVideoSettingsKeepsTheSession() throws Exception {
        h = ConsoleHarness.withDevice("USE_IIP=yes");
        // the device answers with its video settings, which this console has no window for
        h.device.videoSettings = true;
        h.waitForDevice("encodings");
        h.choose("Mouse Handling", "Intelligent Sync");
        h.waitForDevice("control 1");
        // the update that shows the control line follows any answer to it
        ConsoleHarness.waitFor("the screen with the control line", () -> h.screenMatches(7, 7, 3));
        // A key that arrives after the unhandled video settings message shows the session still
        // works.
        h.typeKey(KeyEvent.VK_A, 'a');
        h.waitForDevice("key 29 press");
    }

    @Test
    public void aSoftKeyboardClickSendsTheKey() throws Exception {
        h = ConsoleHarness.withDevice();
        h.waitForDevice("encodings");
        h.choose("Soft Keyboard", "Show");
        Frame window = null;
        // Choosing Show opens the window, so it is found among the showing frames by its title.
        for (Window w : Window.getWindows())
            if (w instanceof Frame && "Soft Keyboard".equals(((Frame) w).getTitle()) && w.isShowing()) window = (Frame) w;
        // the A key of the 104pc layout: page 0, column 1, row 3, 32 pixels a key
        Container keys = (Container) window.getComponent(0);
        // The 5-pixel offset lands inside the key, away from the gap at its right and bottom
        // edges.
        Component a = keys.getComponentAt(1 * 32 + 5, 3 * 32 + 5);
        long t = System.currentTimeMillis();
        a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, t, 0, 5, 5, 1, false));
        a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_RELEASED, t, 0, 5, 5, 1, false));
        h.waitForDevice("key 29 press");
        h.waitForDevice("key 29 release");
    }
}
