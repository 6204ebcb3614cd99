package app.remoteconsole;

/**
 * A simple stopwatch.
 */

public class Stopwatch {
  
  /// The internal start time.
  long startTime;
  
  /**
   * Starts or restarts the stopwatch.
   */
  public void start() {
      startTime = System.currentTimeMillis();
  }
  
  /**
   * Returns the number of milliseconds elapsed since the last start.
   *
   * @return the number of milliseconds elapsed
   */
  public long elapsedMillis() {
      // Wall-clock based; before any start the result is the time since the epoch.
      return System.currentTimeMillis() - startTime;
  }
}
