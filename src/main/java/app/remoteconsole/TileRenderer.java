package app.remoteconsole;

/**
	Holds a fixed number of byte rows and copies data into and out of them.
*/

public class TileRenderer {

    /**
    	rows represents the number of rows held
    */
    private int rows;
    private byte[][] data;

    /**
     * Allocates rows arrays of width bytes each, all zero. Every row has the same length.
     */
    public TileRenderer(int rows, int width) {
		this.rows=rows;
		data = new byte[rows][];
		for(int y=0; y<rows; ++y) {
			data[y] = new byte[width];
		}
    }

    /**
    	The copyFromRow-method, which copies bytes out of a row.
    	@param row the row to read from
    	@param x the offset in the row
    	@param length the number of bytes to copy
    	@param dst byte[] in which we write our result
    	@param dstOffset offset in dst
    */
    public void copyFromRow(int row, int x, int length, byte[] dst, int dstOffset) {
		// arraycopy throws IndexOutOfBoundsException if x+length exceeds the row width or
		// dstOffset+length exceeds dst.
		System.arraycopy(data[row], x, dst, dstOffset, length);
    }

    /**
     * Same bounds as copyFromRow, with src and the row swapped.
     */
    public void copyToRow(int row, int x, int length, byte[] src, int srcOffset) {
		System.arraycopy(src, srcOffset, data[row], x, length);
    }
}
