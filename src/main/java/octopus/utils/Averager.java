/*
 * Keeps an exponential moving average and withholds it until enough samples have arrived and while
 * the newest sample is still fresh enough.
 */
package octopus.utils;

public class Averager
{
  private Double avg;
  private double avgCoeff;
  private int needed;
  private long lastTime;
  private Long maxAge;

  public Averager(double avgCoeff, int needed, Long maxAge)
  {
    this.avgCoeff = avgCoeff;
    this.needed = needed;
    this.maxAge = maxAge;
  }

  public void newValue(double value)
  {
    // The first value seeds the average. With avgCoeff 0.5, an average of 10 and a new value of 20
    // gives 15.
    avg = avg==null?value : avg * (1 - avgCoeff) + value * avgCoeff;
    if (needed > 0)
      needed--;
    lastTime = System.currentTimeMillis();
  }
  public Double getAvg()
  {
    if (avg == null)
      return null;
    if (needed > 0)
      return null;
    // maxAge is in milliseconds since the last newValue call; null disables the age check.
    if (maxAge != null  && maxAge < System.currentTimeMillis() - lastTime)
      return null;
    return avg;
  }
}
