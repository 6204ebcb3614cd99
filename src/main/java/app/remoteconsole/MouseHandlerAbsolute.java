/*
 * Sends every press, release, drag and move to the server as an absolute position with the current
 * button mask. A press first takes keyboard focus, then falls through to the mask update and the
 * send. releaseMouse sends a control byte and does not change any local state.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Mouse handler for absolute coordinates.
 */

public class MouseHandlerAbsolute extends MouseHandler
{
  /**
   * Changed only on press and release; moves and drags resend the last mask.
   */
  int buttonMask = 0;

  public MouseHandlerAbsolute (Component component)
  {
    super (component);
  }

  protected void handleMouseEvent (MouseEvent evt)
  {
    switch (evt.getID ())
      {
      case MouseEvent.MOUSE_PRESSED:
	{
		component.requestFocus();
	}
      case MouseEvent.MOUSE_RELEASED:
	{
	buttonMask = toButtonMask (evt);
	}
      case MouseEvent.MOUSE_DRAGGED:
      case MouseEvent.MOUSE_MOVED:
	try
	  {
		server.sendMouse (false, evt.getX(), evt.getY(), 0, buttonMask);
	  }
	catch (IOException e)
	  {
	    System.out.println(
		"Could not write MouseEvent: " + e.getMessage());
	  }
      }
    // Updated for every event, including ones the switch sends nothing for.
    lastPosition.x = evt.getX();
    lastPosition.y = evt.getY();
  }

  public void actionPerformed (ActionEvent e)
  {
  }

  public boolean isAbsolute ()
  {
    return true;
  }

  public void releaseMouse ()
  {
	try
	  {
	    // Sends the fast-sync control value 2 straight to the server; failures are only printed.
	    server.sendControl ((byte)2);
	  }
	catch (Exception e)
	  {
	    e.printStackTrace();
	  }
  }

  public int getButtonMask ()
  {
    return buttonMask;
  }

}
