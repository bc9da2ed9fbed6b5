package octopus.utils;

/**
 * Function (method call) with two parameters.
 * @param <Param1T> first parameter
 * @param <Param2T> second parameter
 * @param <ResultT> return value
 */
public interface Func2<Param1T,Param2T,ResultT> {
    
    /**
     * Declares no checked exceptions, so implementations may throw only unchecked ones.
     */
    public ResultT run(Param1T param, Param2T param2);
    
}
