package com.github.welrobex.mybatis.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection helpers.
 */
public abstract class Collections2 {

    public static <K, V> Map<K, V> newHashMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    /**
     * An unmodifiable set in the order of the elements, which decides the column order of generated SQL.
     */
    @SafeVarargs
    public static <T> Set<T> newImmutableSet(T... elements) {
        return newImmutableSet(elements, false);
    }

    /**
     * @param ignoreNull true leaves null elements out
     */
    public static <T> Set<T> newImmutableSet(T[] elements, boolean ignoreNull) {
        Set<T> set = new LinkedHashSet<T>();
        for (T element : elements) {
            if (!ignoreNull || null != element) {
                set.add(element);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    private Collections2() {
    }
}
