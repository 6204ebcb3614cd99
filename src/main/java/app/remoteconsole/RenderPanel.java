package app.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Frame buffer that renders into an off-screen image of its component.
 */

public class RenderPanel extends TrueColorFrameBuffer {
    private boolean painted;

    public RenderPanel(Component component) {
        super(component);
    }

    public void decodeUpdate() throws IOException {
        // Always requests a full, non-incremental update of the whole framebuffer.
        decoder.sendFramebufferRequest(0, 0, decoder.framebufferWidth, decoder.framebufferHeight, false);
    }

    public void setFrameSize(Dimension frameSize) {
        super.setFrameSize(frameSize);

        // The old image and graphics are released first, then replaced on every call by a new
        // image of the given size.
        if (backImage != null) {
            backImage.flush();
        }
        if (graphics != null) {
            graphics.dispose();
        }

        backImage = component.createImage(frameSize.width, frameSize.height);
        graphics = backImage.getGraphics();
    }

    public void paint(Graphics viewContext, boolean scaled, Dimension viewSize) {
        if (backImage != null) {
            drawFrame(viewContext, scaled, viewSize);
        }

        // Signals waiters even when no image exists yet, so updateScreen is never left blocked.
        synchronized (this) {
            painted = true;
            notifyAll();
        }
    }

    /**
     * Signal the display to repaint itself and wait for the image to be written to the screen.
     */
    public void updateScreen() {
        synchronized (this) {
            // Request the image to be repainted
            component.repaint();
            // painted is cleared after repaint is requested. paint cannot set it until wait
            // releases this lock, so the signal is not lost.
            painted = false;

            // Wait for the paint to be completed.
            while (!painted) {
                // An interrupt ends the wait and is kept for the thread's owner.
                try {
                    wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void setReadabilityFilter(boolean enabled) {
    }

    public String toString() {
        return this.getClass().toString();
    }
}
