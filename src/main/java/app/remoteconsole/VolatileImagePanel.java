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

/**
 * Paints the framebuffer from a VolatileImage, which can lose its contents at any time, so every
 * paint validates the image and repaints from the source when needed.
 */
public class VolatileImagePanel extends TrueColorFrameBuffer
{
    static RenderingHints interpolationHints = new RenderingHints(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    private boolean ready;
    private VolatileImage volatileImage;
    /**
     * Cleared for good after a scaled paint throws ImagingOpException, so bilinear hints are never
     * set again on this panel.
     */
    private boolean hintsAllowed = true;
    /**
     * Toggled by setReadabilityFilter; hints are applied only while this is true and hintsAllowed is still
     * true.
     */
    private boolean hintsOn = false;

    public VolatileImagePanel (Component component)
    {
        super (component);
        component.setFocusTraversalKeysEnabled(false);
    }

    /**
     * Asks the source for the whole frame, not just the changed area.
     */
    public void decodeUpdate() throws IOException
    {
        decoder.sendFramebufferRequest(0, 0, decoder.framebufferWidth, decoder.framebufferHeight, false);
    }

    public void setFrameSize (Dimension frameSize)
    {
        super.setFrameSize (frameSize);
        // The superclass may set frameSize as well; it is assigned here too because createBuffer
        // and the restore path in paint read this.frameSize.
        this.frameSize = frameSize;
        // A new size needs a new VolatileImage; the old image and its graphics are released inside
        // createBuffer.
        createBuffer(frameSize);
    }

    /**
     * Turns bilinear interpolation for scaled painting on or off and repaints.
     *
     * @param enabled If true, bilinear interpolation hints are applied when painting scaled.
     */
    public void setReadabilityFilter (boolean enabled)
    {
        // Repaints only when the state really changes, so repeated calls with the same value cost
        // nothing.
        if (hintsOn != enabled)
        {
            hintsOn = enabled;
            updateScreen();
        }
    }

    public void paint (Graphics g, boolean scaled, Dimension viewSize)
    {
        // No buffer exists until setFrameSize has run, so painting before that draws nothing.
        if (null == backImage)
            return;

        // Loops until the image keeps its contents through a whole paint; contentsLost can turn
        // true during drawFrame, and the frame is then rebuilt and painted again.
        do
        {
            switch (volatileImage.validate(component.getGraphicsConfiguration()))
            {
                case VolatileImage.IMAGE_OK:
                    break;
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    System.out.println( "VolatileImage.IMAGE_INCOMPATIBLE");
                    // An incompatible image (for example after moving to another screen) is
                    // rebuilt at the current size, then falls into the restore case because the
                    // new image is empty.
                    createBuffer(this.frameSize);
                    // fall through to restore image content
                case VolatileImage.IMAGE_RESTORED:
                    System.out.println("VolatileImage.IMAGE_RESTORED");
                    // The old graphics belongs to the previous surface, so a fresh one is taken
                    // from the restored image.
                    this.graphics.dispose();
                    this.graphics = volatileImage.createGraphics();
                    this.graphics.setColor(Color.black);
                    // Clears the whole buffer to black first, so any area the source fails to
                    // redraw shows black instead of leftover pixels.
                    this.graphics.fillRect(0, 0,
                                this.frameSize.width,
                                this.frameSize.height);
                    try
                    {
                        // Full redraw from the source; an IOException here is ignored so painting
                        // still goes on with whatever was drawn.
                        decoder.sendFramebufferRequest(0, 0, decoder.framebufferWidth, decoder.framebufferHeight, false);
                    }
                    catch (IOException e)
                    {
                    }
                    break;
            }
            if (scaled)
            {
                if (hintsAllowed && hintsOn)
                    ((Graphics2D)g).setRenderingHints(interpolationHints);
                try
                {
                    drawFrame(g, scaled, viewSize);
                }
                // Catch that problem here, once, rather than on every
                // painting operation:
                catch (java.awt.image.ImagingOpException e)
                {
                    hintsAllowed = false;
                }
            }
            else
                drawFrame (g, scaled, viewSize);
        }
        while (volatileImage.contentsLost());
    }

    /**
     * Tell my Component to update.
     */
    public void updateScreen()
    {
        component.repaint();
    }

    /**
     *  Create buffer for double buffering
     */
    private void createBuffer(Dimension frameSize)
    {
        if (backImage != null)
            backImage.flush();
        if (graphics != null)
            graphics.dispose();
        // backImage and volatileImage always point to the same object; the decoders draw into it
        // through graphics.
        backImage = volatileImage = component.createVolatileImage(frameSize.width, frameSize.height);
        graphics = volatileImage.createGraphics();
    }

    public String toString()
    {
      ImageCapabilities ic;
      
      String ti = "na";
      String ac = "na";
      if( null != backImage)
      {
        ic = volatileImage.getCapabilities();
        ac = ""+ic.isAccelerated();
        ti = ""+ic.isTrueVolatile();
      }
      // Reports "na" for both flags until a buffer has been created.
      return getClass().toString()+"Console: TrueVolatile="+ti+" isAccelerated="+ac;
    }
}
