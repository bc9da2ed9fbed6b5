/*
 * Declares a single no-argument cancel operation.
 */
package octopus.utils.thread;

public interface Cancellable {
   void cancel();
}
