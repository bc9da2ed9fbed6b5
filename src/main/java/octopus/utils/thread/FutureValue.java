package octopus.utils.thread;

import java.util.HashSet;
import java.util.Set;

import octopus.utils.ParamRunnable;

/**
 * Value filled once by a producer and awaited by consumers; listeners run on the setting thread.
 */
public class FutureValue<T> {

   boolean filled = false;
   T value;
   String name;
   Set<ParamRunnable> listeners;

   public FutureValue() {
   }

   public FutureValue(String name) {
      this.name = name;
   }

   public synchronized T get() {
      return get(null);
   }

   /**
    * Null timeout waits forever; otherwise one timed wait, and null is returned if still empty,
    * which also matches a stored null. An interrupt ends the wait the same way and stays set on
    * the thread.
    */
   public synchronized T get(Long timeout) {
      while (!filled) {
         try {
            if (timeout == null) {
               wait();
            } else {
               wait(timeout);
               if (!filled) return null;
            }
         } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
            return filled ? value : null;
         }
      }
      return value;
   }

   public synchronized void set(T value) {
      this.value = value;
      filled = true;
      // Listeners run while the monitor is held, so a slow listener delays waiters and they must
      // not block on this object.
      notifyAll();
      if (listeners != null) {
         for (ParamRunnable listener : listeners) {
            try {
               listener.run(value);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Unsynchronized read; may lag a set made on another thread.
    */
   public boolean isFilled() {
      return filled;
   }

   /**
    * Unsynchronized and leaves listeners registered, so a later set fires them again.
    */
   public void reset() {
      filled = false;
      value = null;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * A listener added after set is not called for the value already present.
    */
   public void addListener(ParamRunnable listener) {
      if (listeners == null) listeners = new HashSet<>();
      listeners.add(listener);
   }
}
