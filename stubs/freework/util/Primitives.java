/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.util;

public abstract class Primitives {

    /**
     * True for Integer, Long, Boolean, Void and the other wrappers of primitive types.
     */
    public static boolean isWrapperType(Class<?> type) {
        return com.google.common.primitives.Primitives.isWrapperType(type);
    }

    private Primitives() {
    }
}
