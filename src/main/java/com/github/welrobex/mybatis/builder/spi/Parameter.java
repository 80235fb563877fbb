/*
 * Captures one reflected method parameter: its original index, a name, its raw class, an optional
 * resolved generic type and an immutable annotation map. The name comes from @Param or, when the
 * configuration and JDK allow it, from the compiled parameter name. Parameters creates instances
 * after resolving generics against a runtime type. getGenericType falls back to the method
 * declaration when no resolved type was supplied.
 */
package com.github.welrobex.mybatis.builder.spi;

import com.github.welrobex.mybatis.util.Collections2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.reflection.Jdk;
import org.apache.ibatis.reflection.ParamNameUtil;

/**
 * 方法参数字段相关信息
 */
public class Parameter {

	private final int parameterIndex;
	private final String parameterName;
	private final Type parameterType;
	private final Class<?> parameterClass;
	private final Method declaringMethod;
	private final Map<Class<? extends Annotation>, Annotation> declaredAnnotations;

	/**
	 * @param declaringMethod 参数定义在哪个方法中
	 * @param index 参数下标
	 * @param parameterType 参数类型，如果为null表示参数类型不需要泛型解析
	 * @param useActualParameterName 是否使用{@link Method#getParameters()}获取参数名
	 */
	Parameter(Method declaringMethod, int index, Type parameterType, boolean useActualParameterName) {
		Class<?> theClass;
		// A supplied ParameterizedType contributes only its raw class; any other Type kind, such
		// as a type variable or wildcard, is rejected, so callers must resolve those first.
		if (null != parameterType) {
			if (parameterType instanceof Class<?>) {
				theClass = (Class<?>) parameterType;
			} else if (parameterType instanceof ParameterizedType) {
				theClass = (Class<?>) ((ParameterizedType) parameterType).getRawType();
			} else {
				throw new IllegalArgumentException("parameter type must be Class or ParameterizedType");
			}
		} else {
			// With no resolved type, the erased declared class at this index is used.
			theClass = declaringMethod.getParameterTypes()[index];
		}

		Annotation[] annotations = declaringMethod.getParameterAnnotations()[index];
		// Capacity is annotations.length / 0.75 + 1; for example, 2 annotations give (int) 2.66 +
		// 1 = 3.
		Map<Class<? extends Annotation>, Annotation> parameterAnnotations =
			Collections2.newHashMap((int) (annotations.length / .75f) + 1);
		for (Annotation anno : annotations) {
			// The map is keyed by annotationType(), so getAnnotation is a single lookup and its
			// cast matches the stored value.
			parameterAnnotations.put(anno.annotationType(), anno);
		}

		String parameterName = null;
		Param param = (Param) parameterAnnotations.get(Param.class);
		if (null != param) {
			parameterName = param.value();
		}
		// @Param always wins. The compiled name is read only when the configuration enables it and
		// the JDK exposes parameter names; otherwise the name stays null.
		if (null == parameterName && useActualParameterName && Jdk.parameterExists) {
			parameterName = ParamNameUtil.getParamNames(declaringMethod).get(index);
		}

		this.parameterIndex = index;
		this.parameterName = parameterName;
		this.parameterType = parameterType;
		this.parameterClass = theClass;
		this.declaringMethod = declaringMethod;
		this.declaredAnnotations = Collections.unmodifiableMap(parameterAnnotations);
	}

	/**
	 * 参数下标
	 */
	public int getIndex() {
		return parameterIndex;
	}

	/**
	 * 参数名
	 *
	 * <p>1.使用{@link Param}指定的名字</p>
	 * <p>2.使用{@link Method#getParameters()}获取的参数真实名</p>
	 */
	public String getName() {
		return parameterName;
	}

	/**
	 * 参数类型
	 *
	 * <p>如果构造函数中指定了泛型则返回泛型的原始类型</p>
	 */
	public Class<?> getType() {
		return parameterClass;
	}

	/**
	 * 参数泛型类型
	 *
	 * <p>如果构造函数中指定了泛型则返回解析后的参数类型，否则返回方法声明中的参数泛型类型</p>
	 */
	public Type getGenericType() {
		return null != parameterType ? parameterType : declaringMethod.getGenericParameterTypes()[parameterIndex];
	}

	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		// Returns null when the parameter lacks that annotation.
		return (T) declaredAnnotations.get(annotationClass);
	}

	/**
	 * 参数定义在哪个方法中
	 */
	public Method getDeclaringMethod() {
		return declaringMethod;
	}

}
