/*
 * Unchecked exception that ClassProps uses to rethrow reflection access errors.
 */
package octopus.utils;

public class CannotHappenException extends RuntimeException
{
  public CannotHappenException()
  {
  }

  public CannotHappenException(Throwable t)
  {
    super(t);
  }

  public CannotHappenException(String s)
  {
    super(s);
  }


}
