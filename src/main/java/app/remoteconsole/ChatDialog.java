/*
 * Shows a chat window for the remote session: lines typed there go to the server through the
 * session's sendCutText, and appendMessage shows incoming lines, opening the window and optionally
 * beeping. The dialog and its widgets are built on the first getDialog call, so the other methods
 * reach them through getDialog or check for null first. setSession rebuilds the sender label and
 * title from the current session. The local host name is looked up once and cached in hostName,
 * with a socket probe toward the code base host as the fallback.
 */
package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class ChatDialog {
    private TextArea chatLog;
    private TextField inputField;
    private Label nameLabel;
    private Checkbox beepCheckbox;
    /**
     * Starts as the component given to the constructor; getDialog replaces it with its nearest
     * Frame ancestor, or null if there is none, and setDialogVisible positions the dialog against
     * that value.
     */
    private Component parent;
    private PrintStream log;
    private Dialog dialog;
    private DecoderState session;
    private String hostName;
    private URL codeBase;
    /**
     * Shown as the server name when there is no session, and also marks a failed host lookup so
     * that buildSenderName tries the lookup again.
     */
    private static final String UNKNOWN_HOST = "unknown";

    /**
     * Sends the input line when Enter is pressed, prefixed with the sender label text and "=> ".
     * The field is cleared only after the send succeeds, so a line that fails to send stays in the
     * field.
     */
    class ChatInputListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (null != ChatDialog.this.session) {
                try {
                    ChatDialog.this.session.sendCutText(ChatDialog.this.nameLabel.getText() + "=> " + ChatDialog.this.inputField.getText());
                    ChatDialog.this.inputField.setText("");
                } catch (IOException ex) {
                    ChatDialog.this.log.println("WARNING: Chat: " + ex);
                }
            } else {
                ChatDialog.this.log.println("WARNING: Chat not connected!");
            }
        }
    }

    public ChatDialog(Component parent, PrintStream log, URL codeBase) {
        this.parent = parent;
        this.log = log;
        this.codeBase = codeBase;
    }

    /**
     * Builds the dialog once and returns the same instance afterwards.
     */
    public Window getDialog() {
        if (this.dialog == null) {
            this.inputField = new TextField(40);
            this.inputField.addActionListener(new ChatInputListener());
            this.chatLog = new TextArea("", 10, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
            this.chatLog.setEditable(false);
            this.chatLog.setBackground(this.inputField.getBackground());
            Panel inputPanel = new Panel();
            inputPanel.setLayout(new BorderLayout());
            this.nameLabel = new Label(buildSenderName());
            this.beepCheckbox = new Checkbox("Beep", false);
            inputPanel.add(this.nameLabel, BorderLayout.WEST);
            inputPanel.add(this.inputField, BorderLayout.CENTER);
            inputPanel.add(this.beepCheckbox, BorderLayout.EAST);
            // All the work is in the condition: parent climbs through getParent until it is a
            // Frame or becomes null, and the result stays in the field for later calls.
            while (!(this.parent instanceof Frame) && null != (this.parent = this.parent.getParent())) {
            }
            this.dialog = new Dialog((Frame) this.parent);
            this.dialog.setLayout(new BorderLayout());
            this.dialog.add(this.chatLog, BorderLayout.CENTER);
            this.dialog.add(inputPanel, BorderLayout.SOUTH);
            this.dialog.setTitle(buildTitle());
            // Sizes the dialog from its preferred sizes (a 10x60 text area above a 40-column
            // field); setDialogVisible uses that size for placement.
            this.dialog.pack();
            this.dialog.addWindowListener(new ChatWindowCloser(this));
        }
        return this.dialog;
    }

    /**
     * Label and title are refreshed only if the dialog already exists; otherwise getDialog reads
     * the new session when it builds them. A null session shows "unknown" and "not connected".
     */
    public void setSession(DecoderState session) {
        this.session = session;
        if (null != this.dialog) {
            this.nameLabel.setText(buildSenderName());
            this.dialog.setTitle(buildTitle());
        }
    }

    public void setDialogVisible(boolean state) {
        Window dialog = getDialog();
        // Without a Frame among the ancestors there is no parent to align with.
        if (state && !dialog.isShowing() && this.parent != null) {
            // Aligns the dialog's bottom-right corner with the parent's: a parent at (100, 50)
            // sized 800x600 and a 400x200 dialog give the location (500, 450). getLocationOnScreen
            // needs the parent to be showing.
            Point loc = this.parent.getLocationOnScreen();
            Dimension parentSize = this.parent.getSize();
            Dimension size = dialog.getSize();
            loc.translate(parentSize.width - size.width, parentSize.height - size.height);
            dialog.setLocation(loc);
        }
        // Hiding also disposes the native window. A later show recreates it, and the placement
        // above runs again because the dialog is then not showing.
        if (!state) {
            dialog.setVisible(state);
            dialog.dispose();
        } else if (!dialog.isVisible()) {
            dialog.setVisible(state);
        }
    }

    /**
     * Each incoming line opens the dialog if it is closed, so a closed chat reappears when a
     * message arrives.
     */
    public void appendMessage(String message) {
        setDialogVisible(true);
        this.chatLog.append(message + '\n');
        // A caret position past the end of the text puts the caret at the end, which scrolls the
        // log to the newest line.
        this.chatLog.setCaretPosition(this.chatLog.getText().length() + 8192);
        if (this.beepCheckbox.getState()) {
            Toolkit.getDefaultToolkit().beep();
        }
        this.inputField.requestFocus();
    }

    public void closeDialog() {
        if (this.dialog != null) {
            this.dialog.setVisible(false);
            this.dialog.dispose();
        }
    }

    /**
     * Produces user@host(server). For example, user.name "op", host "pc1" and no session give
     * "op@pc1(unknown)". The host lookup reruns only while hostName is null or "unknown".
     */
    private String buildSenderName() {
        if (null == this.hostName || this.hostName.equals(UNKNOWN_HOST)) {
            try {
                this.hostName = InetAddress.getLocalHost().getHostName();
                // A result of "localhost" is replaced by the name of the local address used to
                // reach the code base host.
                if (this.hostName.equals("localhost")) {
                    this.hostName = resolveLocalHostname();
                }
            } catch (Exception e) {
                this.hostName = resolveLocalHostname();
            }
        }
        String serverName = this.session == null ? UNKNOWN_HOST : this.session.serverName;
        String username;
        // If reading user.name throws, for example a SecurityException, the user part and its '@'
        // are left out.
        try {
            username = System.getProperty("user.name") + '@';
        } catch (Exception e2) {
            username = "";
        }
        return username + this.hostName + "(" + serverName + ")";
    }

    /**
     * Opens a TCP connection to the code base host and returns the host name of the local address
     * it is bound to. With no port in the URL, the port is 443 for https and 80 for anything else.
     */
    private String resolveLocalHostname() {
        String local;
        Socket socket = null;
        try {
            int port;
            String host = this.codeBase.getHost();
            int urlPort = this.codeBase.getPort();
            if (urlPort < 0) {
                if (this.codeBase.getProtocol().equals("https")) {
                    port = 443;
                } else {
                    port = 80;
                }
            } else {
                port = urlPort;
            }
            socket = new Socket(host, port);
            local = socket.getLocalAddress().getHostName();
            socket.close();
        } catch (Exception e) {
            // the host name may be quoted in the exception message
            String errorText = String.valueOf(e.getMessage());
            // A name is taken only when the message holds at least two double quotes. It is the
            // text between the first and the last quote, so a message such as  failed "pc1" here
            // yields pc1.
            int pos = errorText.indexOf('"');
            if (pos >= 0 && pos < errorText.lastIndexOf('"')) {
                local = errorText.substring(pos + 1, errorText.lastIndexOf('"'));
            } else {
                System.out.println("ERROR: no local hostname: " + e);
                // Returning "unknown" makes buildSenderName try the lookup again on its next call.
                local = UNKNOWN_HOST;
            }
        }
        // Covers the case where the socket was opened but a later step threw; closing a socket
        // that is already closed has no effect.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e3) {
            }
        }
        return local;
    }

    private String buildTitle() {
        // Gives the session profile's realHost followed by " Chat", or "not connected Chat" when
        // there is no session.
        String target = this.session == null ? "not connected" : this.session.profile.realHost;
        return target + " Chat";
    }
}
