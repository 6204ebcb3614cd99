package app.remoteconsole;

import java.applet.Applet;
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
    static Class frameClass;

    public RemoteConsoleFrame(Applet applet, String title, ServerConsolePanelBase panel) {
        super(title + " Remote Console");
        this.title = title;
        this.panel = panel;
        this.applet = applet;
        // No window listener is registered, so this mask decides which events reach
        // processWindowEvent.
        enableEvents(207);
        add(panel, BorderLayout.CENTER);
    }

    public void closeConsole() {
        hide();
        // setState is reached by reflection, so this code still runs where Frame lacks that
        // method. A failure is only logged, and the frame is still disposed.
        Class theClass = frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass;
        try {
            theClass.getMethod("setState", new Class[]{Integer.TYPE}).invoke(this, new Object[]{new Integer(0)});
        } catch (Exception e) {
            System.out.println("setState failed: " + e.getMessage());
        }
        dispose();
        panel.close();
    }

    protected void processWindowEvent(WindowEvent e) {
        // Only this event id is handled. The console is closed before the on-close URL is opened,
        // and every other id is ignored.
        if (e.getID() == 201) {
            closeConsole();
            if (url != null) {
                if (urlTarget != null) {
                    this.applet.getAppletContext().showDocument(url, urlTarget);
                } else {
                    this.applet.getAppletContext().showDocument(url);
                }
            }
        } else if (e.getID() == 203 || e.getID() == 204) {
        }
    }

    /**
     * A relative URL is resolved against the applet code base. If it is malformed, the error is
     * logged and the earlier URL and target are kept.
     */
    public void setOnCloseUrl(String onCloseURL, String target) {
        try {
            url = new URL(applet.getCodeBase(), onCloseURL);
            this.urlTarget = target;
        } catch (MalformedURLException e) {
            this.panel.logStream.println("Console: OnCloseURL: " + e);
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
