package app.remoteconsole;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// Code to find/load/create local cursors for the console.

public class CursorManager
{
    // Table of all the cursor entries, keyed by name.

    private boolean ready;
    private java.awt.Dimension cursorSize;
    private java.lang.Integer maxCursorColors;
    private Hashtable cursors = new Hashtable();
    private int cursorCount;
    private Vector cursorList;
    private CursorEntry currentCursor;

    /**
     * "Default" and "Crosshair" always exist. An unknown or null name falls back to "Default".
     */
    public CursorManager (String name)
    {
	// No custom cursor colors until the toolkit says otherwise.
 	maxCursorColors = new java.lang.Integer(0);
	initDefaultCursors();
	// Custom cursors are loaded only when RemoteConsoleApplet.isJava12OrLater() is true.
	if (RemoteConsoleApplet.isJava12OrLater())
	{
	    loadCustomCursors();
	}

 	// Set up initial cursor.
 	currentCursor = findCursor(name);
 	if (currentCursor == null)
 	{
 	    currentCursor = findCursor("Default");
 	}
    }

    // Returns an array containing the available cursor entries.
    public Object[] getCursorArray()
    {
	// Rebuilt on each call; order follows Hashtable enumeration, not insertion order.
	cursorList = new Vector();
	for (java.util.Enumeration e = cursors.elements(); e.hasMoreElements(); )
	{
	    cursorList.addElement(e.nextElement());
	}
	return toArray(cursorList);
    }

    // Find a CursorEntry object by name.
    public CursorEntry findCursor(String name)
    {
	// Hashtable.get throws NullPointerException on a null key, so null is answered here.
	if (name == null)
	{
	    return null;
	}
	return (CursorEntry) cursors.get(name);
    }

    public CursorEntry getCurrentCursor()
    {
	return currentCursor;
    }

    public void setCurrentCursor(CursorEntry cursor)
    {
	currentCursor = cursor;
    }
    
    // Create default cursors.
    private void initDefaultCursors()
    {
 	// Add a generic cursor named "Default".
	java.awt.Cursor defaultCursor = new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR);
	CursorEntry defaultCursorEntry = new CursorEntry("Default", defaultCursor);
	defaultCursorEntry.cursor = defaultCursor;
	cursors.put("Default", defaultCursorEntry);

 	// Create default crosshair cursor.
	java.awt.Cursor crosshairCursor = new java.awt.Cursor(java.awt.Cursor.CROSSHAIR_CURSOR);
	CursorEntry crosshairCursorEntry = new CursorEntry("Crosshair", crosshairCursor);
	crosshairCursorEntry.cursor = crosshairCursor;
	cursors.put("Crosshair", crosshairCursorEntry);
    }

    // Read cursor descriptions and images from file, decode and add them.
    private void loadCustomCursors()
    {
 	// We use reflection here to call Toolkit.createCustomCursor()
 	// and Toolkit.getMaximumCursorColors().

	java.lang.reflect.Method cursorCreator = null;
	java.lang.reflect.Method maxCursorColorsFetcher = null;
	// We need an instance of Toolkit to call getMaximumCursorColors.
	java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();

	// Get Method object for Toolkit.getMaximumCursorColors().
	try
	{
	    Class tkClass = Class.forName("java.awt.Toolkit");
	    // If the lookup fails the fetcher stays null, the invoke below throws, and loading stops
	    // there.
	    maxCursorColorsFetcher = tkClass.getMethod("getMaximumCursorColors", null);
	} catch (Exception e) {
            e.printStackTrace();
	}

	// Figure out how many colors we can handle in custom cursors.  If
	// zero is returned, then we have no choice but to use the default
	// cursor for all activities.
 	try
	{
	    maxCursorColors = (java.lang.Integer)
		maxCursorColorsFetcher.invoke(toolkit, null);
	    // With zero colors no custom cursor can be shown, so only the two defaults stay.
	    if (maxCursorColors.intValue() == 0)
		return;
	} catch (Exception e) {
            e.printStackTrace();
	    return;
	}
	
	// Get the Method object for the method in Toolkit
	// that creates a cursor from an Image.
	//
	// Build the method signature.
	java.lang.Class[] types = new java.lang.Class[3];
	java.lang.Object[] args = new java.lang.Object[3];
	types[0] = java.awt.Image.class;
	types[1] = java.awt.Point.class;
	types[2] = java.lang.String.class;
	// Now get the method.
	try
	{
	    Class tkClass = Class.forName("java.awt.Toolkit");
	    cursorCreator = tkClass.getMethod("createCustomCursor", types);
	} catch (Exception e) {
            e.printStackTrace();
	    return;
	}

	BufferedReader cursorListReader = null;
	try
	{
	    // A missing resource gives a null stream; the reader constructor then throws and loading
	    // stops.
	    InputStream inputStream = (this.getClass().getClassLoader()).getResourceAsStream("nn/pp/rc/cursors.txt");
	    cursorListReader = new BufferedReader(new InputStreamReader(inputStream));
	} catch (Exception e)
	{
	    e.printStackTrace();
	    return;
	}

	// Read from the reader until exhausted.
	try
	{
	    String line;
	    while ((line = cursorListReader.readLine()) != null)
	    {
		StringTokenizer tok = new StringTokenizer(line, " ");
		// A usable line has exactly four space-separated tokens: name, image file, hotspot x,
		// hotspot y. Other lines are skipped.
		if (tok.countTokens() != 4)
		{
		    continue;
		}
		
		String name = tok.nextToken();
		String imageName = tok.nextToken();
		// A non-numeric hotspot throws here and ends the loop; cursors from earlier lines stay
		// loaded.
		Integer hotSpotX = new Integer(tok.nextToken());
		Integer hotSpotY = new Integer(tok.nextToken());
		// Load the image.
		args[0] = toolkit.getImage((this.getClass().getClassLoader()).getResource("nn/pp/rc/" + imageName));
		// Load the hotspot.
		args[1] = new java.awt.Point(hotSpotX.intValue(), hotSpotY.intValue());
		// Load the name.
		args[2] = name;
		// Call Toolkit.createCustomCursor.
		java.awt.Cursor cursor = (java.awt.Cursor) cursorCreator.invoke(toolkit, args);
		CursorEntry entry = new CursorEntry(name, cursor);
		entry.cursor = cursor;
		// A later line with the same name replaces the earlier entry, including "Default" or
		// "Crosshair".
		cursors.put(name, entry);
	    }
	} catch (Exception e)
	{
	    e.printStackTrace();
	} finally
	{
	    // Runs on every path after the reader was opened.
	    try { cursorListReader.close(); } catch (java.io.IOException e) {}
	}
    }

    // Copies the elements of a vector into an array.
    private Object[] toArray(Vector vector)
    {
	Object[] array = new Object[vector.size()];
	for (int i = 0; i < vector.size(); i++)
	{
	    array[i] = vector.elementAt(i);
	}
	return array;
    }

    // Swaps two elements of a vector.
    private static void swap(Vector array, int a, int b)
    {
 	Object temp;
 	temp = array.elementAt(a);
 	array.setElementAt(array.elementAt(b), a);
 	array.setElementAt(temp, b);
    }
}
