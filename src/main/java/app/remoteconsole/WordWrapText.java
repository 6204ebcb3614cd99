/*
 * Splits a string into word and marker items for the layout base class to display.
 */
package app.remoteconsole;

/**
 * A Component that displays an array of lines, wrapping words nicely.
 */

public class WordWrapText extends TextLayoutBase
{
    public WordWrapText()
    {
	super();
    }

    public WordWrapText(int spacing)
    {
	super(spacing);
    }

    /**
     * This constructor calls the base class's no-argument constructor implicitly, so it uses the
     * default spacing.
     */
    public WordWrapText(String text)
    {
	setWrappedText(text);
    }

    public WordWrapText(String text, int spacing)
    {
	super(spacing);
	setWrappedText(text);
    }

    public void setWrappedText(String text)
    {
	StringBuffer currentWord = new StringBuffer();
	// Earlier items are discarded, so each call replaces the whole text.
	items.setSize(0);
	int i = 0;
	while (i < text.length())
	{
	    char c = text.charAt(i);
	    // Each space, newline or tab passes the word collected so far to addWord. A newline then
	    // adds EMPTY_LINE and a tab adds RULE_MARKER.
	    if (c == ' ')
	    {
		addWord(currentWord);
	    } else if (c == '\n')
	    {
		addWord(currentWord);
		items.addElement(EMPTY_LINE);
	    } else if (c == '\t')
	    {
		addWord(currentWord);
		items.addElement(RULE_MARKER);
	    } else
	    {
		currentWord.append(c);
	    }
	    i++;
	}
	// Hands over the last word, which no separator ends.
	addWord(currentWord);
	dirty = true;
	if (isVisible())
	{
	    repaint();
	}
    }
}
