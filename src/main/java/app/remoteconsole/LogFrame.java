/*
 * An AWT window showing a read-only log. Closing it only hides it, so its text is kept.
 * clearAndClose empties the text and disposes the window.
 */
package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextArea;

// Class for displaying logging information.
class LogFrame extends Frame
{
    private TextArea logArea;

    public LogFrame (String initialText)
    {
	super("Remote Console Log");
	
	addWindowListener(new java.awt.event.WindowAdapter()
 	{
 	    public void windowClosing (java.awt.event.WindowEvent e)
	    {
		// Hiding rather than disposing lets the same frame be shown again with its log intact.
		hide();
	    }
 	});

 	logArea = new TextArea(initialText, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
 	logArea.setEditable(false);
 	logArea.setBackground(Color.white);
 	setLayout(new BorderLayout());
 	add(logArea, BorderLayout.CENTER);
 	pack();
    }

    public void appendLog(String newText)
    {
	logArea.append(newText);
	// Sets the caret past the text's end so the view follows the newest output.
	logArea.setCaretPosition(logArea.getText().length()+8192);
    }

    public void clearAndClose()
    {
	logArea.setText("");
	this.dispose();
    }
}
