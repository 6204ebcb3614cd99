/*
 * Declares a source that hands out ByteCount values and reports an available count.
 */
package app.remoteconsole;

public interface ByteCountSource {
    public ByteCount takeCount();
    public int getAvailableCount();
}
