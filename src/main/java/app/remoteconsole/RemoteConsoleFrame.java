/*
 * Hosts the console panel in a top-level window and shuts the console down when the window closes.
 * closeConsole hides the frame, resets its window state, disposes it and then closes the panel. On
 * a close request, the frame can also ask the applet context to open the URL stored by
 * setOnCloseUrl, in the stored target if one was given.
 */
package app.remoteconsole;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteConsoleFrame extends Frame {
    private ServerConsolePanelBase panel;
    private URL url = null;
    private String urlTarget = null;
    private Applet applet;
    public String title;

    public RemoteConsoleFrame(Applet applet, String title, ServerConsolePanelBase panel) {
        super(title + " Remote Console");
        this.title = title;
        this.panel = panel;
        this.applet = applet;
        // These masks let processWindowEvent receive events even when no listeners are registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
                     | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
        add(panel, BorderLayout.CENTER);
    }

    public void closeConsole() {
        hide();
        try {
            // setState is looked up by reflection; if it is missing or fails, the message is
            // printed and closing continues.
            Frame.class.getMethod("setState", new Class[]{Integer.TYPE}).invoke(this, new Object[]{new Integer(Frame.NORMAL)});
        } catch (Exception e) {
            System.out.println("setState failed: " + e.getMessage());
        }
        dispose();
        panel.close();
    }

    /**
     * Window events are not passed to the superclass, so window listeners added to this frame are
     * not notified.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            closeConsole();
            if (url != null) {
                if (urlTarget != null) {
                    this.applet.getAppletContext().showDocument(url, urlTarget);
                } else {
                    this.applet.getAppletContext().showDocument(url);
                }
            }
        } else if (e.getID() == WindowEvent.WINDOW_ICONIFIED || e.getID() == WindowEvent.WINDOW_DEICONIFIED) {
        }
    }

    public void setOnCloseUrl(String onCloseURL, String target) {
        try {
            // The path is resolved against the applet's code base. A malformed URL is logged, and
            // the earlier url and target are kept.
            url = new URL(applet.getCodeBase(), onCloseURL);
            this.urlTarget = target;
        } catch (MalformedURLException e) {
            this.panel.logStream.println("Console: OnCloseURL: " + e);
        }
    }
}
