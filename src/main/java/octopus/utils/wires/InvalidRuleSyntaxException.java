/*
 * Checked exception for a search rule that cannot be parsed, compiled or evaluated.
 */
package octopus.utils.wires;

public class InvalidRuleSyntaxException extends Exception
{
    public InvalidRuleSyntaxException(String message)
    {
        super(message);
    }
}
