/*
 * Builds the ordered list of a mapper method's parameters, resolving generic types against a
 * runtime class and dropping any parameter whose class is assignable to an excluded type. The
 * retained list then drives the name arrays, the type arrays and the argument object handed to
 * SQL. A single unannotated argument is passed as itself; otherwise a ParamMap is used, keyed by
 * names plus param1, param2 and so on. asParamNameResolver exposes this through a
 * ParamNameResolver subclass. Once anything is excluded, retained positions differ from argument
 * positions, so args are read through Parameter.getIndex.
 */
package com.github.welrobex.mybatis.builder.spi;

import com.github.welrobex.mybatis.util.Collections2;

import freework.reflect.Types;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.reflection.ParamNameResolver;
import org.apache.ibatis.session.Configuration;

/**
 * 方法参数字段列表
 */
public class Parameters implements Iterable<Parameter> {

	/**
	 * Prefix of the one-based positional aliases added to the invocation map.
	 */
	public static final String GENERIC_NAME_PREFIX = "param";

	private final Method declaringMethod;
	private final List<Parameter> parameters;
	private final boolean annotated;
	private final Configuration configuration;

	/**
	 * @param declaringMethod 参数定义在哪个方法中
	 * @param runtimeType 参数绑定的实际类型，用于泛型绑定
	 * @param configuration {@link Configuration}详见{@link Parameter#Parameter(Method, int, Type, boolean)}
	 * @param excludes 排除不需要的参数类型
	 */
	public Parameters(Method declaringMethod, Class<?> runtimeType, Configuration configuration, Class<?>... excludes) {
		this(declaringMethod, runtimeType, configuration, Collections2.newImmutableSet(excludes));
	}

	/**
	 * @param declaringMethod 参数定义在哪个方法中
	 * @param runtimeType 参数绑定的实际类型，用于泛型绑定
	 * @param configuration {@link Configuration}详见{@link Parameter#Parameter(Method, int, Type, boolean)}
	 * @param excludeClasses 排除不需要的参数类型
	 */
	public Parameters(Method declaringMethod, Class<?> runtimeType, Configuration configuration, Set<Class<?>> excludeClasses) {
		boolean annotated = false;
		Type[] parameterTypes = declaringMethod.getGenericParameterTypes();
		List<Parameter> parameters = new ArrayList<Parameter>(parameterTypes.length);
		for (int index = 0; index < parameterTypes.length; index++) {
			Type parameterType = Types.resolveType(parameterTypes[index], runtimeType);
			Class<?> parameterClass;
			// Only Class and ParameterizedType results are kept as resolved types, because
			// Parameter's constructor rejects any other Type kind.
			if (parameterType instanceof Class<?>) {
				parameterClass = (Class<?>) parameterType;
			} else if (parameterType instanceof ParameterizedType) {
				parameterClass = (Class<?>) ((ParameterizedType) parameterType).getRawType();
			} else {
				// Types that resolve to neither a Class nor a ParameterizedType fall back to the
				// erased declared class, for the exclusion check and for the Parameter.
				parameterClass = declaringMethod.getParameterTypes()[index];
				parameterType = parameterClass;
			}
			// Exclusion uses isAssignableFrom, so excluding a type also drops its subclasses and
			// implementations.
			if (!isExcludeType(parameterClass, excludeClasses)) {
				// The original index is passed so that later lookups into the raw args array still
				// hit the right slot.
				Parameter parameter = new Parameter(declaringMethod, index, parameterType, configuration.isUseActualParamName());
				if (null != parameter.getAnnotation(Param.class)) {
					annotated = true;
				}
				parameters.add(parameter);
			}
		}
		this.declaringMethod = declaringMethod;
		this.parameters = Collections.unmodifiableList(parameters);
		this.annotated = annotated;
		this.configuration = configuration;
	}

	public int size() {
		return parameters.size();
	}

	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	/**
	 * 参数定义在哪个方法中
	 */
	public Method getDeclaringMethod() {
		return declaringMethod;
	}

	/**
	 * 参数字段列表
	 */
	public List<Parameter> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	/**
	 * 按保留参数中的位置取参数
	 */
	public Parameter getParameter(int index) {
		return parameters.get(index);
	}

	/**
	 * 按参数名取参数，没有该名字的参数时返回 null
	 */
	public Parameter getParameter(String name) {
		for (Parameter parameter : parameters) {
			// An unnamed parameter never matches; a null name argument throws NullPointerException
			// here.
			if (name.equals(parameter.getName())) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * 参数名数组，不包括被排除的参数
	 *
	 * @param required 是否必须得到参数下标
	 *
	 * <p>{@code required = true}</p>
	 * <p>参数{@code getArgs(String source, Date time)}将得到<code>[0, 1]</code></p>
	 *
	 * <p>{@code required = false}</p>
	 * <p>{@code getArgs(String source, @Param("time") Date time)}将得到<code>[null, time]</code></p>
	 * <p>{@code getArgs(@Param("source") String source, @Param("time") Date time)}将得到<code>[source, time]</code></p>
	 */
	public String[] getParameterNames(boolean required) {
		String[] names = new String[parameters.size()];
		for (int index = 0; index < names.length; index++) {
			String name = parameters.get(index).getName();
			// When required, an unnamed parameter gets its retained-list position as a string; for
			// example, an unnamed second retained parameter becomes "1".
			names[index] = (null == name && required) ? String.valueOf(index) : name;
		}
		return names;
	}

	/**
	 * 参数类型数组，不包括被排除的参数
	 */
	public Class<?>[] getParameterTypes() {
		Class<?>[] types = new Class<?>[parameters.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = parameters.get(i).getType();
		}
		return types;
	}

	/**
	 * 实际调用时的实参类型，不包括被排除的参数
	 *
	 * <p>为SQL语句准备，包含一个参数取该参数，多个参数取{@link MapperMethod.ParamMap}</p>
	 */
	public Class<?> getInvokeParameterType() {
		Class<?> invokeParameterType = null;
		Class<?>[] parameterTypes = getParameterTypes();
		// Zero retained parameters leave the result null.
		if (1 == parameterTypes.length) {
			invokeParameterType = parameterTypes[0];
		} else if (1 < parameterTypes.length) {
			invokeParameterType = MapperMethod.ParamMap.class;
		}
		return invokeParameterType;
	}

	/**
	 * 实际调用时的实参对象，不包括被排除的参数
	 *
	 * <p>为SQL语句准备，包含一个参数取该参数，多个参数取{@link MapperMethod.ParamMap}</p>
	 */
	public Object getInvokeParameterObject(Object[] args) {
		List<String> parameterNames = Arrays.asList(getParameterNames(true));
		List<Parameter> parameters = getParameters();

		// No args or no retained parameters means there is no parameter object.
		if (null == args || 0 == parameterNames.size()) {
			return null;
		} else if (!annotated && 1 == parameterNames.size()) {
			return args[parameters.iterator().next().getIndex()];
		}

		MapperMethod.ParamMap<Object> map = new MapperMethod.ParamMap<>();
		for (int index = 0; index < parameterNames.size(); index++) {
			// Aliases are one-based, so retained position 0 gets param1.
			final String genericName = GENERIC_NAME_PREFIX + (index + 1);
			map.put(parameterNames.get(index), args[parameters.get(index).getIndex()]);
			// An alias is skipped when a real name already equals it. For names [param2, x],
			// param2 maps to the first argument and param1 is added for it. For x the alias param2
			// is skipped, so the first argument's entry is not overwritten.
			if (!parameterNames.contains(genericName)) {
				map.put(genericName, args[parameters.get(index).getIndex()]);
			}
		}
		return map;
	}

	@Override
	public Iterator<Parameter> iterator() {
		return parameters.iterator();
	}

	public ParamNameResolver asParamNameResolver() {
		// Both resolver methods are overridden, so MyBatis sees names and arguments with excluded
		// parameters removed.
		return new ParamNameResolver(configuration, declaringMethod) {
			@Override
			public String[] getNames() {
				return Parameters.this.getParameterNames(true);
			}
			@Override
			public Object getNamedParams(Object[] args) {
				return Parameters.this.getInvokeParameterObject(args);
			}
		};
	}

	private static boolean isExcludeType(Class<?> clazz, Set<Class<?>> excludeClasses) {
		for (Class<?> excludeClass : excludeClasses) {
			if (excludeClass.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

}
