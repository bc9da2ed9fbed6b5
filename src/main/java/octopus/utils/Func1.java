package octopus.utils;

/**
 * Function (method call) with one parameter.
 * @param <ParamT> parameter
 * @param <ResultT> return value
 */
public interface Func1<ParamT,ResultT> {
    
    /**
     * Declares no checked exceptions, so implementations may throw only unchecked ones.
     */
    public ResultT run(ParamT param);
    
}
