/*
 * Unlike java.io.Closeable, close here throws no checked exception.
 */
package octopus.utils;

public interface Closeable
{
  void close();
}
