/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.selector;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One thread running a java.nio Selector. Every callback into the application (handlers, invoked
 * tasks, timers) runs on this thread.
 */
public class SelectorManager extends Thread {
  private Selector selector;
  private final Object lock = new Object();
  private ArrayList tasks = new ArrayList(); // of long[]{at, period} and Runnable pairs

  public SelectorManager() {
    super("Selector Thread");
    try {
      selector = Selector.open();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public SelectionKey register(SelectableChannel channel, SelectionKeyHandler handler, int ops) throws IOException {
    if (Thread.currentThread() == this)
      return channel.register(selector, ops, handler);
    synchronized (lock) {
      selector.wakeup();
      return channel.register(selector, ops, handler);
    }
  }

  /** Runs r on the selector thread as soon as it can. */
  public void invoke(Runnable r) {
    schedule(r, 0, 0);
  }

  /** Runs r on the selector thread after delay ms, then every period ms when period > 0. */
  public void schedule(Runnable r, long delay, long period) {
    synchronized (lock) {
      tasks.add(new Object[] { new long[] { System.currentTimeMillis() + delay, period }, r });
      selector.wakeup();
    }
  }

  public void run() {
    while (true) {
      long wait = runDue();
      try {
        synchronized (lock) {
        }
        selector.select(wait);
      } catch (IOException e) {
        e.printStackTrace();
      }
      for (Iterator it = selector.selectedKeys().iterator(); it.hasNext();) {
        SelectionKey key = (SelectionKey) it.next();
        it.remove();
        SelectionKeyHandler h = (SelectionKeyHandler) key.attachment();
        try {
          if (key.isValid() && key.isAcceptable())
            h.accept(key);
          if (key.isValid() && key.isConnectable())
            h.connect(key);
          if (key.isValid() && key.isReadable())
            h.read(key);
          if (key.isValid() && key.isWritable())
            h.write(key);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /** Runs the tasks that are due; returns the ms to the next one, 0 for none. */
  private long runDue() {
    while (true) {
      long now = System.currentTimeMillis(), next = 0;
      Object[] due = null;
      synchronized (lock) {
        for (int i = 0; i < tasks.size() && due == null; i++) {
          Object[] t = (Object[]) tasks.get(i);
          long[] when = (long[]) t[0];
          if (when[0] <= now) {
            due = t;
            if (when[1] > 0)
              when[0] = now + when[1];
            else
              tasks.remove(i);
          } else if (next == 0 || when[0] - now < next) {
            next = when[0] - now;
          }
        }
      }
      if (due == null)
        return next;
      try {
        ((Runnable) due[1]).run();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
