/*
 * A concrete VizException that passes its message and optional cause straight to its parent.
 */
package octopus.utils.viz;

public class VizContentException extends VizException {

    public VizContentException(String msg) {
        super(msg);
    }

    public VizContentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
