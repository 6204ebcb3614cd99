package app.remoteconsole;

import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The "Options" label of the toolbar: a press opens the options menu below it.
 */
class OptionsButton extends Label
{
    final PopupMenu menu;

    public OptionsButton(final PopupMenu menu)
    {
	super("Options", Label.CENTER);
	this.menu = menu;
	// A PopupMenu is shown relative to its parent.
	add(menu);
	addMouseListener(new MouseAdapter()
	{
	    public void mousePressed(MouseEvent e)
	    {
		// Opens just below the label at its left edge; a disabled label opens nothing.
		if (isEnabled())
		    menu.show(OptionsButton.this, 0, getHeight());
	    }
	});
    }
}
