package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The log line of the status area: shows the last line written to its stream; a click opens the
 * full log in a LogFrame.
 */
class ConsolePanel extends Panel
{
    private Label lastLine = new Label();
    LogFrame logFrame;
    private PrintStream out;
    private ComponentVisitor owner;

    public ConsolePanel(String initialText, ComponentVisitor owner, boolean mouseToggleAllowed)
    {
	this.owner = owner;
	logFrame = new LogFrame(initialText);
	setLayout(new BorderLayout());
	add(lastLine, BorderLayout.CENTER);
	lastLine.addMouseListener(new MouseAdapter()
	{
	    public void mouseClicked(MouseEvent e)
	    {
		// The log window is shown first, then the owner is told which panel was clicked.
		logFrame.show();
		ConsolePanel.this.owner.visit(ConsolePanel.this);
	    }
	});
	// Each complete line goes to the label, the log window and standard output.
	out = new PrintStream(new OutputStream()
	{
	    // Holds the current line. Text after the last newline stays here and is shown nowhere
	    // until a newline arrives.
	    private ByteArrayOutputStream line = new ByteArrayOutputStream();

	    public void write(int b)
	    {
		// A line ends only at LF. The CR is dropped below, so CRLF and LF give the same line.
		if (b == '\n') {
		    // The whole line is decoded at once, so a multi-byte character written byte by byte
		    // still comes out whole.
		    String text = line.toString();
		    line.reset();
		    lastLine.setText(text);
		    logFrame.appendLog(text + "\n");
		    System.out.println(text);
		} else if (b != '\r') {
		    line.write(b);
		}
	    }
	}, true);
    }

    public PrintStream getOutputStream()
    {
	return out;
    }

    /**
     * The log line keeps its place whether or not the keyboard panel is shown.
     */
    public void setKbdPanelHidden(boolean hidden)
    {
    }

    public void close()
    {
	logFrame.clearAndClose();
    }
}
