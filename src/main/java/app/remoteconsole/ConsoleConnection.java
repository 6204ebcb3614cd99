/*
 * Declares what a console link offers: connection state, disconnect, and sending mouse, control
 * and byte values, where each send may throw IOException.
 */
package app.remoteconsole;

import java.io.IOException;

public abstract interface ConsoleConnection
{
  public abstract boolean isConnected();
  
  public abstract void disconnect();
  
  public abstract void sendMouse(boolean pressed, int x, int y, int wheel, int protoIndex)
    throws IOException;
  
  public abstract void sendControl(byte value)
    throws IOException;
  
  public abstract void sendByte(byte value)
    throws IOException;
}
