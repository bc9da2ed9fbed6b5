package octopus.utils;

/**
 * Function (method call) with 0 parameters.
 * @param <ResultT> return value
 */
public interface Func0<ResultT> {
    
    /**
     * Declares no checked exceptions, so implementations may throw only unchecked ones.
     */
    public ResultT run();
    
}
