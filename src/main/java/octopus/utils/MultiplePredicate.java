/*
 * Extends Predicate with two state queries, hasStarted and isFinished.
 */
package octopus.utils;

public interface MultiplePredicate<T> extends Predicate<T> {
    public boolean hasStarted();
    public boolean isFinished();
}
