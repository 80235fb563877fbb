/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.reflect;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public abstract class Types {

    /**
     * Resolves the type variables in {@code type} against {@code runtimeType}, e.g. {@code E} of
     * {@code SmartMapper<E, ID>} against {@code PersonMapper extends SmartMapper<Person, Long>} gives
     * {@code Person}. Returns null when the result is still a type variable.
     */
    public static Type resolveType(Type type, Class<?> runtimeType) {
        Type resolved = TypeToken.of(runtimeType).resolveType(type).getType();
        return resolved instanceof TypeVariable<?> ? null : resolved;
    }

    public static boolean isClass(Type type) {
        return type instanceof Class<?>;
    }

    public static Class<?> toClass(Type type) {
        return (Class<?>) type;
    }

    public static boolean isParameterizedType(Type type) {
        return type instanceof ParameterizedType;
    }

    public static ParameterizedType toParameterizedType(Type type) {
        return (ParameterizedType) type;
    }

    private Types() {
    }
}
