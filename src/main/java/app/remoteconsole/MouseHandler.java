package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base class for mouse handlers on top of a canvas. Mouse wheel events are
 * passed to a wheel handler before the other mouse events are handled.
 */

public abstract class MouseHandler implements ActionListener {
    protected Point lastPosition;
    protected ConsoleConnection server;
    protected Component component;
	private WheelHandler wheelHandler = null;

    public MouseHandler(Component canvas) {
		server = null;
		lastPosition = new Point(0,0);
		component = canvas;
		// Mouse wheel messages are only supported on Java 1.4 and later.
		if(RemoteConsoleApplet.isJava14OrLater())
			wheelHandler = new WheelHandler();
	}

    protected abstract void handleMouseEvent(MouseEvent evt);

	public abstract void releaseMouse();

	public abstract int getButtonMask();

    public abstract boolean isAbsolute();

    /**
     * The wheel handler, if present, sends through the same connection.
     */
    public void setSession(ConsoleConnection handler) {
		this.server = handler;
		if (wheelHandler != null)
			wheelHandler.setConnection(handler);
    }
	
    /**
     * On press, the middle button gives 2, else the right button gives 4, else 1. A release and
     * every other event give 0.
     */
    public int toButtonMask(AWTEvent evt) {
		MouseEvent mouseEvent = (MouseEvent)evt;
		int button = 0;
		if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
			if ((mouseEvent.getModifiers() & InputEvent.BUTTON2_MASK) != 0) button = 2;
			else if ((mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK) != 0) button = 4;
			else button = 1;
		}
		else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) button = 0;
		return button;
	}

    public void handleMouse(MouseEvent evt) {
		// Try to handle wheel messages before other events.
		if (wheelHandler != null && wheelHandler.handleWheel(evt, getButtonMask()))
			return;
		// Reached only when there is no wheel handler or it did not take the event.
		handleMouseEvent(evt);
    }

    public abstract void actionPerformed(ActionEvent evt);
}
