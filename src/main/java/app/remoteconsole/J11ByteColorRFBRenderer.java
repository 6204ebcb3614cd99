package app.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Renderer that draws into a plain offscreen image and lets callers block until the next paint has
 * finished.
 */
public class J11ByteColorRFBRenderer extends ByteColorRFBRenderer
{
  private boolean frameReady;

  public J11ByteColorRFBRenderer (Component c)
  {
    super (c);
  }

  public void decodeUpdate () throws IOException
  {
	// Asks for the full framebuffer as a non-incremental update, so the server resends every
	// pixel.
	decoder.sendFramebufferRequest (0, 0, decoder.framebufferWidth, decoder.framebufferHeight, false);
  }

  public void setFrameSize (Dimension size)
  {
	  super.setFrameSize(size);
	  if (backImage != null)
	    backImage.flush ();
	  if (graphics != null)
	    graphics.dispose ();
	  // The offscreen image tracks the component size, so the old image and graphics are released
	  // first.
	  backImage = component.createImage (size.width, size.height);
	  graphics = backImage.getGraphics ();
  }

  public void paint (Graphics g, boolean scaled, Dimension size)
  {
    if (backImage != null)
	  drawFrame (g, scaled, size);
	
    // Wakes any thread blocked in updateScreen(), even when no image existed yet to draw.
    synchronized (this)
      {
	frameReady = true;
	notifyAll ();
      }
  }

  // Repaints and blocks until paint() has run
  public void updateScreen ()
  {
    synchronized (this)
      {
	component.repaint ();
	frameReady = false;
	// Loops because wait() can return spuriously; an interrupt ends the wait and is kept for the
	// thread's owner.
	while (!frameReady)
	  try
	    {
	      wait ();
	    }
	  catch (InterruptedException e)
	    {
	      Thread.currentThread ().interrupt ();
	      return;
	    }
      }
  }

  public void setReadabilityFilter (boolean enabled)
  {
  }

  public String toString ()
  {
	  return getClass().toString();
  }
}
