package octopus.utils;

/**
 * Function (method call) with two parameters without return value.
 * @param <Param1T> first parameter
 * @param <Param2T> second parameter
 */
public interface Func2V<Param1T,Param2T> {
    
    /**
     * Declares no checked exceptions, so implementations may throw only unchecked ones.
     */
    public void run(Param1T param, Param2T param2);
    
}
