/*
 * Routes the chat window's close button to ChatDialog.setDialogVisible(false), which hides and
 * disposes the dialog.
 */
package app.remoteconsole;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChatWindowCloser extends WindowAdapter {
    private final ChatDialog owner;

    ChatWindowCloser(ChatDialog chatDialog) {
        this.owner = chatDialog;
    }

    public void windowClosing(WindowEvent e) {
        this.owner.setDialogVisible(false);
    }
}
