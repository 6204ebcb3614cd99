/*
 * Holds one timer entry: its delay, listener and repeat flag, plus triggerTime, next and queued,
 * which the shared TimerThread uses to keep it in its time-sorted list. start queues it delay ms
 * from now, stop unlinks it, and the thread calls fire, which reaches the listener only while
 * running is set.
 */
package app.remoteconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

public class ActionTimer
  implements Serializable
{
  protected ActionListener listener;
  int delay;
  boolean repeats = true;
  
  long triggerTime;
  ActionTimer next;
  boolean queued;
  boolean running;
  
  public ActionTimer(int delay, ActionListener listener) {
    this.delay = delay;
    this.listener = listener;
  }
  
  TimerThread getQueue() {
    return TimerThread.getInstance();
  }
  
  public void setDelay(int delay)
  {
    if (delay < 0) {
      throw new IllegalArgumentException("Invalid delay: " + delay);
    }
    
    this.delay = delay;
  }
  
  public int getDelay() {
    return delay;
  }
  
  public void setRepeats(boolean flag)
  {
    repeats = flag;
  }
  
  public boolean isRepeats() {
    return repeats;
  }
  
  public boolean isRunning() {
    return getQueue().isQueued(this);
  }
  
  public void start()
  {
    running = true;
    getQueue().schedule(this, System.currentTimeMillis() + getDelay());
  }
  

  public void stop()
  {
    getQueue().remove(this);
    // Clearing repeats keeps processQueue from queueing this timer again when stop is called from
    // its own listener.
    repeats = false;
    running = false;
  }
  
  synchronized void fire() {
    if (running) {
      listener.actionPerformed(new ActionEvent(this, 0, ""));
    }
  }
}
