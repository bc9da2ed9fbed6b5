package octopus.utils.rundown;

import java.util.Date;

/**
 * A subclass of  <code>java.util.Date</code> representing the calculated
 * start time and the manual start time for a story.
 */
public class ManualStart extends Date {
  private final Date manual;
  private final Date calculated;

  public ManualStart(Date display, Date calculated, Date manual) {
    // The Date value itself is the display time, copied from display at construction; display must
    // not be null. The calculated and manual dates are kept by reference, not copied.
    super(display.getTime());
    this.manual = manual;
    this.calculated = calculated;
  }

  /**
   * Return the non-manual start time, i.e. the start time that would be
   * used if no manual start time existed.
   *
   * @return the calculated start time.
   * @see #getManual
   */
  public Date getCalculated() {
    return calculated;
  }

  /**
   * Return the manual start time for this story, if any, and
   * <code>null</code> if there is no manual start time.
   *
   * @return the manual start time or <code>null</code>.
   * @see #getCalculated
   */
  public Date getManual() {
    return manual;
  }
}
