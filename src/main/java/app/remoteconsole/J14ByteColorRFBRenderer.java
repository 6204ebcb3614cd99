/*
 * Draws the remote framebuffer through an accelerated VolatileImage that also serves as the
 * inherited back image. setFrameSize replaces that image and its graphics, while decodeUpdate and
 * readability-filter changes only schedule a repaint. paint checks the image against the
 * component's current graphics configuration, rebuilds or clears it when needed and then asks the
 * server for a whole-screen update. It repeats drawing until the image keeps its contents. Scaled
 * drawing uses bilinear hints while the readability filter is on.
 */
package app.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.image.ImagingOpException;
import java.awt.image.VolatileImage;
import java.io.IOException;

public class J14ByteColorRFBRenderer extends ByteColorRFBRenderer
{
  /**
   * Shared by all instances; applied only to scaled drawing.
   */
  static RenderingHints renderingHints = new RenderingHints (
		  RenderingHints.KEY_INTERPOLATION,
		  RenderingHints.VALUE_INTERPOLATION_BILINEAR
		);
  private VolatileImage volatileImage;
  private boolean hintsEnabled = true;
  private boolean readabilityFilter = false;
  private boolean volatileFlag;

  public J14ByteColorRFBRenderer (Component c)
  {
    super (c);
    // Tab and Shift+Tab then arrive as key events instead of moving focus away from the console.
    c.setFocusTraversalKeysEnabled (false);
  }

  public void decodeUpdate () throws IOException
  {
	updateScreen ();
  }

  public void setFrameSize (Dimension size)
  {
	  super.setFrameSize(size);
	  // Kept so paint() can rebuild and clear an image of the same size later.
	  this.size = size;
	  allocateVolatileImage (size);
  }

  public void setReadabilityFilter (boolean enabled)
  {
    if (readabilityFilter != enabled)
      {
	readabilityFilter = enabled;
	updateScreen ();
      }
  }

  public void paint (Graphics graphics, boolean scaled, Dimension size)
  {
    if (backImage == null)
      return;

    do
      {
	switch (volatileImage.validate (component.getGraphicsConfiguration ()))
	  {
	  // No break here, so a recreated image also goes through the clear-and-refresh steps below.
	  case VolatileImage.IMAGE_INCOMPATIBLE:
	    {
	    System.out.println("VolatileImage.IMAGE_INCOMPATIBLE");	
	    allocateVolatileImage (this.size);
	    }
	  case VolatileImage.IMAGE_RESTORED:
	  	{
	  	System.out.println("VolatileImage.IMAGE_RESTORED");
	    graphics.dispose ();
	    graphics = volatileImage.createGraphics ();
	    graphics.setColor (Color.black);
	    graphics.fillRect (0, 0, this.size.width, this.size.height);
	    // Errors from the refresh request are ignored and the frame is drawn anyway.
	    try
	      {
			decoder.sendFramebufferRequest (0, 0, decoder.framebufferWidth, decoder.framebufferHeight, false);
	      }
	    catch (IOException e)
	      {
	      }
	    }
	    break;
	  }

	  if (scaled)
	  {
	    // Bilinear hints are applied only with the readability filter on, and never again after a drawing
	    // failure.
	    if (hintsEnabled && readabilityFilter)
	      ((Graphics2D) graphics).setRenderingHints (renderingHints);
	    try
	      {
	  	  drawFrame (graphics, scaled, size);
	  	}
	    catch (ImagingOpException e)
	      {
			// Hints stay off for the rest of this renderer's life; the frame that failed is not
			// drawn again in this pass.
			hintsEnabled = false;
	      }

	  } else
	  {
	  	drawFrame (graphics, scaled, size);
	  }
      }
    while (volatileImage.contentsLost ());

  }

  public void updateScreen ()
  {
    component.repaint ();
  }

  private void allocateVolatileImage (Dimension size)
  {
    // The old image and graphics are released before new ones replace them, and backImage and
    // volatileImage then name the same object.
    if (backImage != null)
      backImage.flush ();
    if (graphics != null)
      graphics.dispose ();
    backImage = volatileImage =
      component.createVolatileImage (size.width, size.height);
    graphics = volatileImage.createGraphics ();
  }

  public String toString ()
  {
    String tv, acc;
    // Gives "na" before the first setFrameSize call.
    if (null == volatileImage)
      { tv = acc = "na"; }
    else {
      ImageCapabilities ic = volatileImage.getCapabilities ();
      acc = ""+ic.isAccelerated ();
      tv = ""+ic.isTrueVolatile ();
    }
    return getClass().toString()
            +"Console: TrueVolatile="+tv+" isAccelerated="+acc;
  }
}
