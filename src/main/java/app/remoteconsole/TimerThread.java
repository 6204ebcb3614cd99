/*
 * Runs one shared background thread that fires ActionTimers. Timers are kept in a singly linked
 * list sorted by triggerTime, starting at head. schedule, remove, processQueue and run all
 * synchronize on this thread object, so the list is changed by one thread at a time. getInstance
 * creates and starts the thread on first use, and shutdown stops it and clears the instance so the
 * next call starts a new one.
 */
package app.remoteconsole;

class TimerThread extends Thread {
  ActionTimer head;
  
  boolean running = true;
  

  private static final Object lock = new Object();
  
  private static TimerThread instance = null;
  






  public static void shutdown()
  {
    synchronized (lock) {
      if (instance != null) {
        instance.running = false;
        // Wakes the thread from any wait without taking its monitor, which it holds while it
        // fires a timer.
        instance.interrupt();
      }
      
      instance = null;
    }
  }
  
  public static TimerThread getInstance()
  {
    synchronized (lock) {
      if (instance == null) {
        instance = new TimerThread();
      }
      return instance;
    }
  }
  
  private TimerThread()
  {
    start();
  }
  
  synchronized void schedule(ActionTimer task, long when)
  {
    // A timer that is already queued keeps its time, so calling start again does not restart it.
    if (task.queued) {
      return;
    }
    ActionTimer after = null;
    ActionTimer node = head;
    // Equal trigger times go after existing ones, so they fire in scheduling order: with heads at
    // 100 and 200, a new 200 goes after the old 200.
    while ((node != null) && (node.triggerTime <= when)) {
      after = node;
      node = node.next;
    }
    

    if (after == null) {
      head = task;
    } else {
      after.next = task;
    }
    task.triggerTime = when;
    task.next = node;
    task.queued = true;
    // Wakes run if it is waiting, so a new earliest timer shortens the wait.
    notify();
  }
  
  synchronized void remove(ActionTimer task)
  {
    if (!task.queued) {
      return;
    }
    ActionTimer prev = null;
    ActionTimer curr = head;
    boolean found = false;
    while (curr != null) {
      if (curr == task) {
        found = true;
        break;
      }
      prev = curr;
      curr = curr.next;
    }
    if (!found) {
      return;
    }
    if (prev == null) {
      head = task.next;
    } else {
      prev.next = task.next;
    }
    task.triggerTime = 0L;
    task.next = null;
    task.queued = false;
  }
  
  synchronized boolean isQueued(ActionTimer task)
  {
    return task.queued;
  }
  





  // Fires all due timers and returns the time until the next one (0 if none is queued)
  synchronized long processQueue()
  {
    long slackTime;
    do
    {
      ActionTimer node = head;
      if (node == null) {
        return 0L;
      }
      long now = System.currentTimeMillis();
      slackTime = node.triggerTime - now;
      if (slackTime <= 0L)
      {
        try
        {
          // fire runs before remove, so a listener that calls stop unlinks the node itself, remove
          // then does nothing, and with repeats cleared no reschedule follows.
          node.fire();
        } catch (SecurityException e) {}
        remove(node);
        if (node.isRepeats()) {
          // The next run is counted from now, not from the old trigger time, so a late firing
          // delays the later ones too.
          schedule(node, now + node.getDelay());
        }
        

        try
        {
          // Briefly releases the monitor so other threads can schedule or remove timers between
          // firings.
          wait(1L);
        }
        catch (InterruptedException e) {}
      }
    } while (slackTime <= 0L);
    return slackTime;
  }
  
  /**
   * The monitor is held for the whole loop and released only inside wait.
   */
  public synchronized void run()
  {
    try {
      for (;;) {
        if (!running) {
          break;
        }
        long nextEventTime = processQueue();
        

        try
        {
          // An empty queue returns 0, and wait(0) blocks until schedule notifies. Otherwise this
          // sleeps until the head is due. After shutdown it does not wait again.
          if (running) wait(nextEventTime);
        }
        catch (InterruptedException e) {}
      }
      

      return;
    }
    catch (ThreadDeath te) {
      running = false;
      
      ActionTimer node = head;
      while (node != null) {
        node = node.next;
      }
      throw te;
    }
  }
}
