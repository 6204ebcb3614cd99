/*
 * Declares what the panel needs from a screen renderer: frame size, reset, updates, painting at a
 * view size and a readability filter.
 */
package app.remoteconsole;

import java.awt.Dimension;
import java.awt.Graphics;

public abstract interface ScreenView
{
  public abstract void setFrameSize(Dimension size);
  
  public abstract void reset();
  
  public abstract void updateScreen();
  
  public abstract void paint(Graphics g, boolean scaled, Dimension viewSize);
  
  public abstract void setReadabilityFilter(boolean enabled);
}
