/*
 * Decodes 8-bit-per-pixel remote framebuffer rectangles (raw, tiled, hextile and tight) and paints
 * them. Each byte read from decoder.input is a palette index: raw, tiled and tight rectangles are
 * written into the int array framePixels, then frameSource.newPixels is called and frameImage is
 * drawn with a clip limited to the rectangle, while hextile and solid fills paint straight onto
 * graphics. setFrameSize must run before any decoding, since it allocates framePixels,
 * frameSource, frameImage, the four zlib Inflater slots and the 64 KiB decode buffers. Tight data
 * can also be routed through TileRenderer objects from createTiles, which hold tile rows between
 * rectangles, and single-byte reads are reported to decoder.input.addToCount.
 */
package app.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * RFB decoding for 8 bit per pixel screens
 */
public abstract class ByteColorRFBRenderer extends DisplayBase
{
    /**
     * Color objects for the 256 indices, used when hextile and fill paths call setColor.
     */
    private Color[] palette;
    /**
     * Int RGB tables: rgbPalette is the 256-entry table from the 3-3-2 model, identityPalette
     * shares that same array, and the others are small fixed palettes for packed tight pixels.
     */
    private int[] rgbPalette, monoPalette, grayPalette4, grayPalette16,
    colorPalette16, identityPalette;
    /* for tiling */
    static final int TILE_W = 16, TILE_H = 16;
    /**
     * One reusable 16×16 image whose pixels live in tilePixels; each raw hextile tile overwrites
     * it and then draws it.
     */
    private Image tileImage;
    private MemoryImageSource tileSource;
    private int[] tilePixels;
    private byte[] tileBytes;
    /**
     * Not referenced anywhere in this class.
     */
    static final int BUF_SIZE = 512;
    /**
     * Indexed by tight stream id 0..3; entries are created lazily and kept across rectangles, so
     * each zlib stream keeps its dictionary until a reset bit ends it.
     */
    Inflater[] inflaters;
    Image frameImage = null;
    MemoryImageSource frameSource;
    int[] framePixels = null;
    /**
     * decodeBuffer receives inflated or raw tight data for drawPackedPixels, and tempBuffer is the
     * scratch area where tile-map mode 8 rebuilds the rectangle.
     */
    byte[] decodeBuffer = null, tempBuffer = null;
    /**
     * Grow-only scratch buffers: they are replaced only when too small and keep no content that
     * callers rely on.
     */
    private byte[] rawBuffer, tileBuffer;
    /**
     * One entry per whole 16×16 tile of the framebuffer in row-major order, or null while tiling
     * is off.
     */
    public TileRenderer[] tiles;

    public ByteColorRFBRenderer(Component component)
    {
        super(component);
        DirectColorModel model;

        // Masks 0x07, 0x38 and 0xC0 give 3 bits of red, 3 of green and 2 of blue, each scaled to
        // 0..255 by getRGB; for example, index 7 gives pure red and 0xFF gives white.
        model = new DirectColorModel(8, 7, (7<<3), 192);
        palette    = new Color[256];
        rgbPalette = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int rgb = model.getRGB(i);
            palette[i] = new Color(rgb);
            rgbPalette[i] = rgb;
        }

        tilePixels = new int[TILE_W * TILE_H];
        tileBytes = new byte[TILE_W * TILE_H];
        // Scan stride is TILE_W, so a tile narrower than 16 still sits in the top-left corner of
        // tilePixels.
        tileSource = new MemoryImageSource
        (TILE_W, TILE_H, tilePixels, 0, TILE_W);
        // Animated with partial updates, so newPixels(0, 0, w, h) sends only the changed region to
        // the image.
        tileSource.setAnimated(true);
        tileSource.setFullBufferUpdates(false);

        tileImage = component.createImage(tileSource);

        initPalettes();
    }

    public abstract void setReadabilityFilter(boolean enabled);
    public abstract void paint(Graphics g, boolean scaled, Dimension viewSize);
    public abstract void updateScreen();
    public abstract void decodeUpdate() throws IOException;

    /**
     * Set the decoder to use the vnc display format
     */
    public void setTrueColorFormat() throws IOException
    {
        // The values match the constructor's color model: 8 bits per pixel, true color, maxima 7,
        // 7 and 3, and shifts 0, 3 and 6 for red, green and blue.
        decoder.sendPixelFormat(decoder.profile.pixelFormat,
                8,
                false,
                true,
                7,
                7, 3,
                0, 3, 6);
    }

    public void setFrameSize(Dimension dimension)
    {
        super.setFrameSize(dimension);

        // allocateFrame sizes the pixel array from the frameSize field, not from its argument, so
        // this assignment must come first.
        frameSize = dimension;
        allocateFrame(frameSize);
    }

    /**
     * Ensure we have a raw buffer to handle image decoding.
     */
    void ensureRawCapacity(int len)
    {
        // A larger request replaces the buffer without copying the old bytes; a smaller one reuses
        // it.
        if (rawBuffer == null || rawBuffer.length < len)
        {
            rawBuffer = new byte[len];
        }
    }

    void ensureTileCapacity(int len)
    {
        if (tileBuffer == null || tileBuffer.length < len)
        {
            tileBuffer = new byte[len];
        }
    }

    public final void drawRawRect(int x, int y, int w, int h)
    throws IOException
    {
        // Throws before any bytes are consumed if the rectangle leaves the frame, so framePixels
        // indexing below stays in range.
        checkRect(x, y, w, h);
        int size = (w * h);

        ensureRawCapacity(size);
        decoder.input.readFully(rawBuffer, 0, size);

        // The first frame index is y * width + x; for example, on an 800-wide frame, x = 10 and y
        // = 2 start at 1610.
        fillPixelsFromPalette(framePixels, rawBuffer,
                y * frameSize.width + x, w, h, frameSize.width);

        frameSource.newPixels(x, y, w, h);
        // The whole frame image is drawn at 0,0, but the clip limits painting to the updated
        // rectangle; the clip is then widened back to the full frame for later callers.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(frameImage, 0, 0, null);
        graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }

    /**
     * Draw a tiled image. Falls back to raw drawing when the tiled flag is
     * not set, otherwise reorders the 16x16 tiles into scan lines.
     */
    public final void drawTiledRect(int x, int y, int w, int h)
    throws IOException
    {
        int tw = TILE_W, th = TILE_H;
        // Bit 0 of this flag byte selects tile order; when it is clear, the remaining data is read
        // as plain scan lines.
        int i = decoder.input.readUnsignedByte();
        if ((i & 0x1) == 0x0)
        {
            drawRawRect(x, y, w, h);
            return;
        }


        int size = w * h;
        int calcW = 0, calcH = 0;
        int srcIndex = 0, rawIndex = 0;
        int physSrcIndex = 0;
        int widthDiff = 0;
        int tileRow = 0, tileLine = 0;

        ensureTileCapacity(size);
        // The full w*h bytes are read even if the rectangle is clamped below, so the stream stays
        // aligned with the next message.
        decoder.input.readFully(tileBuffer, 0, size);

        // Clamps the copied area to the frame edge; the tiled path does no checkRect of its own.
        calcW = Math.min(w, frameSize.width - x);
        calcH = Math.min(h, frameSize.height - y);

        ensureRawCapacity(calcW * calcH);

        for (int row = 0; row < calcH; row++)
        {
            // Inner section handling the correct tile
            widthDiff = 0;
            for (int col = 0; col < calcW; col++)
            {
                // Tile-ordered input stores each 16×16 tile as 256 contiguous bytes, so 16 bytes
                // in a row belong to one tile line.
                rawBuffer[rawIndex++] = tileBuffer[srcIndex++];

                // skip to the same scan line of the next tile
                widthDiff++;
                if (widthDiff == tw)
                {
                    // After 16 bytes, skipping 15 more lines of 16 bytes lands on the same line of
                    // the next tile; with w = 32, row 0 copies bytes 0..15 and then 256..271.
                    srcIndex += (th - 1) * tw;
                    widthDiff = 0;
                }
            }

            // Next scan line, starting a new row of tiles after th lines
            tileLine++;
            // The next scan line within the current tile row starts 16 bytes further into the
            // first tile; row 1 starts at byte 16.
            srcIndex = physSrcIndex + tileLine * tw;
            if (tileLine == th)
            {
                tileRow++;
                // A tile row spans 16 lines of calcW bytes; with calcW = 32, the second tile row
                // begins at byte 512.
                physSrcIndex = tileRow * th * calcW;
                srcIndex = physSrcIndex;
                tileLine = 0;
            }
        }

        fillPixelsFromPalette(framePixels, rawBuffer,
                y * frameSize.width + x, calcW, calcH, frameSize.width);

        frameSource.newPixels(x, y, calcW, calcH);
        graphics.setClip(x, y, calcW, calcH);
        graphics.drawImage(frameImage, 0, 0, null);
        graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }

    /**
     * Draws a tile image from the buffer.
     *
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     */
    public final void drawTileImage(int x, int y, int w, int h)
    throws IOException
    {
        // Zero width or height passes this check and draws nothing; sizes above 16 would overflow
        // tileBytes and tilePixels.
        if (w < 0 || h < 0 || w > TILE_W || h > TILE_H)
        {
            throw new IOException("Incorrect tile size: " + w + "x" + h);
        }
        decoder.input.readFully(tileBytes, 0, w * h);

        // The row stride is TILE_W, matching tileSource, so rows of a partial tile line up in the
        // 16-wide buffer.
        fillPixelsFromPalette(tilePixels, tileBytes, 0, w, h, TILE_W);

        tileSource.newPixels(0, 0, w, h);
        // For a partial tile, only the w×h corner is drawn, through a same-size source/destination
        // drawImage plus a clip, so leftover pixels from an earlier tile never show.
        if (h < TILE_H || w < TILE_W)
        {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(tileImage, x, y, x + w, y + h,
                    0, 0, w, h, null);
            graphics.setClip(0, 0, frameSize.width, frameSize.height);
        }
        else
        {
            graphics.drawImage(tileImage, x, y, null);
        }
    }

    public final void copyRect(int x, int y, int xLoc, int yLoc, int w, int h)
    throws IOException
    {
        // The offsets are destination minus source; copying from (10,10) to (30,15) shifts by dx =
        // 20, dy = 5. This acts only on graphics and leaves framePixels unchanged.
        graphics.copyArea(x, y, w, h, xLoc - x, yLoc - y);
    }

    public final void decodeHextile(int x, int y, int w, int h)
    throws IOException
    {
        // bgPixel and fgPixel are declared outside the loops because a tile that omits bit 0x2 or
        // 0x4 reuses the colour from an earlier tile.
        int bgPixel = 0, fgPixel = 0, bytesRead = 0;
        int tileX = 0, tileY = 0, xLoc = 0, yLoc = 0, subW = 0, subH = 0;
        // Local copies of the decoder and graphics are used in the per-tile loops.
        DecoderState decoder = this.decoder;
        int numSubRect = 0, subEnc = 0, subSize = 0;
        int tw, th;
        Graphics g = graphics;

        // Walks the rectangle in 16×16 tiles, left to right then top to bottom, shrinking the last
        // column and row; for example, w = 40 gives tile widths 16, 16 and 8.
        for (yLoc = y; yLoc < y + h; yLoc += TILE_H)
        {
            for (xLoc = x; xLoc < x + w; xLoc += TILE_W)
            {
                tw = TILE_W;
                th = TILE_H;
                if ((x + w) - xLoc < TILE_W)
                {
                    tw = (x + w) - xLoc;
                }

                if ((y + h) - yLoc < TILE_H)
                {
                    th = (y + h) - yLoc;
                }
                // Subencoding bits: 0x1 raw tile, 0x2 new background, 0x4 new foreground, 0x8
                // subrectangles follow, 0x10 each subrectangle has its own colour.
                int i = decoder.input.read();
                // Only bytes from read() are counted here and passed to addToCount at the end; raw
                // tile bytes go through drawTileImage's readFully.
                bytesRead++;

                if ((i & 0x1) != 0)
                {
                    drawTileImage(xLoc, yLoc, tw, th);
                    continue;
                }

                //
                // Must start with the background
                //

                if ((i & 0x2) != 0)
                {
                    bgPixel = decoder.input.read();
                    bytesRead++;
                }

                //
                // Draw background
                //

                g.setColor(palette[bgPixel]);
                // The background fills the whole tile before any subrectangles, so subrectangles
                // draw on top of it.
                g.fillRect(xLoc, yLoc, tw, th);

                if ((i & 0x4) != 0)
                {
                    fgPixel = decoder.input.read();
                    bytesRead++;
                }

                if ((i & 0x8) != 0)
                {
                    numSubRect = decoder.input.read();
                    bytesRead++;

                    // Translating to the tile origin lets the nibble coordinates be used directly
                    // as offsets inside the tile.
                    g.translate(xLoc, yLoc);

                    /* Color per subrectangle */
                    if ((i & 0x10) != 0)
                    {
                        for (int j = 0; j < numSubRect; j++)
                        {
                            fgPixel = decoder.input.read();
                            subEnc  = decoder.input.read();
                            subSize = decoder.input.read();
                            // High nibble gives x and low nibble gives y; size nibbles are stored
                            // minus one, so subEnc 0x23 with subSize 0x41 fills a 5×2 box at
                            // (2,3).
                            tileX   = subEnc >> 4;
                            tileY   = subEnc & 0xf;
                            subW    = (subSize >> 4) + 1;
                            subH    = (subSize & 0xf) + 1;
                            g.setColor(palette[fgPixel]);
                            g.fillRect(tileX, tileY, subW, subH);
                        }
                        // Each coloured subrectangle takes three bytes: colour, position and size.
                        bytesRead += (numSubRect * 3);
                    }
                    else
                    {
                        // Foreground for all
                        g.setColor(palette[fgPixel]);
                        for (int k = 0; k < numSubRect; k++)
                        {
                            subEnc  = decoder.input.read();
                            subSize = decoder.input.read();
                            tileX   = subEnc >> 4;
                            tileY   = subEnc & 0xf;
                            subW    = (subSize >> 4) + 1;
                            subH    = (subSize & 0xf) + 1;
                            g.fillRect(tileX, tileY, subW, subH);
                        }
                        // Each subrectangle takes two bytes here, because the shared foreground
                        // was set once above.
                        bytesRead += (numSubRect * 2);
                    }
                    // Undoes the translation so the next tile and later callers see frame
                    // coordinates.
                    g.translate(-xLoc, -yLoc);
                }
            }
        }
        decoder.input.addToCount(bytesRead);
    }

    /**
     * This decodes into the frame buffer
     *
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     */
    public final void decodeTight(int x, int y, int w, int h)
    throws IOException
    {
        // With no tile map, decodeTightData skips drawTightTiles and draws only the decoded
        // pixels.
        decodeTightData(x, y, w, h, null, 0, 0, 0);
    }

    public final void decodeTightRect(int x, int y, int w, int h)
    throws IOException
    {
        int control, tileSize, lastRow, compressedLength, streamId, compression,
        pixelsPerByte, tightPalette;
        byte[] data;
        byte[] compressedData;

        checkRect(x, y, w, h);
        control     = decoder.input.read();
        // Bits 4–5 of the control byte pick the zlib stream, bits 6–7 (as 0, 4, 8 or 12) pick the
        // tile-map mode, and the low nibble picks the pixel packing.
        streamId    = ((control >> 4) & 0x03);
        compression = ((control >> 4) & 0x0c);
        tileSize    = 16;

        // Each packing maps to a pixels-per-byte count and a drawPackedPixels type: 10 mono, 11
        // 4-gray, 12 16-gray, 13 16-colour, 0 one byte per pixel. Any other nibble returns after
        // consuming only the control byte.
        switch (control & 0x0f)
        {
            case 1:
                pixelsPerByte = 8;
                tightPalette = 10;
                break;
            case 2:
                pixelsPerByte = 4;
                tightPalette = 11;
                break;
            case 3:
                pixelsPerByte = 2;
                tightPalette = 12;
                break;
            case 4:
                pixelsPerByte = 2;
                tightPalette = 13;
                break;
            case 8:
                pixelsPerByte = 1;
                tightPalette = 0;
                break;
            default:
                return;
        }

        int firstRow = (y % tileSize != 0) ? (((y / tileSize) + 1) * tileSize) - y : 0;

        // Height from y down to the last whole tile boundary; for y = 20 and h = 40 the bottom is
        // 60, so lastRow = 48 - 20 = 28.
        lastRow = (((y + h) % tileSize) != 0) ? ((((y + h) / tileSize) * tileSize) - y) : h;

        // The tile map holds one byte per whole tile; w = 64 with lastRow = 28 gives 4 × 1 = 4
        // bytes.
        int dataLength = (w / tileSize) * (lastRow / tileSize);
        data = new byte[dataLength];

        // Under 12 bytes the map is sent uncompressed; otherwise a compact length prefix is
        // followed by zlib data for the selected stream.
        if (dataLength < 12)
        {
            decoder.input.readFully(data, 0, dataLength);
        }
        else
        {
            compressedLength = decoder.readCompactLength();
            compressedData = new byte[compressedLength];
            decoder.input.readFully(compressedData, 0, compressedLength);
            if (inflaters[streamId] == null)
            {
                inflaters[streamId] = new Inflater();
            }
            Inflater inflater = inflaters[streamId];
            inflater.setInput(compressedData, 0, compressedLength);
            try
            {
                inflater.inflate(data, 0, dataLength);
            }
            catch (DataFormatException ex)
            {
                // Malformed zlib data is reported as an IOException, so callers handle only one
                // exception type.
                throw new IOException(ex.toString());
            }
        }

        if (compression != 0)
        {
            // For a non-zero mode, decodeTightData reads the following tight subencoding, inflates
            // the pixels and then applies this map.
            decodeTightData(x, y, w, h, data, compression,
                    tileSize, pixelsPerByte);
            return;
        }

        // In mode 0, drawTightTiles restores pixel rows from the stored tiles into decodeBuffer,
        // and drawPackedPixels then expands them with the palette chosen above.
        drawTightTiles(x, y, w, h, data, compression, tileSize,
                pixelsPerByte);

        drawPackedPixels(x, y, w, h, tightPalette);

        frameSource.newPixels(x, y, w, h);
        graphics.setClip(x, y, w, h);
        graphics.drawImage(frameImage, 0, 0, null);
        graphics.setClip(0, 0, frameSize.width, frameSize.height);
    }

    /**
     * Decodes a tight encoded rectangle into the frame buffer.
     *
     * @param tileMap the tile map of the rectangle, or null
     * @param tileMode the tile mode used when applying the tile map
     * @param tileW the tile size
     * @param pixelsPerByte the number of pixels packed into each byte
     */
    public final void decodeTightData(int x, int y, int w, int h,
            byte[] tileMap, int tileMode,
            int tileW, int pixelsPerByte)
    throws IOException
    {
        // Starts at 1 to count the subencoding byte read just below.
        int compression, bytesProcessed = 1;
        DecoderState decoder = this.decoder;
        byte[] decodeBatchBuffer;
        int streamId;

        checkRect(x, y, w, h);
        compression = decoder.input.read();

        // The low four bits flag zlib streams to reset
        for (int j = 0; j < 4; j++)
        {
            if ((compression & 1) != 0 && inflaters[j] != null)
            {
                inflaters[j].end();
                inflaters[j] = null;
            }
            compression >>= 1;
        }

        if (compression > 0xf)
        {
            throw new IOException("Incorrect tight subencoding: " +
                    compression);
        }

        // Subencodings 8 and 15 are solid fills handled at the end; every other value carries
        // pixel data.
        if (compression != 8 && compression != 15)
        {
            int tightPaletteSize = 0;
            int rowBytes = w;
            int[] filtered = new int[2];

            // True only for values 4–7, which carry an explicit filter byte; the stream id is then
            // the low two bits.
            if ((compression | 3) == 7)
            {
                int filterByte = decoder.input.read();
                bytesProcessed++;
                int filterId = filterByte & 0x0f;
                int tightPaletteCode = (filterByte >> 4) & 0x0f;
                // Filter 1 is a two-colour palette: the size byte is stored minus one and must
                // give 2, and the high nibble of the filter byte chooses which table supplies the
                // two colours.
                if (filterId == 1)
                {
                    tightPaletteSize = decoder.input.read() + 1;
                    bytesProcessed++;
                    if (tightPaletteSize != 2)
                    {
                        throw new IOException("Incorrect tight palette size: " + tightPaletteSize);
                    }
                    switch (tightPaletteCode)
                    {
                        case 1:
                        {
                            int packed = decoder.input.read();
                            bytesProcessed++;
                            // For the small tables both indices share one byte; with code 3, byte
                            // 0x4F picks grayPalette16[4] and grayPalette16[15].
                            filtered[0] = monoPalette[packed >> 1];
                            filtered[1] = monoPalette[packed & 0x01];
                            break;
                        }
                        case 2:
                        {
                            int packed = decoder.input.read();
                            bytesProcessed++;
                            filtered[0] = grayPalette4[packed >> 2];
                            filtered[1] = grayPalette4[packed & 0x03];
                            break;
                        }
                        case 3:
                        {
                            int packed = decoder.input.read();
                            bytesProcessed++;
                            filtered[0] = grayPalette16[packed >> 4];
                            filtered[1] = grayPalette16[packed & 0x0f];
                            break;
                        }
                        case 4:
                        {
                            int packed = decoder.input.read();
                            bytesProcessed++;
                            filtered[0] = colorPalette16[packed >> 4];
                            filtered[1] = colorPalette16[packed & 0x0f];
                            break;
                        }
                        default:
                            // Any other palette code reads two whole bytes that index the
                            // 256-entry table.
                            filtered[0] = identityPalette[decoder.input.read()];
                            filtered[1] = identityPalette[decoder.input.read()];
                            bytesProcessed += 2;
                            break;
                    }
                    // The two-colour image uses one bit per pixel, rounded up per row; w = 10
                    // gives 2 bytes a row.
                    rowBytes = (w + 7) / 8;
                }
                else if (filterId != 0)
                {
                    throw new IOException("Incorrect tight filter id: " + filterId);
                }
            }
            else
            {
                // Without a filter byte, subencodings 10–13 imply packed pixels of 1, 2 or 4 bits,
                // and every other value keeps one byte per pixel.
                switch (compression)
                {
                    case 10:
                        rowBytes = (w + 7) / 8;
                        break;
                    case 11:
                        rowBytes = (w + 3) / 4;
                        break;
                    case 12:
                    case 13:
                        rowBytes = (w + 1) / 2;
                        break;
                    default:
                        break;
                }
            }

            int length = h * rowBytes;

            // Only paths that inflate into the shared 64 KiB decodeBuffer are limited; the
            // two-colour path gets its own array.
            if (tightPaletteSize != 2 && length > decodeBuffer.length)
            {
                throw new IOException("Incorrect tight data length: " + length);
            }

            // As with the tile map, payloads shorter than 12 bytes arrive uncompressed with no
            // length prefix.
            if (length < 12)
            {
                if (tightPaletteSize == 2)
                {
                    byte[] buffer2 = new byte[length];
                    decoder.input.readFully(buffer2, 0, length);
                    drawPaletteBits(x, y, w, h, buffer2, filtered);
                }
                else
                {
                    decoder.input.readFully(decodeBuffer, 0, length);

                    drawPackedPixels(x, y, w, h, compression);
                }
            }
            else
            {
                int compressedLength = decoder.readCompactLength();
                byte[] compressedData = new byte[compressedLength];

                decoder.input.readFully(compressedData, 0, compressedLength);

                // Values with bit 8 set use stream 0, and others use their low two bits; for
                // example, 6 selects stream 2 and 11 selects stream 0.
                if ((compression & 8) != 0)
                {
                    streamId = 0;
                }
                else
                {
                    streamId = compression & 0x3;
                }

                if (inflaters[streamId] == null)
                {
                    inflaters[streamId] = new Inflater();
                }

                Inflater inflater = inflaters[streamId];
                inflater.setInput(compressedData, 0, compressedLength);

                try
                {
                    if (tightPaletteSize == 2)
                    {
                        decodeBatchBuffer = new byte[length];
                        inflater.inflate(decodeBatchBuffer, 0, length);
                        drawPaletteBits(x, y, w, h, decodeBatchBuffer, filtered);
                    }
                    else
                    {
                        inflater.inflate(decodeBuffer, 0, length);

                        // The tile map is applied only after the new pixel data is in
                        // decodeBuffer, because tile modes 4 and 8 read their rows from it.
                        if (tileMap != null)
                        {
                            drawTightTiles(x, y, w, h, tileMap,
                                    tileMode, tileW, pixelsPerByte);
                        }

                        drawPackedPixels(x, y, w, h, compression);
                    }
                }
                catch (DataFormatException dfe)
                {
                    throw new IOException(dfe.toString());
                }
            }

            frameSource.newPixels(x, y, w, h);
            graphics.setClip(x, y, w, h);
            graphics.drawImage(frameImage, 0, 0, null);
            graphics.setClip(0, 0, frameSize.width, frameSize.height);
            // Only the single-byte header reads are reported; the bulk payload was read with
            // readFully.
            decoder.input.addToCount(bytesProcessed);
            return;
        }

        // Solid fills paint straight onto graphics and never touch framePixels; 8 sends a palette
        // index, and 15 sends a palette selector followed by an index.
        if (compression == 8)
        {
            graphics.setColor(palette[decoder.input.read()]);
            bytesProcessed++;
        }
        else
        {
            int rgb = 0;
            switch (decoder.input.read())
            {
                case 1:
                    rgb = monoPalette[decoder.input.read()];
                    break;
                case 2:
                    rgb = grayPalette4[decoder.input.read()];
                    break;
                case 3:
                    rgb = grayPalette16[decoder.input.read()];
                    break;
                case 4:
                    rgb = colorPalette16[decoder.input.read()];
                    break;
                default:
                    break;
            }
            // An unrecognised selector leaves rgb at 0, which fills in opaque black.
            graphics.setColor(new Color(rgb));
            bytesProcessed += 2;
        }
        graphics.fillRect(x, y, w, h);

        decoder.input.addToCount(bytesProcessed);
    }

    /**
     * Applies a tile map to the decoded data, copying pixels into and out of
     * the tiles.
     */
    public void drawTightTiles(int x, int y, int w, int h, byte[] sourceBuffer,
            int tileMode, int tileW, int pixelsPerByte)
    {
        int srcIndex = 0, y2d = 0;
        int bW = tileW;
        int bH = tileW;

        // y2d is the number of rows before the next tile boundary and eY the rows up to the last
        // whole boundary; for y = 20, h = 40 and 16-pixel tiles these are 12 and 28.
        if (y % bH != 0)
        {
            y2d = ((y / bH) + 1) * bH - y;
        }
        else
        {
            y2d = 0;
        }

        int eY = 0;

        if ((y + h) % bH != 0)
        {
            eY = ((y + h) / bH) * bH - y;
        }
        else
        {
            eY = h;
        }

        int yD = y2d;

        if (tileMode == 8)
        {
            byte[] dest = decodeBuffer;
            byte[] source = tempBuffer;
            int srcIndexA = 0;

            if (yD != 0)
            {
                // In mode 8, the partial rows above the first tile boundary are copied unchanged
                // into tempBuffer, and srcIndexA moves past them in the decoded data.
                System.arraycopy(dest, 0, source, 0, (yD * w) / pixelsPerByte);
                srcIndexA += (yD * w) / pixelsPerByte;
            }

            while (yD < eY)
            {
                int y2 = 0;

                while (y2 < bH)
                {
                    for (int xD = 0; xD < w; xD += bW)
                    {
                        // Index of this tile's byte in the map, row-major over whole tiles of the
                        // rectangle; w = 64 gives four map bytes per tile row.
                        srcIndex = (yD / bH) * (w / bW) + xD / bW;
                        byte tileByte = sourceBuffer[srcIndex];
                        // The low seven bits pick a tile slot, and the high bit marks a tile that
                        // takes no new bytes from the decoded data.
                        int tile = tileByte & 127;

                        // Tiles without the high bit take fresh pixels from the decoded data
                        if ((tileByte & 128) == 0)
                        {
                            // The TileRenderer index is row-major over the whole frame; on an
                            // 800-wide frame there are 50 per row, so frame pixel (32,16) maps to
                            // entry 52.
                            tiles[((y + yD) / bH) * (frameSize.width / bW) + (x + xD) / bW].
                            copyToRow(tile, y2 * (bW / pixelsPerByte), bW / pixelsPerByte,
                                    dest, srcIndexA);
                            // Fresh bytes are consumed in order, so the decoded data holds only
                            // the rows of tiles whose high bit is clear.
                            srcIndexA += bW / pixelsPerByte;
                        }

                        // Expand
                        tiles[((y + yD) / bH) * (frameSize.width / bW) + (x + xD) / bW].
                        copyFromRow(tile, y2 * (bW / pixelsPerByte), bW / pixelsPerByte,
                                source, ((yD + y2) * w + xD) / pixelsPerByte);
                    }
                    y2++;
                }

                yD += bH;
            }

            // Copy the end rectangle to the temp buffer
            if (eY != h)
            {
                // Rows below the last whole tile boundary are copied unchanged after the tiled
                // part.
                System.arraycopy(dest, srcIndexA,
                        source, (yD * w) / pixelsPerByte,
                        (((h - eY) * w) / pixelsPerByte));
                srcIndexA += (((h - eY) * w) / pixelsPerByte);
            }
            // The rebuilt rectangle goes back into decodeBuffer because drawPackedPixels reads
            // only from there.
            System.arraycopy(source, 0, dest, 0, (w * h) / pixelsPerByte);
        }
        else if (tileMode == 4)
        {
            // Mode 4 passes each whole tile's rows in decodeBuffer to copyToRow for every map
            // entry, regardless of the high bit, and decodeBuffer itself is not changed here.
            byte[] dest = decodeBuffer;

            while (yD < eY)
            {
                for (int xD = 0; xD < w; xD += bW)
                {
                    srcIndex = (yD / bH) * (w / bW) + xD / bW;
                    byte tileByte = sourceBuffer[srcIndex];
                    int tile = tileByte & 127;

                    for (int y2 = 0; y2 < bH; y2++)
                    {
                        tiles[((y + yD) / bH) * (frameSize.width / bW) + (x + xD) / bW].
                        copyToRow(tile, y2 * (bW / pixelsPerByte), bW / pixelsPerByte,
                                dest, ((yD + y2) * w + xD) / pixelsPerByte);
                    }
                }
                yD += bH;
            }
        }
        else
        {
            byte[] dest = decodeBuffer;

            // The remaining mode (0 from decodeTightRect) walks from row 0 and writes every tile's
            // rows into decodeBuffer through copyFromRow.
            yD = 0;
            while (yD < h)
            {
                for (int xD = 0; xD < w; xD += bW)
                {
                    srcIndex = (yD / bH) * (w / bW) + xD / bW;
                    byte tileByte = sourceBuffer[srcIndex];
                    int tile = tileByte & 127;

                    for (int y2 = 0; y2 < bH; y2++)
                    {
                        tiles[((y + yD) / bH) * (frameSize.width / bW) + (x + xD) / bW].
                        copyFromRow(tile, y2 * (bW / pixelsPerByte), bW / pixelsPerByte,
                                dest, ((yD + y2) * w + xD) / pixelsPerByte);
                    }
                }
                yD += bH;
            }
        }
    }

    public void reset()
    {
        if (frameImage != null)
        {
            frameImage.flush();
        }
        tileImage.flush();
        if (backImage != null)
        {
            backImage.flush();
        }
        if (graphics != null)
        {
            graphics.dispose();
        }
    }

    /**
     * Draws a paletted bit image using the rectangle and data sent to it
     *
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     * @param image the image data to draw using the palette entries
     * @param palette the color palette
     */
    private final void drawPaletteBits(int x, int y, int w, int h,
            byte[] image, int[] palette)
    throws IOException
    {
        int[] buffer  = framePixels;
        // Uses decoder.framebufferWidth as the row stride instead of frameSize.width.
        int nextPixel = y * decoder.framebufferWidth + x;
        int origW     = w;
        int index     = 0;
        byte curByte;
        int linebytes = (w + 7) / 8;

        for (int row = 0; row < h; row++)
        {
            // Each source row is padded to a whole byte, so row n always starts at n * linebytes.
            int offset = row * linebytes;
            int i = 0;
            for (; i < w / 8; i++)
            {
                curByte = image[offset + i];
                int mask = 0x0ff & curByte;
                // Most significant bit first, so bit 7 is the leftmost pixel, and a 0 or 1 bit
                // selects palette entry 0 or 1.
                for (int j = 7; j >= 0; j--)
                {
                    index = ((mask >> j) & 0x01);
                    buffer[nextPixel++] = palette[index];
                }
            }
            // Takes the top w % 8 bits of the padding byte; w = 10 reads bits 7 and 6, and when w
            // is a multiple of 8 the loop does not run.
            for (int j = 7; j >= 8 - w % 8; j--)
            {
                curByte = image[offset + i];
                int mask = 0x0ff & curByte;
                index = ((mask >> j) & 0x01);
                buffer[nextPixel++] = palette[index];
            }

            // Move to the next row
            nextPixel += decoder.framebufferWidth - origW;
        }
    }

    /**
     * Draw pixels from a raw buffer to presentation buffer
     *
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     * @param rawBufferType the type of the buffer
     */
    private final void drawPackedPixels(int x, int y, int w, int h,
            int rawBufferType)
    throws IOException
    {
        int stride = decoder.framebufferWidth;
        int nextPixel    = y * stride + x;
        int origW        = w;
        int remainder, packedRowLength, p = 0;

        // Reads from the start of decodeBuffer, so callers must fill it with this rectangle's data
        // first.
        byte[] batchBuffer = this.decodeBuffer;
        int[] buffer = framePixels;

        switch (rawBufferType)
        {
            case 10:
                int[] imagePalette = monoPalette;

                // In case 10 each byte holds 8 pixels, most significant bit first; rows are padded
                // to whole bytes, so a remainder uses one more byte.
                packedRowLength = w / 8;
                remainder = w % 8;

                for (int j = 0; j < h; j++)
                {
                    for (int i = 0; i < packedRowLength; i++)
                    {
                        // Sign extension of the byte does not matter, because every masked bit
                        // comes from within the byte's low 8 bits.
                        byte monoByte = (byte) (batchBuffer[p++]);
                        for (int k = 7; k >= 0; k--)
                        {
                            buffer[nextPixel++] =
                                imagePalette[(monoByte >> k) & 0x01];
                        }
                    }
                    if (remainder != 0)
                    {
                        int mask = (byte) (batchBuffer[p++]);
                        for (int i = remainder; i > 0; i--)
                        {
                            // The shift counts down from bit 7; with remainder 3 it reads bits 7,
                            // 6 and 5.
                            int index = (mask >> (i + 7 - remainder)) & 0x01;
                            buffer[nextPixel++] = imagePalette[index];
                        }
                    }
                    nextPixel += (stride - origW);
                }
                break;

            case 11:
                int[] gray4Palette = grayPalette4;

                packedRowLength = w / 4;
                remainder       = w % 4;

                for (int j = 0; j < h; j++)
                {
                    for (int i = 0; i < packedRowLength; i++)
                    {
                        byte bits4 = (byte)batchBuffer[p++];
                        // Four 2-bit pixels per byte, highest pair first, at shifts 6, 4, 2 and 0.
                        for (int k = 6; k >= 0; k -= 2)
                        {
                            buffer[nextPixel++] =
                                gray4Palette[(bits4 >> k) & 0x03];
                        }
                    }
                    if (remainder != 0)
                    {
                        int packRW = (byte)batchBuffer[p++];
                        for (int i = remainder; i > 0; i--)
                        {
                            // With remainder 3 the shifts are 6, 4 and 2, so the leftover pixels
                            // come from the top of the byte.
                            int index = (packRW >> (2 * (i + 3 - remainder))) & 0x03;
                            buffer[nextPixel++] = gray4Palette[index];
                        }
                    }
                    nextPixel += (stride - origW);
                }
                break;

            case 12:
            case 13:
                int index;
                // Types 12 and 13 share the nibble layout and differ only in the table: gray for
                // 12, colour for 13.
                int[] color16Palette = grayPalette16;
                if (rawBufferType == 13)
                {
                    color16Palette = colorPalette16;
                }

                packedRowLength = w / 2;
                remainder       = w % 2;

                for (int j = 0; j < h; j++)
                {
                    for (int i = 0; i < packedRowLength; i++)
                    {
                        int packRW = batchBuffer[p++];
                        buffer[nextPixel++] =
                            color16Palette[ (packRW >> 4) & 0x0f];
                        buffer[nextPixel++] =
                            color16Palette[  packRW & 0x0f];
                    }

                    if (remainder != 0)
                    {
                        int amount = batchBuffer[p++];
                        // An odd width leaves one pixel in the high nibble of an extra byte, and
                        // the low nibble is ignored.
                        index = ((amount >> 4) & 0x0f);
                        buffer[nextPixel++] = color16Palette[index];
                    }
                    nextPixel += (stride - origW);
                }
                break;

            default:
                int[] identity = identityPalette;
                int index8;

                for (int j = 0; j < h; j++)
                {
                    for (int i = 0; i < w; i++)
                    {
                        // One byte per pixel, masked to 0..255 to index the 256-entry table.
                        index8 = ((batchBuffer[p++]) & 0xff);
                        buffer[nextPixel++] = identity[index8];
                    }
                    nextPixel += (stride - origW);
                }
        }
    }

    private void checkRect(int x, int y, int w, int h) throws IOException
    {
        // The long casts keep x + w from wrapping; in int, 2,000,000,000 + 500,000,000 would go
        // negative and pass. Zero width or height is accepted.
        if (x < 0 || y < 0 || w < 0 || h < 0
                || (long) x + w > frameSize.width
                || (long) y + h > frameSize.height)
        {
            throw new IOException("Rectangle outside frame: " + x + "," + y
                    + " " + w + "x" + h);
        }
    }

    private void allocateFrame(Dimension dimension)
    {
        // Allocate data buffers
        if (inflaters == null)
        {
            inflaters = new Inflater[4];
            decodeBuffer = new byte[65536];
            tempBuffer = new byte[65536];
        }

        // Allocate frame image and buffer
        if (frameImage != null)
        {
            frameImage.flush();
        }

        // A new pixel array is made for each resize; the old image is flushed first so its
        // resources can be released.
        framePixels = new int[frameSize.width * frameSize.height];
        frameSource =
            new MemoryImageSource(frameSize.width, frameSize.height,
                    framePixels, 0, frameSize.width);
        frameSource.setAnimated(true);
        frameSource.setFullBufferUpdates(false);
        frameImage = component.createImage(frameSource);
    }

    /**
     * Maps bytes into the presentation pixels using the rgb palette
     *
     * @param pixels the presentation pixels
     * @param source the source data to be parsed
     * @param index the first index written in the presentation pixels
     * @param w the width
     * @param h the height
     * @param offset the row stride of the presentation pixels
     */
    private final void fillPixelsFromPalette(int[] pixels, byte[] source, int index,
            int w, int h, int offset)
    {
        int rawIndex = 0, palIndex = 0, origW = w;
        byte[] sourceBuffer = source;
        int[] rgbPal = rgbPalette;

        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                palIndex = (0xff & sourceBuffer[rawIndex++]);
                int bufferSource = rgbPal[palIndex];
                pixels[index++] = bufferSource;
            }

            // With each row we stepover by the remaining offset of the image
            index += offset - origW;
        }
    }

    /**
     * Sets up the palettes used by the RFB renderers
     */
    private final void initPalettes()
    {
        monoPalette = new int[2];
        grayPalette4 = new int[4];
        grayPalette16 = new int[16];
        colorPalette16 = new int[16];
        // identityPalette refers to the same array as rgbPalette, so one-byte-per-pixel tight data
        // uses the same colours as raw rectangles.
        identityPalette = rgbPalette;

        // Monopalette
        monoPalette[0] = new Color(0, 0, 0).getRGB();
        monoPalette[1] = new Color(255, 255, 255).getRGB();

        // 4 shade palette
        grayPalette4[0] = new Color(0, 0, 0).getRGB();
        grayPalette4[1] = new Color(128, 128, 128).getRGB();
        grayPalette4[2] = new Color(192, 192, 192).getRGB();
        grayPalette4[3] = new Color(255, 255, 255).getRGB();

        // 16 shade gray palette
        grayPalette16[0] = new Color(0, 0, 0).getRGB();
        grayPalette16[1] = new Color(33, 33, 33).getRGB();
        grayPalette16[2] = new Color(50, 50, 50).getRGB();
        grayPalette16[3] = new Color(67, 67, 67).getRGB();
        grayPalette16[4] = new Color(79, 79, 79).getRGB();
        grayPalette16[5] = new Color(92, 92, 92).getRGB();
        grayPalette16[6] = new Color(105, 105, 105).getRGB();
        grayPalette16[7] = new Color(117, 117, 117).getRGB();
        grayPalette16[8] = new Color(134, 134, 134).getRGB();
        grayPalette16[9] = new Color(151, 151, 151).getRGB();
        grayPalette16[10] = new Color(163, 163, 163).getRGB();
        grayPalette16[11] = new Color(178, 178, 178).getRGB();
        grayPalette16[12] = new Color(193, 193, 193).getRGB();
        grayPalette16[13] = new Color(209, 209, 209).getRGB();
        grayPalette16[14] = new Color(226, 226, 226).getRGB();
        grayPalette16[15] = new Color(255, 255, 255).getRGB();

        // 16 color palette
        colorPalette16[0] = new Color(0, 0, 0).getRGB();
        colorPalette16[1] = new Color(128, 0, 0).getRGB();
        colorPalette16[2] = new Color(255, 0, 0).getRGB();
        colorPalette16[3] = new Color(0, 128, 0).getRGB();
        colorPalette16[4] = new Color(128, 128, 0).getRGB();
        colorPalette16[5] = new Color(255, 255, 0).getRGB();
        colorPalette16[6] = new Color(0, 255, 0).getRGB();
        colorPalette16[7] = new Color(0, 0, 128).getRGB();
        colorPalette16[8] = new Color(128, 0, 128).getRGB();
        colorPalette16[9] = new Color(0, 128, 128).getRGB();
        colorPalette16[10] = new Color(128, 128, 128).getRGB();
        colorPalette16[11] = new Color(192, 192, 192).getRGB();
        colorPalette16[12] = new Color(255, 0, 255).getRGB();
        colorPalette16[13] = new Color(0, 255, 255).getRGB();
        colorPalette16[14] = new Color(255, 255, 255).getRGB();
        colorPalette16[15] = new Color(0, 0, 255).getRGB();
    }

    /**
     * Recreates the tiles when tiling is enabled in the settings
     */
    public void releaseUnusedTiles()
    {
        // Does nothing unless tiling is enabled in the profile; otherwise it always replaces every
        // tile with a new, empty set.
        if (!decoder.profile.tilingEnabled)
        {
            return;
        }

        if (tiles != null)
        {
            releaseTiles();
            System.gc();
        }

        createTiles();
    }

    /**
     * Toggle the use of tiles for decoding.
     *
     * @param enabled toggle on / off
     */
    public void setTilesEnabled(boolean enabled)
    {
        // Repeated calls with the same value do nothing, and enabling keeps an existing tile set.
        if (enabled)
        {
            if (tiles == null)
            {
                createTiles();
            }
        }
        else
        {
            if (tiles != null)
            {
                releaseTiles();
            }
        }
    }

    /**
     * Create a set of tiles based on the buffer width and height.
     */
    public void createTiles()
    {
        DecoderState decoderState = decoder;
        // Integer division drops partial edge tiles; a 1000×700 framebuffer gets 62 × 43 = 2666
        // tiles.
        int tCount = ((decoderState.framebufferWidth / TILE_W) *
                (decoderState.framebufferHeight / TILE_H));

        tiles  = new TileRenderer[tCount];
        for (int i = 0; i < tCount; i++)
        {
            // Each tile is sized for 16 × 16 = 256 pixels.
            tiles [i] =
                new TileRenderer(8, (TILE_W * TILE_H));
        }
    }

    /**
     * Drops the tiles.
     */
    public void releaseTiles()
    {
        tiles  = null;
    }

}
