/*
 * Runs one remote console session on its own thread: startConnection takes the gate and starts the
 * thread, and run waits 500 ms, calls the subclass's connect, reports success or failure to the
 * panel, then reads one message type and hands it to process. The gate entered in startConnection
 * is left in run's first finally block, so it is held across the whole connect attempt, and
 * stopConnection enters the same gate before tearing down. A thread built from a child shares the
 * child's panel, canvas, dialogs, mouse handlers and log stream, and stopping the child also stops
 * each parent up the chain.
 */
package app.remoteconsole;

import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * Manages a connection to a VNC Server or KVM Server.
 */

public abstract class ConnectionThread extends Thread implements KeyboardListener {

    public static final boolean DEBUG = false;
    
    // Threads linked to this connection.
    protected ConnectionThread parentThread;
    /**
     * Set only by the child-taking constructor; cleanupThread calls refreshAll on this child after
     * forcibly stopping this thread.
     */
    protected ConnectionThread childThread;

    // The ServerPanel and associated components
    protected ServerConsolePanelBase panel;
    protected RemoteConsolePanel screenCanvas;
    protected ChatDialog chatWindow;
    protected MouseHandler primaryMouse;
    protected MouseHandler secondaryMouse;
    protected StatisticsReporter statsReporter;
    protected VideoSettingsFrame videoPanel;
    protected PrintStream logStream;
    
    // Shared networking objects.
    protected ConsoleConnection connectionState;
 
    protected ConnectionConfig config;

    // Event notifications
    public boolean fpsLogging = false;
    /**
     * Entered by startConnection and stopConnection; the leave that matches startConnection's
     * enter happens in run, not in startConnection itself.
     */
    private Gate gate;
	
    protected abstract int readMessageType() throws IOException;
    protected abstract void sendByte(byte b) throws IOException;
    protected abstract void sendPortSwitch(short port) throws IOException;
    protected abstract void connect() throws IOException;
    public abstract void refreshAll();

    protected abstract ScreenView getScreenView();

    // Child ConnectionThreads are sharing some of their fields with the parents.
    public ConnectionThread(ConnectionThread child, ConnectionConfig config) {
	// Reuses the child's UI components and log stream but takes its own config, so parent and
	// child draw to the same panel while connecting with different settings.
	this(child.panel, child.screenCanvas, child.chatWindow, child.statsReporter, child.videoPanel, 
		 child.primaryMouse, child.secondaryMouse, child.logStream, config);
	childThread = child;
	// Links both directions, so stopConnection on the child then stops this parent too.
	child.parentThread = this;
    }
  
    public ConnectionThread(
		ServerConsolePanelBase panel,
		RemoteConsolePanel screenCanvas,
		ChatDialog chatWindow,
		StatisticsReporter statsReporter,
		VideoSettingsFrame videoPanel,
		MouseHandler primaryMouse,
		MouseHandler secondaryMouse, 
		PrintStream logStream,
		ConnectionConfig config) 
    {
		this.panel         = panel;
		this.screenCanvas  = screenCanvas;
		this.chatWindow    = chatWindow;
		this.statsReporter = statsReporter;
		this.videoPanel    = videoPanel;
		this.primaryMouse   = primaryMouse;
		this.secondaryMouse = secondaryMouse;
		this.logStream     = logStream;
		this.config        = config;
		gate               = new Gate(1);
    }

    public void toggleFpsLogging() {
		fpsLogging = !fpsLogging;
    }

    public MouseHandler getMouseHandler() {
    	return primaryMouse;
    }
    
    public void setDesktopSize(int w, int h) {
    }
	
    public void startConnection() {
		// make sure the connection has been shutdown.
		gate.enter();
		if (connectionState.isConnected()) cleanupThread();
		start();
    }
	
    public void stopConnection() {
		gate.enter();
		// Parents are stopped first, recursively up the chain, before this thread cleans itself
		// up.
		if (parentThread != null) parentThread.stopConnection();
		cleanupThread();
		gate.leave();
    }
	
    protected void cleanupThread() {
		// connectionState is cleared only when it was still connected; a disconnected one is left
		// in place.
		if (connectionState != null) 
			if (connectionState.isConnected()) {
				connectionState.disconnect();
				connectionState = null;
			}
		//
		// try stop thread
		//
		try {
			// Waits up to 500 ms, then stops the thread forcibly and calls refreshAll on the child.
			join(500);
			if (isAlive()) {
				System.out.println("Frame: cleanup: thread "+this+"still alive, killing forcefully!");
				stop();
				if (childThread != null) childThread.refreshAll();
			}
				
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
    }
	
    public void run() {
		try {
			Thread.sleep(500);
			connect();
			// onConnected is reached only when connect returned without throwing.
			panel.onConnected(this);
		} catch (Exception ex) {
			logError("unable to connect!", ex);
			// The panel's exclusive flag is set only by finding this text in the exception's
			// toString, which covers both the class name and the message.
			if( ex.toString().indexOf("exclusive access active") != -1 )
				panel.setExclusiveActive(true);
			panel.onDisconnected(this);
			onDisconnect();			
			return;
		} finally {
			gate.leave();
		}

		try {
			// Any exception from refreshAll, readMessageType or process is logged here, and the
			// finally block below still notifies the panel and calls cleanup.
			refreshAll();
			int t = readMessageType();
			connectionState.disconnect();
			process(t);
		} catch (Exception ex) {
			ex.printStackTrace();
			logError("terminated!", ex);
		} finally {
			// Runs after any handshake or process outcome. A failed connect calls onDisconnect
			// instead of cleanup.
			panel.onDisconnected(this);
			cleanup();
		}
    }


    protected abstract void process(int t);
    
    protected abstract void cleanup();
	
    protected abstract void onDisconnect();
	
    /**
     * Prefix for every line written by logError; subclasses may return another name.
     */
    protected String protocolName() {
		return "RFB";
    }
	
    private void logError(String text, Exception ex) {
		// Example: an IOException with message "refused" and text "unable to connect!" logs "RFB:
		// error: java.io.IOException: refused" and then "RFB: unable to connect! refused!"; with a
		// null message only the second line is written, ending in the exception's toString.
		if (ex.getMessage() != null) logStream.println(protocolName() + ": error: " + ex);
		logStream.println(protocolName() + ": " + text + " " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()) + "!");
    }

    public void fired(KeyboardEvent ev) {
	try {
	   // Each keyboard event is sent as its single keycode byte; a write failure is logged and the
	   // event is dropped.
	   sendByte(ev.keycode);
	} catch (IOException ex) {
	    logStream.println("Can't write keycode: " + ex);
	}
    }
	
}
