/*
 * Part of the KVM device stand-in: encodes screen rectangles the way the console asked for them
 * (raw, hextile, Tight with its fill, palette and packed forms, the tile-cache rectangle 9 and the
 * tile-order rectangle 10), in the pixel format it set.
 */
package stub.device;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public class Encoder {
    // the console's fixed palettes of the packed forms, by bits per pixel
    static final int[] MONO = {0x000000, 0xffffff};
    static final int[] GRAY4 = {0x000000, 0x808080, 0xc0c0c0, 0xffffff};
    static final int[] GRAY16 = gray(0, 33, 50, 67, 79, 92, 105, 117, 134, 151, 163, 178, 193, 209, 226, 255);
    static final int[] COLOR16 = {0x000000, 0x800000, 0xff0000, 0x008000, 0x808000, 0xffff00, 0x00ff00, 0x000080,
                                  0x800080, 0x008080, 0x808080, 0xc0c0c0, 0xff00ff, 0x00ffff, 0xffffff, 0x0000ff};

    private static int[] gray(int... v) {
        int[] p = new int[v.length];
        for (int i = 0; i < v.length; i++) p[i] = v[i] * 0x010101;
        return p;
    }

    // pixel format
    int bpp = 8, redMax = 7, greenMax = 7, blueMax = 3, redShift = 0, greenShift = 3, blueShift = 6;
    boolean bigEndian;
    int[] encodings = new int[0];

    private final Deflater[] streams = new Deflater[4];
    // tile cache of encoding 9: per screen tile, the contents of its 8 slots
    private final Map<Integer, byte[][]> slots = new HashMap<Integer, byte[][]>();
    private final Map<Integer, Integer> nextSlot = new HashMap<Integer, Integer>();
    private int screenWidth;

    /** The console forgets its tile cache on new encodings or a new size. */
    void clearCache() {
        slots.clear();
        nextSlot.clear();
    }

    /** The encoding for the console's list: 9, then the first of 10, 5, 7 it names, else raw. */
    int encoding() {
        boolean trueColour = bpp > 8;
        for (int e : encodings) if (e == 9 && !trueColour) return 9;
        for (int e : encodings)
            if (e == 10 || e == 5 || (e == 7 && !trueColour)) return e;
        return 0;
    }

    /** One update's rectangles, each with its header. */
    List<byte[]> encode(Rectangle r, int[] rgb, int screenWidth) throws IOException {
        this.screenWidth = screenWidth;
        List<byte[]> rects = new ArrayList<byte[]>();
        int e = encoding();
        if (e == 9 && (r.x % 16 != 0 || r.width % 16 != 0 || r.y % 16 != 0)) e = 7;
        // Tight data of a rectangle holds at most 64 KB, so high rectangles go in bands
        int band = e == 7 || e == 9 ? Math.max(16, 65536 / Math.max(1, rowBytes(r.width)) / 16 * 16) : r.height;
        for (int y = 0; y < r.height; y += band) {
            int h = Math.min(band, r.height - y);
            int[] part = Arrays.copyOfRange(rgb, y * r.width, (y + h) * r.width);
            rects.add(rect(new Rectangle(r.x, r.y + y, r.width, h), part, e));
        }
        return rects;
    }

    private byte[] rect(Rectangle r, int[] rgb, int e) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(r.x);
        d.writeShort(r.y);
        d.writeShort(r.width);
        d.writeShort(r.height);
        d.writeInt(e);
        switch (e) {
            case 5: hextile(d, r, rgb); break;
            case 7: tight(d, r.width, r.height, rgb, false); break;
            case 9: tileCache(d, r, rgb); break;
            case 10: tileOrder(d, r, rgb); break;
            default: writePixels(d, rgb);
        }
        return b.toByteArray();
    }

    // ---- pixels

    /** One RGB colour as a pixel value of the console's format. */
    int pixel(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        return ((r * redMax + 127) / 255) << redShift | ((g * greenMax + 127) / 255) << greenShift
               | ((b * blueMax + 127) / 255) << blueShift;
    }

    private void writePixel(DataOutputStream d, int rgb) throws IOException {
        writeRaw(d, pixel(rgb), bpp > 8 ? 2 : 1);
    }

    private void writePixels(DataOutputStream d, int[] rgb) throws IOException {
        for (int c : rgb) writePixel(d, c);
    }

    /** The palette of the packed form for the console's colour depth; null at 8 bits and more. */
    static int[] packedPalette(int bpp) {
        switch (bpp) {
            case 1: return MONO;
            case 2: return GRAY4;
            case 3: return GRAY16;
            case 4: return COLOR16;
            default: return null;
        }
    }

    /** The entry of a packed palette nearest to a colour (by brightness for the grey ones). */
    static int nearest(int[] palette, int rgb) {
        boolean grey = palette != COLOR16;
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            long d = grey ? sq(luma(palette[i]) - luma(rgb)) : sq((palette[i] >> 16 & 255) - (rgb >> 16 & 255))
                     + sq((palette[i] >> 8 & 255) - (rgb >> 8 & 255)) + sq((palette[i] & 255) - (rgb & 255));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static long sq(long v) {
        return v * v;
    }

    private static int luma(int rgb) {
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
    }

    /** The colour a console of the given depth shows for a device colour (the packed forms only). */
    public static int shown(int rgb, int bpp) {
        int[] palette = packedPalette(bpp);
        return palette == null ? rgb : palette[nearest(palette, rgb)];
    }

    // ---- hextile

    private void hextile(DataOutputStream d, Rectangle r, int[] rgb) throws IOException {
        int bytes = bpp > 8 ? 2 : 1;
        for (int ty = 0; ty < r.height; ty += 16)
            for (int tx = 0; tx < r.width; tx += 16) {
                int tw = Math.min(16, r.width - tx), th = Math.min(16, r.height - ty);
                int bg = pixel(rgb[ty * r.width + tx]);
                // runs of one colour on a row, other than the background, become coloured subrects
                List<int[]> runs = new ArrayList<int[]>();
                for (int y = 0; y < th; y++)
                    for (int x = 0; x < tw; ) {
                        int p = pixel(rgb[(ty + y) * r.width + tx + x]), n = 1;
                        while (x + n < tw && pixel(rgb[(ty + y) * r.width + tx + x + n]) == p) n++;
                        if (p != bg) runs.add(new int[] {p, x, y, n});
                        x += n;
                    }
                if (runs.size() > 255 || runs.size() * (bytes + 2) >= tw * th * bytes) {
                    d.write(1);
                    for (int y = 0; y < th; y++)
                        for (int x = 0; x < tw; x++) writePixel(d, rgb[(ty + y) * r.width + tx + x]);
                    continue;
                }
                d.write(runs.isEmpty() ? 2 : 2 | 8 | 16);
                writeRaw(d, bg, bytes);
                if (runs.isEmpty()) continue;
                d.write(runs.size());
                for (int[] run : runs) {
                    writeRaw(d, run[0], bytes);
                    d.write(run[1] << 4 | run[2]);
                    d.write((run[3] - 1) << 4);
                }
            }
    }

    private void writeRaw(DataOutputStream d, int pixel, int bytes) throws IOException {
        if (bytes == 1) d.write(pixel);
        else if (bigEndian) d.writeShort(pixel);
        else {
            d.write(pixel);
            d.write(pixel >> 8);
        }
    }

    // ---- tile order (10)

    private void tileOrder(DataOutputStream d, Rectangle r, int[] rgb) throws IOException {
        if (r.width % 16 != 0 || r.height % 16 != 0) {
            d.write(0);
            writePixels(d, rgb);
            return;
        }
        d.write(1);
        for (int by = 0; by < r.height; by += 16)
            for (int bx = 0; bx < r.width; bx += 16)
                for (int y = by; y < by + 16; y++)
                    for (int x = bx; x < bx + 16; x++) writePixel(d, rgb[y * r.width + x]);
    }

    // ---- Tight (7), 8-bit family

    private int pixelsPerByte() {
        return bpp == 1 ? 8 : bpp == 2 ? 4 : bpp == 3 || bpp == 4 ? 2 : 1;
    }

    private int rowBytes(int w) {
        return (w + pixelsPerByte() - 1) / pixelsPerByte();
    }

    /** Per pixel: the P8 value, or the index in the packed palette. */
    private int[] values(int[] rgb) {
        int[] palette = packedPalette(bpp), v = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) v[i] = palette == null ? pixel(rgb[i]) : nearest(palette, rgb[i]);
        return v;
    }

    /** Packs values into rows: P8 bytes, or 4/2/1-bit fields with the leftmost pixel highest. */
    private byte[] pack(int[] v, int w, int h) {
        int ppb = pixelsPerByte(), bits = 8 / ppb, rb = rowBytes(w);
        byte[] out = new byte[rb * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[y * rb + x / ppb] |= v[y * w + x] << (8 - bits - (x % ppb) * bits);
        return out;
    }

    /** A Tight rectangle; inner is true for the one inside encoding 9, which must be zlib data. */
    private void tight(DataOutputStream d, int w, int h, int[] rgb, boolean inner) throws IOException {
        int[] v = values(rgb);
        int code = bpp == 1 ? 1 : bpp == 2 ? 2 : bpp == 3 ? 3 : bpp == 4 ? 4 : 0;
        int[] distinct = Arrays.stream(v).distinct().limit(3).toArray();
        if (!inner && distinct.length == 1) {
            if (code == 0) d.write(new byte[] {(byte) 0x80, (byte) v[0]});
            else d.write(new byte[] {(byte) 0xf0, (byte) code, (byte) v[0]});
            return;
        }
        if (!inner && distinct.length == 2) {
            // explicit palette filter, two colours, one bit a pixel
            d.write(0x40);
            d.write(code << 4 | 1);
            d.write(1);
            int a = distinct[0], b = distinct[1];
            if (code == 0) d.write(new byte[] {(byte) a, (byte) b});
            else d.write(a << (code == 1 ? 1 : code == 2 ? 2 : 4) | b);
            int rb = (w + 7) / 8;
            byte[] bitsData = new byte[rb * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (v[y * w + x] == b) bitsData[y * rb + x / 8] |= 0x80 >> (x % 8);
            data(d, bitsData, 0);
            return;
        }
        // no filter: P8 rows (type 0), or packed rows (10 mono, 11 gray4, 12 gray16, 13 colour16)
        d.write(code == 0 ? 0 : (9 + code) << 4);
        data(d, pack(v, w, h), 0);
    }

    /** Tight data: under 12 bytes as they are, else compact length and zlib on the stream. */
    private void data(DataOutputStream d, byte[] data, int stream) throws IOException {
        if (data.length < 12) {
            d.write(data);
            return;
        }
        byte[] z = deflate(data, stream);
        int n = z.length;
        d.write(n & 0x7f | (n > 0x7f ? 0x80 : 0));
        if (n > 0x7f) {
            d.write(n >> 7 & 0x7f | (n > 0x3fff ? 0x80 : 0));
            if (n > 0x3fff) d.write(n >> 14);
        }
        d.write(z);
    }

    private byte[] deflate(byte[] data, int stream) {
        if (streams[stream] == null) streams[stream] = new Deflater();
        Deflater def = streams[stream];
        def.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        do {
            n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
            out.write(buf, 0, n);
        } while (n == buf.length);
        return out.toByteArray();
    }

    // ---- tile cache (9): tiles the console holds are named, new ones stored with the data

    private void tileCache(DataOutputStream d, Rectangle r, int[] rgb) throws IOException {
        int ppb = pixelsPerByte(), tileBytes = 16 / ppb;
        int nibble = bpp >= 8 ? 8 : bpp;
        int cachedRows = r.height / 16 * 16;
        byte[] packed = pack(values(rgb), r.width, r.height);
        int rb = rowBytes(r.width), columns = r.width / 16;
        byte[] map = new byte[columns * (cachedRows / 16)];
        boolean allCached = cachedRows == r.height;
        byte[][] contents = new byte[map.length][];
        int[] found = new int[map.length];
        for (int t = 0; t < map.length; t++) {
            int tx = t % columns * 16, ty = t / columns * 16;
            byte[] tile = new byte[16 * tileBytes];
            for (int y = 0; y < 16; y++)
                System.arraycopy(packed, (ty + y) * rb + tx / ppb, tile, y * tileBytes, tileBytes);
            contents[t] = tile;
            found[t] = find(screenTile(r, tx, ty), tile);
            if (found[t] < 0) allCached = false;
            else map[t] = (byte) (0x80 | found[t]);
        }
        if (allCached) {
            // mode 0: every tile comes from the console's cache, nothing else follows
            d.write(1 << 4 | nibble);
            data(d, map, 1);
            return;
        }
        // mode 4: every tile is stored in the slot the map names, and the data is drawn
        for (int t = 0; t < map.length; t++) {
            int tx = t % columns * 16, ty = t / columns * 16, key = screenTile(r, tx, ty);
            int slot = found[t];
            if (slot < 0) {
                slot = nextSlot.getOrDefault(key, 0);
                nextSlot.put(key, (slot + 1) % 8);
                slots.computeIfAbsent(key, k -> new byte[8][])[slot] = contents[t];
            }
            map[t] = (byte) slot;
        }
        d.write((4 | 1) << 4 | nibble);
        data(d, map, 1);
        tight(d, r.width, r.height, rgb, true);
    }

    private int screenTile(Rectangle r, int tx, int ty) {
        return (r.y + ty) / 16 * (screenWidth / 16) + (r.x + tx) / 16;
    }

    private int find(int key, byte[] tile) {
        byte[][] s = slots.get(key);
        if (s != null)
            for (int i = 0; i < s.length; i++)
                if (s[i] != null && Arrays.equals(s[i], tile)) return i;
        return -1;
    }
}
