/*
 * Callback that performs an action on one argument of type T.
 */
package octopus.utils;

public interface ParamRunnable<T> {
	void run(T param);
}
