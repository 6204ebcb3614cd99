/*
 * Runs the single mouse mode, where the local pointer is hidden and motion goes to the server as
 * relative deltas. The first click turns the mode on, and earlier events only print a hint. Moves
 * add to shared deltas and the Robot puts the pointer back in the middle of the component. A timer
 * and every button change send those deltas to the server. releaseMouse leaves the mode and
 * restores the visible cursor.
 */
package app.remoteconsole;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Mouse handler for relative coordinates.
 */
public class MouseHandlerRelative extends MouseHandler
{
  /**
   * One Robot shared by all instances, created by the first constructor.
   */
  private static Robot robot = null;
  /**
   * Guards deltaX and deltaY, which the event thread adds to while the timer thread sends them.
   */
  private Object lock = new Object ();
  /**
   * True from a Robot recentring until the move event it causes, so that event is not counted as
   * motion.
   */
  private boolean warping = false;
  private int deltaX, deltaY;
  private int buttonMask = 0;	
  private boolean singleMouseMode = false;
  private CursorManager cursors;
  private PrintStream log;
  private String exitKeyName;
  private boolean hintShown = false;

  public MouseHandlerRelative
    (Component component, CursorManager cursors, PrintStream log, String exitKeyName)
      throws AWTException, SecurityException
  {
    super (component);
    this.cursors = cursors;
    this.log = log;
    this.exitKeyName = exitKeyName;
    if (robot == null)
      robot = new Robot ();
    // Delayed relative movements, for both single mouse mode off and on.
    (new ActionTimer (100, this)).start ();
  }

  protected void handleMouseEvent (MouseEvent evt)
  {
    int evtID = evt.getID ();
    if (!singleMouseMode)
      {
	// Single mouse mode is disabled
	if (evtID == MouseEvent.MOUSE_RELEASED)
	  {
	    singleMouseMode = true;
	    component.setCursor(cursors.findCursor("Transparent").cursor);
	    log.println(
		"Single mouse mode entered, press " + exitKeyName +
		" to leave"
	    );
	  }
	else
	  {
	    if (!hintShown)
	      {
		log.println("Single mouse mode (click into screen to start)");
		hintShown = true;
	      }
	  }
	// Ignore mouse events in single mouse mode disabled.
	return;
      }

    // Single mouse mode is enabled
    switch (evtID)
      {
      // A press falls through and is handled like a release after focus is requested.
      case MouseEvent.MOUSE_PRESSED:
	{
	  component.requestFocus();
	}
      case MouseEvent.MOUSE_RELEASED:
	{
	// Pending motion is sent first, so the button change happens at the right place on the server.
	flushDeltas();
	buttonMask = toButtonMask (evt);
	try
	  {
	    server.sendMouse (true, 0, 0, 0, buttonMask);
	  }
	catch (IOException e)
	  {
	    System.out.println(
		  "Could not write relative MouseEvent: "
		  + e.getMessage());
	  }
	}
	break;
      case MouseEvent.MOUSE_DRAGGED:
      case MouseEvent.MOUSE_MOVED:
	// Example: with the last position at (100,100), a move to (103,98) adds +3 and -2. The pointer
	// then goes back to the centre, and the centre becomes the last position, so the next real
	// move is measured from there.
	if (!warping)
	  {
	    synchronized (lock)
	      {
	      deltaX += evt.getX() - lastPosition.x;
	      deltaY += evt.getY() - lastPosition.y;
	      }
	  // Set the pointer back to the centre of the component
         Point loc = component.getLocationOnScreen ();
	 Dimension size = component.getSize ();
	 warping = true;
	 robot.mouseMove (loc.x + size.width/2,
			loc.y + size.height/2);
	 }
       else
	 {
	   warping = false;
	 }
       lastPosition.x = evt.getX();	
       lastPosition.y = evt.getY();	
       break;
     }
  }

  /** Called by the ActionTimer, flushes the movement deltas to the server ocasionally */
  public void actionPerformed (ActionEvent e)
  {
    flushDeltas ();
  }

  private void flushDeltas ()
  {
    // Nothing is sent while both deltas are zero or no server is set.
    if ((deltaX != 0 || deltaY != 0) && server != null)
      synchronized (lock)
	{
      try
	{
		server.sendMouse (true, deltaX, deltaY, 0, buttonMask);
	}
      catch (IOException e)
	{
	  System.out.println(
		"Could not write relative MouseEvent: "
		+ e.getMessage());
	}
	    // The deltas are cleared even when the send failed, so that motion is dropped.
	    deltaY = deltaX = 0;	
	}
  }

  public boolean isAbsolute ()
  {
    return false;
  }

  public void releaseMouse ()
  {
    // Pending deltas are left as they are, and the next flush sends them.
    singleMouseMode = false;
    component.setCursor(cursors.getCurrentCursor().cursor);
    log.println("Single mouse mode left, click to control mouse again");
  }

  public int getButtonMask ()
  {
    return buttonMask;
  }
}
