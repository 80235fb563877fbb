package com.github.welrobex.mybatis.util;

import freework.util.Primitives;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.reflection.TypeParameterResolver;

/**
 * Class helpers for the statement builders.
 */
public abstract class ClassUtils {

    /**
     * The element class of a method's return type, resolved against {@code runtimeType}: an array gives
     * its component type, a Collection or Cursor with one type argument gives that argument (its raw class
     * if generic), anything else the return class itself.
     */
    public static Class<?> getReturnComponentClass(Method method, Class<?> runtimeType) {
        Class<?> returnClass = method.getReturnType();
        Type returnType = TypeParameterResolver.resolveReturnType(method, runtimeType);
        if (returnType instanceof Class<?>) {
            returnClass = (Class<?>) returnType;
            if (returnClass.isArray()) {
                returnClass = returnClass.getComponentType();
            }
        } else if (returnType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) returnType;
            Class<?> rawType = (Class<?>) parameterizedType.getRawType();
            if (Collection.class.isAssignableFrom(rawType) || Cursor.class.isAssignableFrom(rawType)) {
                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                if (null != actualTypeArguments && 1 == actualTypeArguments.length) {
                    Type returnTypeParameter = actualTypeArguments[0];
                    if (returnTypeParameter instanceof Class<?>) {
                        returnClass = (Class<?>) returnTypeParameter;
                    } else if (returnTypeParameter instanceof ParameterizedType) {
                        returnClass = (Class<?>) ((ParameterizedType) returnTypeParameter).getRawType();
                    }
                }
            }
        }
        return returnClass;
    }

    /**
     * A class of the caller's own: not Object, an enum, a primitive or wrapper, a Number, void, an array, or a
     * java.* class such as String, Date or Map.
     */
    public static boolean isDtoClass(Class<?> type) {
        return !Object.class.equals(type)
                && !type.isEnum()
                && !type.isPrimitive()
                && !Primitives.isWrapperType(type)
                && !Number.class.isAssignableFrom(type)
                && !Void.class.equals(type)
                && !void.class.equals(type)
                && !type.isArray()
                && !type.getPackage().getName().startsWith("java.");
    }

    private ClassUtils() {
    }
}
