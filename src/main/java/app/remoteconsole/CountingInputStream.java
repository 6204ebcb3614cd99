/*
 * Wraps an input stream and keeps a running count of bytes consumed through its bulk reads and its
 * DataInputStream-style readers. Each counting method reads from the wrapped stream first and then
 * adds to bytesRead under the object's monitor. This lets takeCount, which is synchronized, read
 * and zero the total from another thread. Bytes read through the inherited single-byte read() are
 * not counted, so a caller credits them with addToCount.
 */
package app.remoteconsole;

public class CountingInputStream extends java.io.FilterInputStream implements ByteCountSource
{
    /**
     * Bytes consumed since the last takeCount; only changed while holding this object's monitor.
     */
    private int bytesRead;

    public CountingInputStream (java.io.InputStream in)
    {
	super(in);
    }

    // Methods from java.io.InputStream that need to be overridden to
    // count bytes.
    public final int read (byte[] b) throws java.io.IOException
    {
	return read(b, 0, b.length);
    }

    public final int read (byte[] b, int off, int len) throws java.io.IOException
    {
	// n is -1 at end of stream and may be 0, so only a positive result is added.
	int n = in.read(b, off, len);
	synchronized (this)
	{
	    if (n > 0) bytesRead += n;
	}
 	return n;
    }

    public final void readFully (byte[] b) throws java.io.IOException
    {
        readFully(b, 0, b.length);
    }

    public final void readFully (byte[] b, int off, int len)
	throws java.io.IOException
    {
	if (len < 0)
        {
            throw new java.lang.IndexOutOfBoundsException();
	}
	// The total is added once, after the loop, so an EOFException part way through leaves the
	// counter unchanged even though some bytes were consumed.
	int n = 0;
	java.io.InputStream in = this.in;
	while (n < len)
	{
	    // A read may return fewer bytes than asked, or zero, so the loop keeps requesting the
	    // remainder at the advanced offset.
	    int count = in.read(b, off + n, len - n);
	    if (count < 0)
	    {
		throw new java.io.EOFException();
	    }
	    n += count;
	}
	synchronized (this)
	{
	    bytesRead += len;
	}
    }

    // Methods in the style of java.io.DataInputStream that
    // count bytes.
    public final boolean readBoolean() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch = in.read();
	// The byte is counted only after the end-of-stream check passes.
	if (ch < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 1;
	}
	return (ch != 0);
    }

    public final byte readByte() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch = in.read();
	if (ch < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 1;
	}
	return (byte)(ch);
    }

    public final int readUnsignedByte() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch = in.read();
	if (ch < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 1;
	}
	return ch;
    }

    public final short readShort() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch1 = in.read();
	int ch2 = in.read();
	// read() returns -1 at end of stream, and OR-ing in any -1 makes the result negative, so one
	// test covers both bytes.
	if ((ch1 | ch2) < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 2;
	}
	// Big-endian: bytes 0x12 then 0x34 give 0x1234.
	return (short)((ch1 << 8) + (ch2 << 0));
    }

    public final int readUnsignedShort() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch1 = in.read();
	int ch2 = in.read();
	if ((ch1 | ch2) < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 2;
	}
	return (ch1 << 8) + (ch2 << 0);
    }

    public final char readChar() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch1 = in.read();
	int ch2 = in.read();
	if ((ch1 | ch2) < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 2;
	}
	return (char)((ch1 << 8) + (ch2 << 0));
    }

    public final int readInt() throws java.io.IOException
    {
	java.io.InputStream in = this.in;
	int ch1 = in.read();
	int ch2 = in.read();
	int ch3 = in.read();
	int ch4 = in.read();
	// Any byte at -1 makes the OR negative; for example 0x00,0x00,0x01,0x00 decodes to 256.
	if ((ch1 | ch2 | ch3 | ch4) < 0)
	{
	    throw new java.io.EOFException();
	}
	synchronized (this)
	{
	    bytesRead += 4;
	}
	return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * The two-byte length prefix and the body are both read through counting methods, so the whole
     * string is counted. For example, bytes C3 A9 take case 12: ((0xC3 & 0x1F) << 6) | (0xA9 &
     * 0x3F) = 0xC0 | 0x29 = 0xE9, which is é.
     */
    public final String readUTF() throws java.io.IOException
    {
	// Same decoding as java.io.DataInputStream.readUTF(), but the
	// bytes are read through the counting methods above.

    	int utflen = readUnsignedShort();
    	StringBuffer str = new StringBuffer(utflen);
    	byte bytearr[] = new byte[utflen];
    	int c, char2, char3;
    	int count = 0;

    	readFully(bytearr, 0, utflen);
    
    	while (count < utflen)
	{
	    c = (int)bytearr[count] & 0xff;
	    switch (c >> 4)
	    {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    // 0xxxxxxx
		    count++;
		    str.append((char)c);
		    break;
		case 12: case 13:
		    // 110x xxxx  10xx xxxx
		    count += 2;
		    if (count > utflen)
		    {
			throw new java.io.UTFDataFormatException();
		    }
		    char2 = (int)bytearr[count-1];
		    if ((char2 & 0xC0) != 0x80)
		    {
			throw new java.io.UTFDataFormatException();
		    }
		    str.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
		    break;
		case 14:
		    // 1110 xxxx  10xx xxxx  10xx xxxx
		    count += 3;
		    if (count > utflen)
		    {
			throw new java.io.UTFDataFormatException();
		    }
		    char2 = (int)bytearr[count-2];
		    char3 = (int)bytearr[count-1];
		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
		    {
			throw new java.io.UTFDataFormatException();
		    }
		    str.append((char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
		    break;
		default:
		    // 10xx xxxx,  1111 xxxx
		    throw new java.io.UTFDataFormatException();
	    }
    	}
    	return new String(str);
    }

    // Some methods to handle the statistics.
    public final synchronized ByteCount takeCount ()
    {
	ByteCount stats = new ByteCount(bytesRead);
	bytesRead = 0;
	return stats;
    }

    /**
     * Input bytes are reported only through takeCount, so this always returns zero here.
     */
    public final synchronized int getAvailableCount ()
    {
	return 0;
    }

    /**
     * Credits bytes a caller consumed outside the counting methods, such as through the inherited
     * read().
     */
    public final synchronized void addToCount (int bytes)
    {
	bytesRead += bytes;
    }
}
