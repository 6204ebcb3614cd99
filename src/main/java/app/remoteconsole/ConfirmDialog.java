/*
 * Shows a dialog with one label per message line above an OK button and, if asked, a Cancel
 * button, and records in confirmed whether OK was pressed. The constructor splits the message,
 * stacks the labels, puts the buttons on a last row and packs the window. Either button, or
 * closing the window, only hides the dialog. The caller therefore shows it, reads confirmed
 * afterwards and disposes of it.
 */
package app.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**
	Displays a message and gives the user the possibility to cancel or confirm that message
*/
public class ConfirmDialog extends Dialog implements ActionListener {
    GridBagLayout layout;
    GridBagConstraints constraints;
    Color background=SystemColor.control;
    Color foreground=SystemColor.controlText;
    Font font=new Font("Helvetica", Font.BOLD, 12);
    Font buttonFont=new Font("Helvetica", Font.BOLD, 12);
    /**
     * Set to true only by the OK button; Cancel and closing the window leave it as it was.
     */
    public boolean confirmed=false;
    protected String[] lines;
	protected int lineCount;

	/**
		splits the message string in different strings at every \n occurrence
	*/
    protected void splitLines(String message) {
		// StringTokenizer skips empty tokens, so "a\n\nb" gives two lines, not three, and an empty
		// message gives no labels at all, only the buttons.
		StringTokenizer st= new StringTokenizer(message,"\n");
		lineCount=st.countTokens();
		lines=new String [lineCount];
		for (int i=0;i<lineCount;i++) {
			lines[i]=st.nextToken();
		}
    }

    public ConfirmDialog (String message, String title, boolean canCancel, boolean modal) {
        // A new Frame that is never shown serves as the owner, so no window of the caller is
        // needed.
        super(new Frame(),title,modal);
        enableEvents(AWTEvent.ACTION_EVENT_MASK + AWTEvent.WINDOW_EVENT_MASK + AWTEvent.KEY_EVENT_MASK + AWTEvent.CONTAINER_EVENT_MASK);
        layout=new GridBagLayout();
        constraints=new GridBagConstraints();
        setBackground(background);
        setForeground(Color.black);
        setLayout(layout);
        setFont(font);
		constraints.weightx=1.0;
		constraints.weighty=1.0;
		constraints.fill=constraints.NONE;
		constraints.anchor=constraints.WEST;
        constraints.insets=new Insets(0,20,0,0);
        // REMAINDER ends the row after each label, so the lines stack vertically, left-aligned,
        // with a 20-pixel left inset.
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        splitLines(message);
		for (int i=0;i<lineCount;i++) {
			Label label=new Label(lines[i]);
			label.setBackground(background);
			label.setForeground(Color.black);
			add(label,constraints);
		}

		Button button;
        button=new Button("OK");
		// Button colors are the dialog's colors swapped: the system control-text color is the
		// background and the control color is the text.
		button.setBackground(foreground);
		button.setForeground(background);
	    button.setFont(buttonFont);
	 	button.setActionCommand("OK");
	 	button.addActionListener(this);
       	button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		constraints.insets=new Insets(10,20,20,20);
		constraints.anchor=constraints.EAST;
		// OK takes a single cell anchored east; Cancel, when present, follows it in the same row
		// and ends that row with REMAINDER.
		constraints.gridwidth=1;
        add(button,constraints);
		if (canCancel) {
            button=new Button("Cancel");
			button.setBackground(foreground);
			button.setForeground(background);
	        button.setFont(buttonFont);
		 	button.setActionCommand("Cancel");
	        button.addActionListener(this);
        	button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	        constraints.anchor=constraints.WEST;
	        constraints.gridwidth=GridBagConstraints.REMAINDER;
		    add(button,constraints);
        }
		pack();
    }
    public void actionPerformed(ActionEvent evt) {
        // Any other command, here Cancel, only hides the dialog and leaves confirmed unchanged;
        // the blocked show() of a modal dialog then returns to the caller.
        if (evt.getActionCommand().equals("OK")) confirmed=true;
        setVisible(false);
    }

     public void processWindowEvent (WindowEvent e ) {
        // Closing the window acts like Cancel: the dialog is hidden and confirmed keeps its value.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) setVisible(false);
    }



}
