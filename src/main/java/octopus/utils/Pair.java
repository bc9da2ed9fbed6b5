/*
 * Holds two values, either of which may be null, with equality and hashing taken from both parts.
 */
package octopus.utils;

import java.io.Serializable;

/**
 * Two values. Pairs are equal when both parts are equal.
 */
public class Pair<A, B> implements Serializable {

    /**
     * Changing a part changes equals and hashCode, so a pair stored as a hash key must not change.
     */
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> otherPair = (Pair<?, ?>) other;
        // Any Pair matches, whatever its type arguments; a null part equals only null.
        return Utils.nullEquals(first, otherPair.first) && Utils.nullEquals(second, otherPair.second);
    }

    @Override
    public int hashCode() {
        // A null part counts as 0; first hash 2 and second null give 2*31+0=62.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
