/*
 * Callback that receives the object that was closed.
 */
package octopus.utils;

public interface CloseListener
{
  void onClose(Object object);
}
