/*
 * Specializes the viewer for a host connection by binding display, input and statistics to the
 * session and forwarding port switches to the connection thread. It also sends a raw-command byte
 * before each teardown.
 */
package app.remoteconsole;

import java.io.IOException;

public class HostSession extends RfbViewer {
    public HostSession(ConnectionThread connection, ConnectionConfig profile) {
        super(connection, profile);
    }

    public void refreshAll() {
        renderer.setFrameConfig(session);

        primaryMouse.setSession(session);

        statsReporter.start(session.input, session.writer);
        screenCanvas.setConnection(this);
    }


    protected void refreshStatus() {
    }

    protected void sendPortSwitch(short port) throws IOException {
        childThread.sendPortSwitch(port);
    }

    /**
     * Sends raw byte 3, framed as 0xA0, before the superclass disconnects; write failures are
     * ignored so teardown still runs.
     */
    protected void onDisconnect() {
        if (childThread != null) {
            try {
                ((DecoderState) childThread.connectionState).sendRawByte((byte) 3);
            } catch (IOException ioe) {
                //nop
            }
        }

        super.onDisconnect();
    }


    /**
     * Sends the same notice as on disconnect, then runs the superclass cleanup.
     */
    protected void cleanup() {
        if (childThread != null) {
            try {
                ((DecoderState) childThread.connectionState).sendRawByte((byte) 3);
            } catch (IOException ioe) {
                //nop
            }
        }

        super.cleanup();
    }

    public String toString() {
        return "Host, " + super.toString();
    }
}
