/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.function;

/**
 * A value that is computed on first use.
 */
public interface LazyValue<T> {

    T get();
}
