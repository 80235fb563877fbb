/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.function;

/**
 * A test on a value.
 */
public interface Condition<T> {

    boolean value(T t);
}
