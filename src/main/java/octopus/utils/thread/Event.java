/*
 * Wraps a Boolean FutureValue as a one-shot signal: trigger fills it with true, and block waits
 * for that. Names and listeners pass straight through to the FutureValue.
 */
package octopus.utils.thread;

import octopus.utils.ParamRunnable;

public class Event {

   FutureValue<Boolean> future;

   public Event() {
      this(null);
   }

   public Event(String name) {
      future = new FutureValue<>(name);
   }

   public void trigger() {
      future.set(true);
   }

   public boolean block() {
      // A null timeout waits without limit; the result is false only if the wait is interrupted
      // before trigger.
      return future.get(null) != null;
   }

   public boolean block(Long timeout) {
      // Returns false when the timed wait ends or is interrupted before trigger.
      return future.get(timeout) != null;
   }

   public boolean isFilled() {
      return future.isFilled();
   }

   public String getName() {
      return future.getName();
   }

   public void setName(String name) {
      future.setName(name);
   }

   public void addListener(ParamRunnable listener) {
      future.addListener(listener);
   }

}
