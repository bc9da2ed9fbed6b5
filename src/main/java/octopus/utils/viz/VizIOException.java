/*
 * A concrete VizException that VizRequest throws when reading an image response fails.
 */
package octopus.utils.viz;

public class VizIOException extends VizException {

    public VizIOException(String msg) {
        super(msg);
    }

    public VizIOException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
