/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package octopus.utils.rights;

public class InvalidRightContextException extends RuntimeException {
    public InvalidRightContextException(String message) {
        super(message);
    }
}
