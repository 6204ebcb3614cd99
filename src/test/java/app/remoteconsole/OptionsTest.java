/*
 * Drives the console's options and side windows by dispatching AWT events to their components. It
 * then waits on the device's recorded lines or on component state. The options covered include
 * monitor only, exclusive access, chat, video settings, the status line and log, the WLAN
 * indicator, text wrapping and closing the frame. A second harness is needed only for the
 * exclusive-access refusal, and close() shuts each harness only if it was created.
 */
package app.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import stub.device.KvmDevice;

public class OptionsTest {
    private ConsoleHarness h, second;

    @After
    public void close() {
        if (second != null) second.close();
        if (h != null) h.close();
    }

    @Test
    public void monitorOnlyIgnoresInputUntilItIsTurnedOff() throws Exception {
        // The console starts in monitor only, so the first key must be dropped. Choosing the item
        // turns monitor only off before the second key.
        h = ConsoleHarness.withDevice("MONITOR_MODE=yes");
        h.waitForDevice("encodings");
        h.typeKey(KeyEvent.VK_A, 'a');
        h.choose("Monitor Only");
        h.typeKey(KeyEvent.VK_S, 's');
        h.waitForDevice("key 30 press");
        assertFalse(h.device.getLines().contains("key 29 press"));
    }

    @Test
    public void exclusiveAccessIsGrantedAndRefusesASecondConsole() throws Exception {
        h = ConsoleHarness.withDevice("EXCLUSIVE_PERM=on");
        h.waitForDevice("setting exclusive=on");
        // Index 0 of the indicators is the one whose image index shows sharing. The test expects 2
        // for exclusive access and 0 for shared access.
        ImageButton share = h.indicators().get(0);
        ConsoleHarness.waitFor("the share indicator to show exclusive access", () -> share.index == 2);
        // A second console on the same device, refused while the first holds exclusive access.
        second = ConsoleHarness.on(h.device);
        ConsoleHarness.waitFor("the refusal", () -> second.log().contains("exclusive access active"));
        // the item frees it again
        h.choose("Exclusive Access");
        h.waitForDevice("setting exclusive=off");
        ConsoleHarness.waitFor("the share indicator to show shared access", () -> share.index == 0);
        // the page's script passes the state through the applet
        h.applet.setExclusive(true);
        // Checked without waiting, so setExclusive must update the indicator before it returns.
        assertEquals(2, share.index);
    }

    @Test
    public void chatLinesGoBothWays() throws Exception {
        h = ConsoleHarness.withDevice();
        h.waitForDevice("encodings");
        h.device.chat("operator=> hello console");
        // The window's title is the device's address followed by "Chat".
        Window chat = ConsoleHarness.window("127.0.0.1 Chat");
        TextArea lines = ConsoleHarness.find(chat, TextArea.class);
        ConsoleHarness.waitFor("the device's line", () -> lines.getText().contains("operator=> hello console"));
        TextField input = ConsoleHarness.find(chat, TextField.class);
        input.setText("hello device");
        // An ActionEvent stands for pressing Enter in the field.
        input.dispatchEvent(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, input.getText()));
        // The line returns from the device with a prefix before "=> ". Only that ending is
        // checked, both here and in the device's "chat: " line.
        ConsoleHarness.waitFor("the console's line back from the device", () -> lines.getText().contains("=> hello device"));
        assertTrue(h.device.getLines().stream().anyMatch(l -> l.startsWith("chat: ") && l.endsWith("=> hello device")));
        // the menu item shows and hides the window
        h.choose("Chat Window");
        h.choose("Chat Window");
        assertFalse(chat.isShowing());
    }

    @Test
    public void videoSettingsShowTheDevicesValuesAndSendChanges() throws Exception {
        KvmDevice device = ConsoleHarness.newDevice();
        // With videoSettings set, the device answers control 1 with its values, so the sliders get
        // the device's brightness.
        device.videoSettings = true;
        h = ConsoleHarness.with(device, "VS_PERM_ADV=yes", "MONITOR_MODE=yes");
        h.waitForDevice("encodings");
        h.choose("Video Settings");
        Window video = ConsoleHarness.window("Video Settings");
        h.waitForDevice("control 1");
        // Uses the local find, which matches a Label by its exact text.
        ConsoleHarness.waitFor("the mode label", () -> find(video, "1024x768 60Hz") != null);
        Scrollbar brightness = ConsoleHarness.find(video, Scrollbar.class);
        ConsoleHarness.waitFor("the brightness from the device", () -> brightness.getValue() == 64);
        // the console starts monitor only, where the sliders change nothing at the device
        brightness.dispatchEvent(new AdjustmentEvent(brightness, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 90));
        h.choose("Monitor Only");
        // The scrollbar and the dispatched event both carry 80, so the listener sees 80 whichever
        // one it reads.
        brightness.setValue(80);
        brightness.dispatchEvent(new AdjustmentEvent(brightness, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 80));
        h.waitForDevice("event 0 value 80");
        assertFalse(h.device.getLines().contains("event 0 value 90"));
    }

    /**
     * Searches depth first through nested containers and returns the first Label with exactly this
     * text, or null when none matches.
     */
    private static Label find(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof Label && text.equals(((Label) child).getText())) return (Label) child;
            if (child instanceof java.awt.Container) {
                Label l = find((java.awt.Container) child, text);
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void theStatusLineShowsRatesAndTheLogOpensInItsWindow() throws Exception {
        h = ConsoleHarness.withDevice();
        h.waitForDevice("encodings");
        ServerConsolePanelBase.StatsLabel stats = ConsoleHarness.find(h.applet.panel, ServerConsolePanelBase.StatsLabel.class);
        // The text must start with a space, then give Fps as digits, with In and Out rates that
        // end in B/s after any number and unit prefix.
        ConsoleHarness.waitFor("the rates", () -> stats.getText().matches(" Fps: \\d+ In: .*B/s Out: .*B/s"));
        Label last = ConsoleHarness.find(h.applet.panel.consoleDisplay, Label.class);
        // A single click, with a click count of 1, on the last line of the console display opens
        // the log window.
        last.dispatchEvent(new MouseEvent(last, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
        assertTrue(ConsoleHarness.window("Remote Console Log").isShowing());
    }

    @Test
    public void theWlanIndicatorFollowsTheDevicesQuality() throws Exception {
        h = ConsoleHarness.withDevice("WLAN_ENABLED=yes");
        ImageButton wlan = h.indicators().get(2);
        // The test expects image 4 for a quality of 70% and image 5 for 100%.
        ConsoleHarness.waitFor("the bars of 70%", () -> wlan.index == 4);
        h.device.setWlanQuality(100);
        ConsoleHarness.waitFor("the bars of 100%", () -> wlan.index == 5);
        // The mouse entering the indicator opens its popup, which lists the current quality.
        wlan.dispatchEvent(new MouseEvent(wlan, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false));
        PopupWindow popup = h.applet.panel.wlanMonitor;
        ConsoleHarness.waitFor("the popup", popup::isShowing);
        assertTrue(ConsoleHarness.find(popup, WordWrapText.class).items.contains("100%"));
    }

    @Test
    public void aWordWiderThanTheTextAreaTakesOneLine() {
        WordWrapText oneLine = new WordWrapText("70%", 50), twoLines = new WordWrapText("WLAN_link_quality 70%", 50);
        oneLine.setFont(new Font("Dialog", Font.PLAIN, 12));
        twoLines.setFont(oneLine.getFont());
        int lineHeight = oneLine.getFontMetrics(oneLine.getFont()).getHeight();
        // "70%" fits one line at width 50. "WLAN_link_quality" is wider than 50, yet takes exactly
        // one extra line rather than being split, so the second text is one line height taller.
        assertEquals(oneLine.getPreferredSize().height + lineHeight, twoLines.getPreferredSize().height);
    }

    @Test
    public void closingTheFrameDisconnectsAndOpensTheCloseUrl() throws Exception {
        // InFrame puts the console in its own frame, and OnCloseURL is resolved against the code
        // base when the frame closes.
        h = ConsoleHarness.withDevice("InFrame=yes", "bgcolor=#336699", "OnCloseURL=closed.html");
        h.waitForDevice("encodings");
        assertTrue(h.applet.frame.isShowing());
        h.applet.frame.dispatchEvent(new WindowEvent(h.applet.frame, WindowEvent.WINDOW_CLOSING));
        // The device counts no users once the console has disconnected.
        h.waitForDevice("users: 0");
        assertEquals(new URL(h.getCodeBase(), "closed.html"), h.shownDocuments.get(0));
    }
}
