/*
 * The abstract checked base of the package's errors; subclasses pass a message and optional cause
 * up to Exception.
 */
package octopus.utils.viz;

/**
 * Generic Viz exception
 */
public abstract class VizException extends Exception {

    public VizException(String msg) {
        super(msg);
    }

    public VizException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
