/*
 * Forwards bytes to a target stream and counts each byte passed to write(int). getAvailableCount
 * returns the count and resets it. takeCount always returns zero.
 */
package app.remoteconsole;

import java.io.OutputStream;

public class CountingOutputStream extends OutputStream implements ByteCountSource
{
    OutputStream target;
    int bytesWritten;

    public CountingOutputStream (OutputStream target)
    {
	this.target = target;
    }
	
    /**
     * OutputStream's inherited array writes call this method for each byte, so those bytes are
     * counted too.
     */
    public void write (int b) throws java.io.IOException
    {
	synchronized (this)
	{
	    bytesWritten++;
	}
	target.write(b);
    }

    public void flush () throws java.io.IOException
    {
	target.flush();
    }

    public void close () throws java.io.IOException
    {
	target.close();
    }

    public synchronized ByteCount takeCount()
    {
	// Written bytes are reported by getAvailableCount() instead.
	return new ByteCount(0);	
    }

    public synchronized int getAvailableCount ()
    {
	int ret = bytesWritten;
	bytesWritten = 0;
	return ret;
    }
}
