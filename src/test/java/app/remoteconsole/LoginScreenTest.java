/*
 * Starts the console against a device from ConsoleHarness and checks what follows the login: the
 * screen at 8 and 16 bit, the login's KVM port, a refused id, the device stopping, and a new
 * screen size. Each test stores its harness in the field, so close() shuts it after the test even
 * when an assertion fails.
 */
package app.remoteconsole;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import org.junit.After;
import org.junit.Test;

public class LoginScreenTest {
    private ConsoleHarness h;

    @After
    public void close() {
        // The field stays null when the harness could not be built.
        if (h != null) h.close();
    }

    @Test
    public void the8BitScreenMatchesTheDevice() throws Exception {
        h = ConsoleHarness.withDevice();
        ConsoleHarness.waitFor("the device's screen at 8 bit", () -> h.screenMatches(7, 7, 3));
        // Exactly one login line, so the console logged in once and did not retry.
        assertEquals(1, h.device.getLines().stream().filter(l -> l.startsWith("login console")).count());
    }

    @Test
    public void the16BitScreenMatchesTheDevice() throws Exception {
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=0", "AdvEncIndCD=0");
        ConsoleHarness.waitFor("the device's screen at 16 bit", () -> h.screenMatches(31, 63, 31));
        // These encoding settings make the connection use VolatileImagePanel as its renderer.
        assertEquals(VolatileImagePanel.class, h.connection().renderer.getClass());
    }

    @Test
    public void theLoginsPortSelectsThatKvmPort() throws Exception {
        h = ConsoleHarness.withDevice("PORT_ID=1");
        // The width of 800 is what this test expects of port 1. The screen comparison then checks
        // that the console shows that port.
        ConsoleHarness.waitFor("port 1's screen", () -> h.device.getWidth() == 800 && h.screenMatches(7, 7, 3));
    }

    @Test
    public void anUnknownLoginIdIsRefusedWithItsReason() throws Exception {
        h = ConsoleHarness.withDevice("APPLET_ID=intruder");
        ConsoleHarness.waitFor("the refusal in the log", () -> h.log().contains("authentication failed"));
    }

    @Test
    public void theDevicesTerminationIsReportedAndDisablesTheControls() throws Exception {
        h = ConsoleHarness.withDevice();
        h.waitForDevice("encodings");
        // Waits for the controls to be enabled first, so their later disabled state can only come
        // from stopping the device.
        ConsoleHarness.waitFor("the controls", h.applet.panel.optionsButton::isEnabled);
        h.device.stop();
        ConsoleHarness.waitFor("the termination in the log", () -> h.log().contains("terminated: "));
        ConsoleHarness.waitFor("the controls disabled", () -> !h.applet.panel.optionsButton.isEnabled());
    }

    @Test
    public void aNewScreenSizeFromTheDeviceResizesTheCanvas() throws Exception {
        h = ConsoleHarness.withDevice();
        ConsoleHarness.waitFor("the first screen", () -> h.screenMatches(7, 7, 3));
        h.device.resize(800, 600);
        ConsoleHarness.waitFor("the canvas at 800x600", () -> new Dimension(800, 600).equals(h.applet.panel.screenCanvas.getSize()));
        ConsoleHarness.waitFor("the new screen", () -> h.screenMatches(7, 7, 3));
    }
}
