/*
 * Pairs a name with an AWT cursor for selection lists: toString shows the name, and equals matches
 * on the name alone, ignoring the cursor.
 */
package app.remoteconsole;

import java.awt.Cursor;

public class CursorEntry
{
    public String name;
    public Cursor cursor;

    /**
     * Starts with an empty name and a null cursor.
     */
    public CursorEntry()
    {
        name = new String();
    }

    public CursorEntry(String name, Cursor cursor)
    {
        this.name = name;
        this.cursor = cursor;
    }

    public boolean equals(Object obj)
    {
        if(obj.getClass() != this.getClass())
            return false;
        if(!name.equals(((CursorEntry)obj).name))
            return false;
        else
            return true;
    }

    public String toString()
    {
        return name;
    }
}
