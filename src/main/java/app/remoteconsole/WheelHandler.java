/*
 * Forwards mouse wheel rotation over a ConsoleConnection as a mouse message; setConnection must
 * run before any wheel event arrives.
 */
package app.remoteconsole;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

public class WheelHandler
{
  private ConsoleConnection connection = null;
  
  public WheelHandler() {}
  
  public void setConnection(ConsoleConnection connection)
  {
    this.connection = connection;
  }
  
  /**
   * Returns false for other mouse events so the caller can handle them; a failed send is only
   * printed, and the event still counts as handled.
   */
  public boolean handleWheel(MouseEvent e, int wheelProtoIndex) { if (!(e instanceof MouseWheelEvent))
      return false;
    MouseWheelEvent wheelEvent = (MouseWheelEvent)e;
    try {
      connection.sendMouse(false, 0, 0, wheelEvent.getWheelRotation(), wheelProtoIndex);
    } catch (IOException ioe) {
      System.out.println("Could not write WheelEvent: " + ioe.getMessage());
    }
    return true;
  }
}
