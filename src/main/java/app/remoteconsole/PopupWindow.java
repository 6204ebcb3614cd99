package app.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
	A window that appears on <code>mouseEntered</code> events on a specific button, and that is continuously OnTop.
*/
public class PopupWindow extends Window implements MouseListener, ContainerListener {

    private static final Color backgroundColor = new Color(255, 255, 204);

    /**
    	The window that is currently visible. So necessary to only 1 window can be activated/visible at a time
    */
    private static PopupWindow activePopup;
    /**
     * Guards activePopup, so that hiding the previous popup and recording this one happen as one
     * step.
     */
    private static Object lock = new Object();

    /**
		The component on which we need to add our popup
    */
    private Component target;
    /**
     * Ensures the content is added and the size fixed only once, on the first mouseEntered.
     */
    private boolean laidOut;
    private TextLayoutBase content;
    private boolean extraHeight;

    /**
		Construct a new popup opbject
	    @param target The component the popup belongs to
	    @param content Defines the content of the popup window
	    @param frame The owner frame
	    @param extraHeight Boolean to add some height to the window
    */
    public PopupWindow(Component target, TextLayoutBase content, Frame frame, boolean extraHeight) {
		super(frame);
		this.extraHeight = extraHeight;

		this.target = target;

		setForeground(Color.black);
		setBackground(backgroundColor);
		this.content = content;

		content.setAutoWidth(true);

		// Use a GBL
		setLayout(new GridBagLayout());
		// Add listeners to the target and all components inside of it
		addListeners(target);
    }

    public void paint(Graphics g) {
		super.paint(g);
		Dimension size = getSize();
		g.drawRect(0, 0, size.width-1, size.height-1);
    }

    public void dispose() {
		// Detaches from the target and all its current descendants, so they stop calling this
		// window after dispose.
		removeListeners(this.target);
		super.dispose();
	    }

    /**
		throws the content into the window and provides size
    */
    private void layoutContent() {
		if (laidOut) return;

		// Keeps the current font size but uses plain sansserif. Insets scale with font height: a
		// height of 16 gives metric 4, so 4 px top and bottom and 8 px left and right.
		Font f = new Font("sansserif", Font.PLAIN, getFont().getSize());
		setFont(f);

		GridBagConstraints gbc = new GridBagConstraints();

		// Define insets (spacing)
		int metric = getFontMetrics(f).getHeight() / 4;
		gbc.insets = new Insets(metric, metric*2, metric, metric*2);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		((GridBagLayout) getLayout()).setConstraints(this.content, gbc);
		add(this.content);
		// With extraHeight, 15 px are added below the preferred height.
		if (extraHeight) this.setSize(this.getPreferredSize().width, this.getPreferredSize().height + 15);
		else this.setSize(this.getPreferredSize());
		laidOut = true;
    }

    public Dimension getMinimumSize() {
		return getPreferredSize();
    }

	/**
		When mouse enters the component, a popup will appear below it, or above it if it would go over the bottom edge of the screen.
	*/
    public void mouseEntered(MouseEvent e) {
        // We must layout the content before we calculate size!
		layoutContent();

		// Dimensions of the target component
		Point targetLocation = this.target.getLocationOnScreen();
		Dimension targetSize = this.target.getSize();
		
		// Dimensions of the entire screen
		Dimension screenSize = getToolkit().getScreenSize();
		
		// Dimensions of this popup
		Dimension ourSize = this.getSize();

		// The point where we will draw the popup, default = targetpoint + halfway under button
		int popupX = targetLocation.x + (targetSize.width / 2);
		// Default spot: the popup's left edge is at the target's horizontal centre, 8 px below its
		// bottom. A target at (100,200) sized 80x20 puts the popup at (140,228).
		int popupY = targetLocation.y + targetSize.height + 8;
		
		// Determine if the popup is out of bounds.  If so, tack it above the object.
		if (popupY + ourSize.height > screenSize.height) popupY = targetLocation.y - (ourSize.height) -8;

		// if popup is out of bounds to the right, fix that also
		if (popupX + ourSize.width > screenSize.width) popupX = popupX - ourSize.width;
		
		// Set the popup window to that location
		setLocation(popupX, popupY);
		
		// Output for testing
		System.out.println("button: " + targetLocation.x + "/" + targetLocation.y + " buttonsize: " + targetSize.width + "/" + targetSize.height + " screensize: " + screenSize.width + "/" + screenSize.height + " getsize: " + ourSize.width + "/" + ourSize.height + " place: " + popupX + "/" + popupY);
	
		// hidePopup takes this same lock again. Java monitors are reentrant, so this does not
		// block, and at most one popup stays visible.
		synchronized (PopupWindow.lock) {
			if (PopupWindow.activePopup != null) PopupWindow.activePopup.hidePopup();
			PopupWindow.activePopup = this;
			this.setVisible(true);
		}
    }

	/**
		from the moment the mouse leaves the target component, the popup disappears. 
	*/
    public void mouseExited(MouseEvent e) {
		// The source may be any descendant of the target, because addListeners registers on every
		// child.
		Component source = (Component) e.getSource();

		// Check if it is the parent that we exited from.
		if (source == this.target) {
			this.hidePopup();
		} else {
			// Get location of the event on the parent component
			int x=e.getX();
			int y=e.getY();
			Component parent=source;
			while (parent != this.target && parent != null) {
				Point parentLoc = parent.getLocation();
				x += parentLoc.x;
				y += parentLoc.y;
				parent = parent.getParent();
			}

			// Leaving a child for another point inside the target keeps the popup shown.
			if (!this.target.contains(x, y)) this.hidePopup();
		}
    }

	public void mouseClicked(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}


    /**
		adds mouse listeners to the component and it's children.
    */
    private void addListeners(Component e) {
		// Mouse events go to the deepest component under the pointer, so every descendant needs
		// the listener. The container listener keeps later children covered.
		e.addMouseListener(this);
		if (e instanceof Container) {
			((Container) e).addContainerListener(this);
			Component[] list = ((Container) e).getComponents();
			if (list != null) for (int i = 0; i < list.length; i++) addListeners(list[i]);
		}
    }

    /**
     * Mirrors addListeners over the current tree. Must run before dispose loses the target's
     * listeners.
     */
    private void removeListeners(Component e) {
		e.removeMouseListener(this);
		if (e instanceof Container) {
			((Container) e).removeContainerListener(this);
			Component[] list = ((Container) e).getComponents();
			if (list != null) for (int i = 0; i < list.length; i++) removeListeners(list[i]);
		}
    }

    public void componentAdded(ContainerEvent e) {
		// Listen to the new component and its children.
		addListeners(e.getChild());
    }

    public void componentRemoved(ContainerEvent e) {
		// Stop listening to the removed component and its children.
		removeListeners(e.getChild());
    }

    /**
    	Hides this popup and clears the active popup.
    */
    private void hidePopup() {
		synchronized (PopupWindow.lock) {
	    this.setVisible(false);
	    PopupWindow.activePopup = null;
		}
    }

}
