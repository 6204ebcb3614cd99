package app.remoteconsole;

import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.TextArea;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.device.Encoder;
import stub.device.KvmDevice;

/**
 * Runs the applet as its host does: a page's parameters through an AppletStub, inside a shown
 * frame, against a KVM device stand-in on a free port.
 */
class ConsoleHarness implements AppletStub {
    final Map<String, String> params = new HashMap<String, String>();
    /**
     * device is the one this harness started and stops. shared is the device it talks to, also set
     * when another harness owns it.
     */
    KvmDevice device, shared;
    final List<URL> shownDocuments = new ArrayList<URL>();
    RemoteConsoleApplet applet;
    Frame frame;
    /** The page's folder, which holds the remote desktop client's rcrdp.jar. */
    File codeBase = new File("target/");

    /** Parameters as NAME=value; HOST, PORT and APPLET_ID point at a new device unless given. */
    static ConsoleHarness withDevice(String... parameters) throws Exception {
        return with(newDevice(), parameters);
    }

    /** A device that accepts the id "console" and sends no pings, not started yet. */
    static KvmDevice newDevice() {
        return newDevice(1024, 768);
    }

    static KvmDevice newDevice(int width, int height) {
        // The only id the device accepts is "console", the APPLET_ID that put sets.
        KvmDevice device = new KvmDevice(0, new HashSet<String>(Arrays.asList("console")), width, height, System.out);
        device.pingSeconds = 3600;
        return device;
    }

    static ConsoleHarness with(KvmDevice device, String... parameters) throws Exception {
        device.start();
        ConsoleHarness h = on(device, parameters);
        h.device = device;
        return h;
    }

    /** A console of a device that another harness started (and stops). */
    static ConsoleHarness on(KvmDevice device, String... parameters) {
        ConsoleHarness h = new ConsoleHarness();
        h.shared = device;
        h.params.put("PORT", String.valueOf(device.getPort()));
        // TLS and host ports are passed only when the device has them, that is, when they are not
        // negative.
        if (device.getTlsPort() >= 0) h.params.put("SSLPORT", String.valueOf(device.getTlsPort()));
        if (device.getHostPort() >= 0) h.params.put("SRV_PORT", String.valueOf(device.getHostPort()));
        // Given parameters go in after the ports, so they can replace PORT, SSLPORT, SRV_PORT,
        // HOST and APPLET_ID.
        h.put(parameters);
        return h.start();
    }

    /**
     * The port was free when checked and is closed again. Connecting to it is refused unless
     * another process takes it in the meantime.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    void put(String... parameters) {
        // A parameter is split at its first '=', so a value may contain '='. A parameter without
        // '=' throws StringIndexOutOfBoundsException.
        params.put("HOST", "127.0.0.1");
        params.put("APPLET_ID", "console");
        for (String p : parameters)
            params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    }

    /**
     * Same order as a browser: the stub first, the applet inside a shown frame, then init and
     * start.
     */
    ConsoleHarness start() {
        applet = new RemoteConsoleApplet();
        applet.setStub(this);
        frame = new Frame("console test");
        frame.add(applet);
        frame.setSize(1200, 1000);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return this;
    }

    /**
     * A device from on() is not stopped here; the harness that started it stops it.
     */
    void close() {
        if (applet != null) applet.destroy();
        if (frame != null) frame.dispose();
        if (device != null) device.stop();
    }

    /** The console's full log, as its log window shows it. */
    String log() {
        // The log window's first component is taken to be its TextArea.
        return ((TextArea) applet.panel.consoleDisplay.logFrame.getComponent(0)).getText();
    }

    /** The status indicators of the bottom bar: share, main, then WLAN if enabled. */
    List<ImageButton> indicators() {
        List<ImageButton> found = new ArrayList<ImageButton>();
        collect(applet.panel, found);
        return found;
    }

    private static void collect(Component c, List<ImageButton> found) {
        // Only indicators are collected, depth first, in component order.
        if (c instanceof ImageButton && ((ImageButton) c).indicator) found.add((ImageButton) c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) collect(child, found);
    }

    /** The shown top-level window with the given title. */
    static Window window(String title) throws InterruptedException {
        // A one-element array, because the lambda cannot assign to a local variable.
        Window[] found = new Window[1];
        waitFor("the window " + title, () -> {
            // Only showing windows count; if several share the title, the last one found wins.
            for (Window w : Window.getWindows())
                if (w.isShowing() && (w instanceof Frame && title.equals(((Frame) w).getTitle())
                                      || w instanceof Dialog && title.equals(((Dialog) w).getTitle()))) found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    /** The first component of a type inside a container. */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null) return t;
            }
        return null;
    }

    void typeKey(int vk, char c) {
        RemoteConsolePanel canvas = applet.panel.screenCanvas;
        // Both events go straight to the canvas, and no KEY_TYPED follows them.
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, vk, c));
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, vk, c));
    }

    RfbViewer connection() {
        return applet.panel.vncConnection;
    }

    /** An item of the Options menu by its labels, e.g. "Scaling", "50%". */
    MenuItem menuItem(String... labels) {
        Menu menu = ((OptionsButton) applet.panel.optionsButton).menu;
        for (int l = 0; ; l++) {
            MenuItem found = null;
            // Every label but the last must name a submenu, or the cast below fails. Among equal
            // labels, the last item wins.
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i).getLabel().equals(labels[l])) found = menu.getItem(i);
            if (found == null) fail("no menu item " + labels[l]);
            if (l == labels.length - 1) return found;
            menu = (Menu) found;
        }
    }

    /** Chooses a menu item as a user does: a check item changes its state, others fire. */
    void choose(String... labels) {
        MenuItem item = menuItem(labels);
        if (item instanceof CheckboxMenuItem) {
            CheckboxMenuItem check = (CheckboxMenuItem) item;
            // setState alone fires no event, so the item event is sent by hand with the new state.
            check.setState(!check.getState());
            item.dispatchEvent(new ItemEvent(check, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                                             check.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        } else {
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        }
    }

    /** Waits until the device has shown a line that starts with the text. */
    void waitForDevice(String start) throws InterruptedException {
        // Reads device, so the harness must have started its own device.
        waitFor("the device to show '" + start + "'", () -> device.getLines().stream().anyMatch(l -> l.startsWith(start)));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** What the console's renderer holds, as an image. */
    BufferedImage rendered() {
        // A VolatileImage is read through its snapshot; any other image is cast to BufferedImage.
        Image image = connection().renderer.backImage;
        if (image instanceof VolatileImage) return ((VolatileImage) image).getSnapshot();
        return (BufferedImage) image;
    }

    /**
     * True when every pixel the renderer holds equals the device's pixel once both are reduced to
     * the colour maxima of the console's pixel format (31,63,31 at 16 bit; 7,7,3 at 8 bit).
     */
    boolean screenMatches(int redMax, int greenMax, int blueMax) {
        BufferedImage shown = rendered();
        int w = device.getWidth(), h = device.getHeight();
        // A missing image or a size other than the device's is no match, so waitFor keeps polling
        // through a resize.
        if (shown == null || shown.getWidth() != w || shown.getHeight() != h) return false;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (reduce(shown.getRGB(x, y), redMax, greenMax, blueMax) != reduce(device.rgb(x, y), redMax, greenMax, blueMax))
                    return false;
        return true;
    }

    /** True when every pixel the renderer holds is the packed palette's colour for the device's. */
    boolean screenShows(int bpp) {
        BufferedImage shown = rendered();
        int w = device.getWidth(), h = device.getHeight();
        if (shown == null || shown.getWidth() != w || shown.getHeight() != h) return false;
        // Alpha is masked off before the shown pixel is compared with the palette colour.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((shown.getRGB(x, y) & 0xffffff) != Encoder.shown(device.rgb(x, y), bpp)) return false;
        return true;
    }

    static int reduce(int rgb, int redMax, int greenMax, int blueMax) {
        // Rounds each 8-bit channel to the range 0..max. Red 200 with max 31 gives (200 * 31 +
        // 127) / 255 = 24. The channels are packed back into red << 16 | green << 8 | blue.
        return ((rgb >> 16 & 255) * redMax + 127) / 255 << 16 | ((rgb >> 8 & 255) * greenMax + 127) / 255 << 8
               | ((rgb & 255) * blueMax + 127) / 255;
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        // The document base is the code base, the target folder.
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return codeBase.toURI().toURL();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    /** The browser's part: images for the frame mode's logos, and documents it is asked to show. */
    public AppletContext getAppletContext() {
        // Only getImage and showDocument do anything; every other call returns null. So only
        // methods with object results may be called through this context.
        return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class},
            (proxy, method, args) -> {
                if (method.getName().equals("getImage")) return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                if (method.getName().equals("showDocument")) shownDocuments.add((URL) args[0]);
                return null;
            });
    }

    /**
     * Resize requests are ignored; the frame stays 1200 by 1000.
     */
    public void appletResize(int width, int height) {
    }
}
