/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.function;

/**
 * A {@link LazyValue} that computes its value once, even when several threads ask for it at once.
 */
public abstract class AtomicLazyValue<T> implements LazyValue<T> {
    private volatile boolean computed;
    private T value;

    public abstract T compute();

    @Override
    public T get() {
        if (!computed) {
            synchronized (this) {
                if (!computed) {
                    value = compute();
                    computed = true;
                }
            }
        }
        return value;
    }
}
