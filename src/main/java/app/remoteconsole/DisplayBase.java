/*
 * Draws a remote screen's back image onto a canvas with an optional title band along the top.
 * setFrameSize and setTitle both re-render the title into its own image as wide as the desktop,
 * and drawFrame then draws the back image (or a black fill when opaque) clipped below the band and
 * scales the title image into the band. A title shown with a positive duration starts an
 * ActionTimer with this object as listener, and actionPerformed hides the title and repaints.
 * Decoding of frame buffer updates is left to subclasses through the abstract methods.
 */
package app.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * This class handles the mechanics of displaying a remote server's screen,
 * for example when frame buffer updates are received and when the displayed
 * area needs to be redrawn.
 */
public abstract class DisplayBase implements ScreenView, ActionListener {

	protected DecoderState decoder;

	protected Component component;

	protected Dimension size, frameSize;

	/**
	 * Drawn by drawFrame, stretched to the chosen width and height, whenever opaque is false.
	 */
	protected Image backImage;

	protected Graphics graphics;

	/**
	 * Used both as the title font's point size and as the band height in desktop pixels.
	 */
	private final int TITLE_HEIGHT = 20;
	
	/**
	 * Replaced on each setTitle that shows a timed title; the previous timer is stopped first.
	 */
	private ActionTimer progressTimer = null;
	
	private Color titleBackColor = new Color(32, 32, 128);
	
	private Color titleTextColor = new Color(96, 96, 240);
	
	private Font titleFont;
	
	private FontMetrics titleMetrics;
	
	private String titleText;
	
	/**
	 * When true, drawFrame fills the area black instead of drawing backImage.
	 */
	private boolean opaque = false;
	
	private Image titleImage = null;
	
	/**
	 * True only after a non-empty title has been rendered; cleared by an empty title or by
	 * actionPerformed.
	 */
	private boolean titleVisible = false;
	
	// Create a new instance of this class.
    public DisplayBase(Component component) {
		this.component = component;
		titleFont = new Font("Monospaced", Font.BOLD, TITLE_HEIGHT);
		// Metrics are taken once here and used by renderTitle to centre every title.
		titleMetrics = Toolkit.getDefaultToolkit().getFontMetrics(titleFont);
    }


    abstract void setTrueColorFormat() throws IOException;

    abstract void decodeUpdate() throws IOException;

    abstract void drawRawRect(int x, int y, int width, int height) throws IOException;

    abstract void copyRect(int srcX, int srcY, int x, int y, int width, int height)
    throws IOException;

    abstract void decodeHextile(int x, int y, int width, int height)
    throws IOException;

    abstract void decodeTight(int x, int y, int width, int height) throws IOException;

    abstract void drawTiledRect(int x, int y, int width, int height) 
    throws IOException;

    // adv encoding support	
    abstract void decodeTightRect(int x, int y, int width, int height) throws IOException;

	abstract void releaseUnusedTiles();

    public void setFrameConfig(DecoderState frameConfig) {
		this.decoder = frameConfig;
    }
	
    public abstract void updateScreen();

    public abstract void setReadabilityFilter(boolean enabled);

    public abstract void setTilesEnabled(boolean enabled);
    
    public abstract void reset();
    
    /**
     * Store the current desktop size for title rendering.
     */
    public void setFrameSize(Dimension size) {
    	this.size = size;
    	// Re-rendering keeps the title image as wide as the new desktop.
    	renderTitle();
    }
    
    public void actionPerformed(ActionEvent e) {
    	titleVisible = false;
    	updateScreen();
    }
    
    public void setTitle(boolean opaque, String title, int visibleMillis) {
    	this.opaque = opaque;
    	this.titleText = title;
    	renderTitle();
    	if (progressTimer != null)
    		progressTimer.stop();
    	// Only positive durations with a rendered title start a timer; with visibleMillis 0 a
    	// non-empty title stays until an empty one replaces it.
    	if (visibleMillis > 0 && titleVisible) {
    		progressTimer = new ActionTimer(visibleMillis, this);
    		progressTimer.start();
    	}
    	updateScreen();
    }
    
    private void renderTitle() {
    	if (titleText != null && titleText.length() > 0) {
	    	// Requires setFrameSize to have been called before a non-empty title is set.
	    	titleImage = component.createImage(size.width, TITLE_HEIGHT);
	    	Graphics g = titleImage.getGraphics();
	    	g.setColor(titleBackColor);
	    	g.fillRect(0, 0, size.width, TITLE_HEIGHT);
	    	g.setColor(titleTextColor);
	    	g.setFont(titleFont);
	    	int width = titleMetrics.stringWidth(titleText);
	    	int height = titleMetrics.getMaxDescent() + titleMetrics.getMaxAscent();
	    	// Centring example: a desktop 1024 wide and a title 300 wide give x = 362; ascent 16
	    	// and descent 4 give height 20 and baseline y = 20 - 0 - 4 = 16.
	    	int x = (size.width - width)/2;
	    	int y = TITLE_HEIGHT - (TITLE_HEIGHT - height)/2 - titleMetrics.getMaxDescent();
	    	g.drawString(titleText, x, y);
	    	g.dispose();
	    	titleVisible = true;
    	} else {
    		titleVisible = false;
    	}
    }

    protected void drawFrame(Graphics g, boolean scaled, Dimension canvasSize) { 
    	Dimension s = scaled ? canvasSize : size;
    	// Band height scaled to the canvas, with size.height required to be non-zero: a 384-high
    	// canvas over a 768-high desktop gives ht = 384 * 20 / 768 = 10.
    	int ht = canvasSize.height * TITLE_HEIGHT / size.height;
    	if (titleVisible) {
    		// The clip keeps the background out of the top ht rows so it does not cover the title
    		// drawn next.
    		g.setClip(0, ht, s.width, s.height - ht);
    		if (opaque) {
    			g.setColor(Color.black);
    			g.fillRect(0, 0, s.width, s.height);
    		} else {
    			g.drawImage(backImage, 0, 0, s.width, s.height, null);
    		}
	    	g.setClip(0, 0, s.width, ht);
	    	g.drawImage(titleImage, 0, 0, s.width, ht, null);
    	} else {
    		g.setClip(0, 0, s.width, s.height);
    		if (opaque) {
    			g.setColor(Color.black);
    			g.fillRect(0, 0, s.width, s.height);
    		} else {
    			g.drawImage(backImage, 0, 0, s.width, s.height, null);
    		}    		
    	}
    }

    public abstract void paint(Graphics g, boolean scaled, Dimension canvasSize);
    
}
