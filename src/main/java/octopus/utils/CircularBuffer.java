/*
 * Fixed-capacity FIFO queue over a caller-supplied array. first indexes the oldest item and last
 * the newest, wrapping to 0 past the end; last == -1 means empty.
 */
package octopus.utils;

public class CircularBuffer<T>
{
  private T[] data;
  private int first, last;

  public CircularBuffer(T[] data)
  {
    this.data = data;
    first = 0;
    last = -1;
  }


  public boolean add(T val)
  {
    if (size() == capacity())
      return false; // Full
    
    if (last == -1)
      last = first;
    else
      last = shift(last);
    data[last] = val;
    return true;
  }

  /**
   * When the buffer is full, this evicts the oldest item, adds the new one and returns the evicted
   * item. Otherwise it returns null.
   */
  public T forceAdd(T val)
  {
    if (add(val))
      return null;
    T v = removeFirst();
    if (!add(val))
      throw new RuntimeException();
    return v;
  }

  public T removeFirst()
  {
    if (last == -1)
      return null;

    // There are items -> Go on
    T val = data[first];
    data[first] = null;
    
    // Emptying the buffer resets last to -1 but leaves first where it is.
    if (size() == 1)
      last = -1;
    else
      first = shift(first);
    
    return val;
  }

  public int size()
  {
    if (last == -1)
      return 0;
    int res;
    // When the indices have wrapped, with capacity 4, first 3 and last 1, the size is 4 + 1 - 3 +
    // 1 = 3.
    if (last >= first)
      res = last - first + 1;
    else
      res = capacity() + last - first + 1;
    return res;
  }

  public int capacity()
  {
    return data.length;
  }

  private int shift(int pos)
  {
    if (pos == -1)
      throw new RuntimeException();

    return pos==(data.length-1) ? 0 : (pos+1);
  }


}
