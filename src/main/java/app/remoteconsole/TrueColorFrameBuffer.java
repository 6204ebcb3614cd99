package app.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Holds server pixels as 16-bit RGB565, expanded to ARGB ints in pixels and shown through a
 * MemoryImageSource.
 */
public abstract class TrueColorFrameBuffer extends DisplayBase
{
    // Drawing tools
    protected Image image;

    // Pixel translation stuff
    private MemoryImageSource imageSource;
    private int[] pixels;
    private int colorTable[];

    private byte[] rawBytes;

    // Origin of the drawing pane.
    private int xOffset = 0;
    private int yOffset = 0;

    // Tile size of hextile and of the tiled rectangle layout
    static final int TILE_WIDTH = 16;
    static final int TILE_HEIGHT = 16;

    // Reusable buffer for encoding/decoding data
    private byte[] readBuffer;
    private byte[] scratchBuffer;

    // Implemented methods.
    public TrueColorFrameBuffer (Component comp)
    {
	super(comp);

	// Build the table used for RGB565 to RGB888 conversions as colors will need to be converted.
	DirectColorModel defaultColorModel = new DirectColorModel(16, 0xF800, 0x07E0, 0x001F);
	// One entry per 16-bit value; e.g. 0xF800 (full red) maps to 0xFFFF0000.
	colorTable = new int[65536];
	for (int i = 0; i < 65536; i++)
	{
	    colorTable[i] = defaultColorModel.getRGB(i);
	}
    }

    public void setTrueColorFormat() throws java.io.IOException
    {
	synchronized(this)
	{
	    // Tell the server to use 16-bit true color
	    decoder.sendPixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);
	}
    }

    public void setFrameSize(Dimension size)
    {
	super.setFrameSize(size);
	frameSize = size;
	allocateBuffers(size);
    }

    private void allocateBuffers(Dimension d)
    {
	// Prepare the image buffer.
	if (image != null)
	{
	    // Releases the old image's resources before it is replaced.
	    image.flush();
	}
	// Two bytes per pixel; drawRawRect uses only one row of it at a time.
	rawBytes = new byte[2 * d.width * d.height];
	pixels = new int[d.width * d.height];
	imageSource = new MemoryImageSource(d.width, d.height, pixels, 0, d.width);
	// Without animation, later newPixels() calls would not reach the image.
	imageSource.setAnimated(true);
	image = component.createImage(imageSource);
    }


    private void convertPixels(byte[] inBuffer, int[] pixels, int inOffset, int outOffset, int nPixels)
    {
	for (int i = 0; i < nPixels; i++)
	{
	    int inPtr = inOffset + (2 * i);
	    // Big-endian: bytes 0xF8, 0x00 give index 0xF800.
	    int pixelValue = ((inBuffer[inPtr] & 255) << 8) | (inBuffer[inPtr + 1] & 255);
	    pixels[outOffset + i] = colorTable[pixelValue];
	}
    }

    private void checkRect (int x, int y, int w, int h) throws java.io.IOException
    {
	// Written as x > width - w rather than x + w > width so the sum cannot overflow.
	if (x < 0 || y < 0 || w < 0 || h < 0
	    || x > frameSize.width - w || y > frameSize.height - h)
	{
	    throw new java.io.IOException("Rectangle " + x + "," + y + " " + w + "x" + h
					  + " outside frame buffer");
	}
    }

    private void fillSubrect (int color, int tw, int th, int xy, int wh)
    {
	// Each nibble packs a position or size minus one: xy 0x23, wh 0x31 is a 4x2 subrect at (2,3).
	// Math.min clips it to the tile.
	int sx = xy >> 4;
	int sy = xy & 15;
	int sw = Math.min((wh >> 4) + 1, tw - sx);
	int sh = Math.min((wh & 15) + 1, th - sy);
	fillRect(color, sx, sy, sw, sh);
    }

    public void drawRawRect (int x, int y, int w, int h) throws java.io.IOException
    {
	checkRect(x, y, w, h);
	// Read raw 16-bit pixels row by row and draw them
	for (int j = y; j < y + h; j++)
	{
	    decoder.input.readFully(rawBytes, 0, 2 * w);
	    // Row j goes to offset j * frameSize.width + x in pixels.
	    convertPixels(rawBytes, pixels, 0, (j * frameSize.width) + x, w);
	}
	// Push only the changed area, then clip the redraw to it and restore the full-frame clip.
	imageSource.newPixels(x, y, w, h);

	graphics.setClip(x, y, w, h);
	graphics.drawImage(image, 0, 0, null);
	graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }

    /**
     * Buffers only grow; their previous contents are not kept.
     */
    void ensureBuffers (int nDecodedBytes)
    {
	// Make sure that the internal buffers are large enough to process
	// nDecodedBytes of data.
	if ((readBuffer == null) || (readBuffer.length < nDecodedBytes))
	{
	    readBuffer = new byte[nDecodedBytes];
	}
	if ((scratchBuffer == null) || (scratchBuffer.length < nDecodedBytes))
	{
	    scratchBuffer = new byte[nDecodedBytes];
	}
    }

    public void drawTiledRect (int x, int y, int w, int h) throws java.io.IOException
    {
	// Redraw a rectangular region sent either raw or in 16x16 tile order
	
	// Choose the encoding strategy
	int encodingStrategy = decoder.input.readByte() & 1;
	if(encodingStrategy == 0)
	{
	    drawRawRect(x, y, w, h);
	    return;
	}
	
	// Make sure internal reusable buffers are large enough for the image
	int tileWidth = TILE_WIDTH;
	int tileHeight =  TILE_HEIGHT;

	// Computed as a long so the byte count cannot overflow int. x and y may reach the frame edge
	// because w and h are clipped below.
	if (x < 0 || y < 0 || w < 0 || h < 0
	    || x > frameSize.width || y > frameSize.height
	    || 2L * w * h > Integer.MAX_VALUE)
	{
	    throw new java.io.IOException("Rectangle " + x + "," + y + " " + w + "x" + h
					  + " outside frame buffer");
	}
	  
	ensureBuffers(2 * w * h);
	  
	// Find out how much data we'll be decoding
	int nDecodedBytes = 2 * w * h;
	// The whole transmitted rectangle is read, including any part outside the frame, so the stream
	// stays aligned.
	decoder.input.readFully(readBuffer, 0, nDecodedBytes);
	// Re-orient the raw rectangle to the buffer to match the image shape
	
	// Adjust the width and height to reflect the number of pixels; rows of tiles keep the
	// transmitted width
	int rowW = w;
	w = (w < frameSize.width - x) ? w : frameSize.width - x;
	h = (h < frameSize.height - y) ? h : frameSize.height - y;
	nDecodedBytes = 2 * w * h;
	  
	// Re-orient the shape in the reformatted tiled pattern to a straight line
	int tileRowStart = 0;
	int scratchPos = 0;
	int readerPos = 0;
	int tileRow = 0;
	int inTileXPos = 0;
	int tileYPos = 0;
	
	// The input holds 16x16 tiles in turn, each stored row by row. Example with w = 32: pixel (row
	// 1, column 17) is at reader index 256 + 16 + 1 = 273.
	for (int row = 0; row < h; row++)
	{
	    inTileXPos = 0;
	    for (int col = 0; col < w; col++)
	    {
		// Copy 16 bits
		scratchBuffer[scratchPos * 2] = readBuffer[readerPos * 2];
		scratchBuffer[(scratchPos * 2) + 1] = readBuffer[(readerPos * 2) + 1];
		
		// Advance to next pixel
		scratchPos = scratchPos + 1;
		readerPos = readerPos + 1;
		
		// Increment another horizontal pixel
		inTileXPos = inTileXPos + 1;
		if (inTileXPos == tileWidth)
		{
		    // Advance reader to next tile row
		    readerPos = readerPos + ((tileHeight - 1) * tileWidth);
		    
		    // Reset tile x offset
		    inTileXPos = 0;
		}
	    }
	    
	    tileYPos = tileYPos + 1;
	    // Rewinds to the next pixel row inside the first tile of the current tile row.
	    readerPos = tileRowStart + (tileYPos * tileWidth);
	    if (tileYPos == tileHeight)
	    {
		// Move reader to top of next row of tiles
		tileRowStart = (tileRow + 1) * (tileHeight * rowW);
		readerPos = tileRowStart;
		
		// Move reset tile x offset
		tileYPos = 0;
		
		// Next row of tiles
		tileRow = tileRow + 1;
	    }
	}
	// Map the re-shaped block of bytes to pixels and draw the
	// rows
	for (int j = 0; j < h; j++)
	{
	    // Scratch rows are w pixels wide, the clipped width, so row j starts at byte j * w * 2.
	    convertPixels(scratchBuffer, pixels, j * w * 2, ((j + y) * frameSize.width) + x, w);
	}
	imageSource.newPixels(x, y, w, h);
	
	graphics.setClip(x, y, w, h);
	graphics.drawImage(image, 0, 0, null);
	graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }
	  
    public void copyRect (int x, int y, int w, int h, int sx, int sy) throws java.io.IOException
    {
	throw new java.io.IOException("True color CopyRect encoding not implemented");
    }

    /**
     * Tiles are 16x16 with narrower last ones: w = 40 gives widths 16, 16, 8. bg and fg carry over
     * from earlier tiles when a tile does not set them.
     */
    public void decodeHextile (int x0, int y0, int w, int h) throws java.io.IOException
    {
	checkRect(x0, y0, w, h);
	int bytesDecoded = 0;
	int bg = 0;
	int fg = 0;

	for (int ty = y0; ty < y0 + h; ty += TILE_HEIGHT)
	{
	    for (int tx = x0; tx < x0 + w; tx += TILE_WIDTH)
	    {
		int tw = TILE_WIDTH;
		int th = TILE_HEIGHT;
		
		if (x0 + w - tx < TILE_WIDTH)
		{
		    tw = x0 + w - tx;
		}
		
		if (y0 + h - ty < TILE_HEIGHT)
		{
		    th = y0 + h - ty;
		}
		
		// Bytes taken with read() are not counted by the stream, so they are tallied here.
		int subencoding = decoder.input.read();
		bytesDecoded += 1;
		// Raw tile
		if ((subencoding & 1) != 0)
		{
		    // The raw bit wins; the tile's other bits are ignored.
		    drawRawRect(tx, ty, tw, th);
		    continue;
		}
		
		// Background color specified
		if ((subencoding & 2) != 0)
		{
		    int bgValue = (decoder.input.readByte() & 255) << 8;
		    bgValue |= decoder.input.readByte() & 255;
		    bg = colorTable[bgValue];
		}
		// Filled even without a new color, using bg from an earlier tile.
		fillRect(bg, tx, ty, tw, th);
		
		// Foreground color specified
		if ((subencoding & 4) != 0)
		{
		    int fgValue = (decoder.input.readByte() & 255) << 8;
		    fgValue |= decoder.input.readByte() & 255;
		    fg = colorTable[fgValue];
		}
		
		// Process subrects.
		if ((subencoding & 8) != 0)
		{
		    int nSubrects = decoder.input.read();
		    bytesDecoded += 1;
		    
		    // Makes fillSubrect coordinates tile-relative; must stay paired with translate(-tx,
		    // -ty).
		    translate(tx, ty);
		    // Each subrect carries its own color
		    if ((subencoding & 0x10) != 0)
		    {
			for (int i = 0; i < nSubrects; i++)
			{
			    int colorValue =(decoder.input.readByte() & 255) << 8;
			    colorValue |= decoder.input.readByte() & 255;
			    fg = colorTable[colorValue];
			    
			    int xy = decoder.input.read();
			    int wh = decoder.input.read();
			    fillSubrect(fg, tw, th, xy, wh);
			}
			// Only the xy and wh bytes are added; the color bytes came through readByte(), which
			// counts itself.
			bytesDecoded += (nSubrects * 2);
		    }
		    else
		    {
			for(int i = 0;i < nSubrects;i++)
			{
			    int xy = decoder.input.read();
			    int wh = decoder.input.read();
			    fillSubrect(fg, tw, th, xy, wh);
			}
			bytesDecoded += nSubrects * 2;
		    }
		    translate(-tx, -ty);
		}
	    }
	}
	// Adds the bytes read with read() during this rectangle.
	decoder.input.addToCount(bytesDecoded);
	  
	// The whole rectangle is shown once, after all tiles are decoded.
	imageSource.newPixels(x0, y0, w, h);

	graphics.setClip(x0, y0, w, h);
	graphics.drawImage(image, 0, 0, null);
	graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }

    public void decodeTight (int x, int y, int w, int h) throws java.io.IOException
    {
  	throw new java.io.IOException("True color tight encoding not implemented");
    }

    public void decodeTightRect (int x, int y, int w, int h) throws java.io.IOException
    {
  	throw new java.io.IOException("True color tight encoding not implemented");
    }

    public void reset()
    {
	image.flush();
    }

    public void fillRect (int color, int x, int y, int w, int h)
    {
	for (int j = y; j < (y + h); j++)
	{
	    // Coordinates are shifted by translate(); no bounds check here, callers keep the area
	    // inside the frame.
	    int index = ((j + yOffset) * frameSize.width) + xOffset;
	    for (int i = x; i < (x + w); i++)
	    {
		pixels[index + i] = color;
	    }
	}
    }

    public void translate(int x, int y)
    {
	xOffset += x;
	yOffset += y;
    }

    public void releaseUnusedTiles()
    {
    }

    public abstract void setReadabilityFilter(boolean enabled);

    // No tile cache in true colour.
    public void setTilesEnabled(boolean enabled) {}

    // Draw a rectangle containing this frame buffer, or a region of it.
    public abstract void paint (Graphics g, boolean scaled, java.awt.Dimension viewSize);

    // Update the screen to show any modified portions present
    // in the frame buffer.
    public abstract void updateScreen();

    // Display methods.
    public abstract void decodeUpdate() throws java.io.IOException;
}
