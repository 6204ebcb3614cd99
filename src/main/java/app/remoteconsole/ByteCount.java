package app.remoteconsole;

/**
 * Holds a single int value.
 */
public class ByteCount {
  // The contained value
  int value;

  /**
   * Creates the object with the given initial value.
   */
  public ByteCount(int initialValue) {
    // Any int is accepted, and the field stays mutable afterwards.
    value = initialValue;
  }
}
