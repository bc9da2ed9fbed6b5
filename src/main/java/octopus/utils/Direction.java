/*
 * Four directions: up, down, right and left.
 */
package octopus.utils;

public enum Direction {
    UP, DOWN, RIGHT, LEFT;
}
