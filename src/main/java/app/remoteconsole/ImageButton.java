/*
 * Draws one tile of a horizontal image strip, either as an indicator or as a clickable button.
 * paint shifts the strip left by index tile widths under a clip, draws an optional centred label
 * on top and adds a raised or sunken 3D border for buttons. Mouse events reach processMouseEvent
 * because the constructor enables them. A press followed by a release inside the bounds fires the
 * chained listeners, with the label as the command.
 */
package app.remoteconsole;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A button showing one tile of a horizontal image strip. Indicators only show a tile; the other
 * buttons fire an ActionEvent when clicked. It is lightweight, so a disabled indicator still sees
 * the pointer enter (the WLAN popup).
 */
class ImageButton extends Component
{
    private String label;
    private Image strip;
    private Dimension size;
    int index;
    boolean indicator;
    private boolean pressed = false;
    private ActionListener listener;

    public ImageButton(String label, Image strip, Dimension size, int index)
    {
	// Chaining to the four-argument constructor with false means a labelled button is never an
	// indicator.
	this(strip, size, index, false);
	this.label = label;
    }

    public ImageButton(Image strip, Dimension size, int index)
    {
	this(strip, size, index, false);
    }

    public ImageButton(Image strip, Dimension size, int index, boolean indicator)
    {
	this.strip = strip;
	this.size = size;
	this.index = index;
	this.indicator = indicator;
	enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
    }

    public void addActionListener(ActionListener l)
    {
	// AWTEventMulticaster chains the listeners, so more than one can be added.
	listener = AWTEventMulticaster.add(listener, l);
    }

    public void setImageIndex(int index)
    {
	this.index = index;
	repaint();
    }

    public Dimension getPreferredSize()
    {
	return size;
    }

    public Dimension getMinimumSize()
    {
	return size;
    }

    public void paint(Graphics g)
    {
	if (strip != null) {
	    g.setClip(0, 0, size.width, size.height);
	    // With a tile 20 wide and index 3, the strip is drawn at x = -60, so its fourth tile falls
	    // inside the 0..20 clip.
	    g.drawImage(strip, -index * size.width, 0, this);
	}
	if (label != null) {
	    g.setColor(isEnabled() ? Color.black : Color.gray);
	    g.drawString(label, (size.width - g.getFontMetrics().stringWidth(label)) / 2,
			 (size.height + g.getFontMetrics().getAscent()) / 2 - 2);
	}
	if (!indicator) {
	    g.setColor(getBackground());
	    g.draw3DRect(0, 0, size.width - 1, size.height - 1, !pressed);
	}
    }

    protected void processMouseEvent(MouseEvent e)
    {
	if (!indicator && isEnabled()) {
	    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
		pressed = true;
		repaint();
	    } else if (e.getID() == MouseEvent.MOUSE_RELEASED && pressed) {
		pressed = false;
		repaint();
		if (listener != null && contains(e.getPoint()))
		    listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
	    }
	}
	// Calling super keeps registered MouseListeners working, including on indicators and disabled
	// buttons.
	super.processMouseEvent(e);
    }
}
