/*
 * Switches the console through the "Remote Console Mode" menu and checks where typed keys arrive.
 * Each full test types 'a' in the special mode and 's' after returning to Normal Mode. It then
 * asserts that the device never recorded an exact "key 29 press" line on its own connection. Lines
 * from the host direct connection carry a "host: " prefix, so they do not match that exact line.
 */
package app.remoteconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.After;
import org.junit.Test;

import stub.device.KvmDevice;

public class ModesTest {
    private ConsoleHarness h;

    @After
    public void close() {
        if (h != null) h.close();
    }

    @Test
    public void remoteDesktopModeTakesTheKeysUntilNormalMode() throws Exception {
        h = ConsoleHarness.withDevice("RDP_ENABLED=yes", "RDP_KVM_ENABLED=yes", "RDP_USER=admin");
        h.waitForDevice("encodings");
        h.choose("Remote Console Mode", "Remote Desktop Mode");
        // Request 0 asks the device to enter remote desktop mode.
        h.waitForDevice("mode request 0");
        ConsoleHarness.waitFor("the handler from rcrdp.jar on the canvas",
            () -> h.applet.panel.screenCanvas.connection.getClass().getName().equals("nn.pp.rcrdp.RDPHandler"));
        h.typeKey(KeyEvent.VK_A, 'a');
        ConsoleHarness.waitFor("the key at the remote desktop", () -> h.log().contains("RDP: key 29 press"));
        h.choose("Remote Console Mode", "Normal Mode");
        // Request 1 asks the device to leave remote desktop mode.
        h.waitForDevice("mode request 1");
        ConsoleHarness.waitFor("the normal connection on the canvas", () -> h.applet.panel.screenCanvas.connection == h.connection());
        h.typeKey(KeyEvent.VK_S, 's');
        h.waitForDevice("key 30 press");
        // The 'a' typed during remote desktop mode went to the remote desktop only, never to the
        // device.
        assertFalse(h.device.getLines().contains("key 29 press"));
        assertTrue(h.applet.panel.optionsButton.isEnabled());
    }

    @Test
    public void withoutTheRemoteDesktopClientTheConsoleStaysInNormalMode() throws Exception {
        h = ConsoleHarness.withDevice("RDP_ENABLED=yes", "RDP_KVM_ENABLED=yes");
        // Points the code base at a folder that, by its name, lacks the client.
        h.codeBase = new File("target/no-client/");
        h.waitForDevice("encodings");
        h.choose("Remote Console Mode", "Remote Desktop Mode");
        // The device answers that it entered remote desktop mode, yet the console stays in normal
        // mode.
        ConsoleHarness.waitFor("the device's answer", () -> h.log().contains("Entered RDP Mode"));
        // the connection reads on
        h.device.chat("operator=> still there?");
        // A chat window opening for the device's line shows that the console still reads the
        // connection.
        ConsoleHarness.window("127.0.0.1 Chat");
        assertTrue(h.applet.panel.optionsButton.isEnabled());
        // The menu's check mark is back on Normal Mode.
        assertTrue(((CheckboxMenuItem) h.menuItem("Remote Console Mode", "Normal Mode")).getState());
    }

    @Test
    public void hostAccelerationModeUsesTheSecondConnectionUntilNormalMode() throws Exception {
        KvmDevice device = ConsoleHarness.newDevice();
        // The device opens its host direct listener before the console connects, so the console
        // can take the second connection.
        device.listenForHostDirect(0);
        h = ConsoleHarness.with(device, "SRV_ID=console");
        h.waitForDevice("encodings");
        h.choose("Remote Console Mode", "Host Acceleration Mode");
        // Request 2 asks the device to enter host direct mode.
        h.waitForDevice("mode request 2");
        // The "host: " prefix shows that this line came over the second connection.
        h.waitForDevice("host: encodings");
        h.typeKey(KeyEvent.VK_A, 'a');
        h.waitForDevice("host: key 29 press");
        h.choose("Remote Console Mode", "Normal Mode");
        // Request 3 asks the device to leave host direct mode.
        h.waitForDevice("mode request 3");
        ConsoleHarness.waitFor("the first connection on the canvas", () -> h.applet.panel.screenCanvas.connection == h.connection());
        h.typeKey(KeyEvent.VK_S, 's');
        h.waitForDevice("key 30 press");
        assertFalse(h.device.getLines().contains("key 29 press"));
        assertTrue(h.applet.panel.optionsButton.isEnabled());
    }
}
