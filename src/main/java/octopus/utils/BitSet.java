/*
 * Packs boolean flags into the bits of a single int.
 */
package octopus.utils;

public class BitSet
{
  protected int value = 0;

  public BitSet(int value)
  {
    setValue(value);
  }

  public BitSet(int... values)
  {
    for (int val : values)
      set(val,true);
  }

  public void setValue(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Java masks an int shift count to its low five bits, so index 32 acts like index 0.
   */
  public void set(int i, boolean b)
  {
    if (b)
      value |= (1<<i);
    else
      value &= ~(1<<i);
    
  }

  public boolean isSet(int i)
  {
    return (value & (1<<i)) != 0;
  }

  public void clear()
  {
    value = 0;
  }
}
