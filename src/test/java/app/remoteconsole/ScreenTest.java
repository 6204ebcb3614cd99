/*
 * Checks screen decoding for the encodings and colour depths the console can be asked for through
 * SelEnc, AdvEncIndCR and AdvEncIndCD. Each case first waits for the encodings list or pixel
 * format the device records. It then waits until the canvas matches the device's screen. A
 * colour-depth switch from the menu and 50% scaling are also covered, the latter including how a
 * pointer position on the scaled canvas is mapped back.
 */
package app.remoteconsole;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

public class ScreenTest {
    private ConsoleHarness h;

    @After
    public void close() {
        if (h != null) h.close();
    }

    @Test
    public void hextileAt8Bit() throws Exception {
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=0", "AdvEncIndCD=1");
        // The encodings list exactly as the device prints it.
        h.waitForDevice("encodings [5, 0, 0, 0]");
        ConsoleHarness.waitFor("the screen in hextile", () -> h.screenMatches(7, 7, 3));
    }

    @Test
    public void tightInEachPackedColourDepth() throws Exception {
        // 4 bit colour, 4 bit grey, 2 bit grey, 1 bit: the console sets 4, 3, 2 and 1 bits a pixel;
        // rows of 1017 pixels end in a part of a byte
        for (int depth = 2; depth <= 5; depth++) {
            // Depth 2 gives 4 bpp, 3 gives 3, 4 gives 2 and 5 gives 1.
            int bpp = 6 - depth;
            h = ConsoleHarness.with(ConsoleHarness.newDevice(1017, 768), "SelEnc=1", "AdvEncIndCR=3", "AdvEncIndCD=" + depth);
            h.waitForDevice("pixel format " + bpp + " bpp");
            ConsoleHarness.waitFor("the screen at " + bpp + " bits", () -> h.screenShows(bpp));
            // Each depth needs its own console. The field is nulled after closing, so close() does
            // not close it a second time if the next harness fails to start.
            h.close();
            h = null;
        }
    }

    @Test
    public void tileCacheRedrawsFromTheConsolesCache() throws Exception {
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=7", "AdvEncIndCD=1");
        h.waitForDevice("encodings [7, -249, 9, 0]");
        ConsoleHarness.waitFor("the screen in tile-cache rectangles", () -> h.screenMatches(7, 7, 3));
        // every tile is cached now: a refresh names the tiles only
        h.connection().renderer.graphics.setColor(Color.black);
        h.connection().renderer.graphics.fillRect(0, 0, 1024, 768);
        h.choose("Refresh Video");
        ConsoleHarness.waitFor("the screen drawn from the cache", () -> h.screenMatches(7, 7, 3));
    }

    @Test
    public void tileOrderAt16And8Bit() throws Exception {
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=10", "AdvEncIndCD=0");
        h.waitForDevice("encodings [10, 0, 0, 0]");
        ConsoleHarness.waitFor("the screen in tile order at 16 bit", () -> h.screenMatches(31, 63, 31));
        // The 16-bit console is closed before the field takes the 8-bit one.
        h.close();
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=10", "AdvEncIndCD=1");
        ConsoleHarness.waitFor("the screen in tile order at 8 bit", () -> h.screenMatches(7, 7, 3));
    }

    @Test
    public void colourDepthSwitchFromTheMenu() throws Exception {
        h = ConsoleHarness.withDevice("SelEnc=1", "AdvEncIndCR=0", "AdvEncIndCD=1");
        ConsoleHarness.waitFor("the screen at 8 bit", () -> h.screenMatches(7, 7, 3));
        h.choose("Encoding", "Color depth", "16 bit - True Color");
        // The renderer is expected to change before the device records the new pixel format.
        ConsoleHarness.waitFor("the 16-bit renderer", () -> h.connection().renderer instanceof VolatileImagePanel);
        h.waitForDevice("pixel format 16 bpp");
        ConsoleHarness.waitFor("the screen at 16 bit", () -> h.screenMatches(31, 63, 31));
    }

    @Test
    public void halfScaleShrinksTheViewAndMapsThePointerBack() throws Exception {
        h = ConsoleHarness.withDevice();
        ConsoleHarness.waitFor("the screen", () -> h.screenMatches(7, 7, 3));
        h.choose("Scaling", "50%");
        RemoteConsolePanel canvas = h.applet.panel.screenCanvas;
        // 1024x768 halved gives 512x384.
        assertEquals(new Dimension(512, 384), canvas.getSize());
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 100, 50, 1, false));
        // A press at 100,50 on the half-size canvas reaches the device doubled, at 200,100, with
        // button mask 1.
        h.waitForDevice("pointer 200,100 buttons 1");
    }
}
