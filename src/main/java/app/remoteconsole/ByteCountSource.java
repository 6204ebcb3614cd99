package app.remoteconsole;

/**
 * Exposes a ByteCount mode and an integer level for reading only.
 */
public interface ByteCountSource {
    public ByteCount getMode();
    public int getLevel();
}
