/*
 * Chooses a SqlSourceCreator implementation for a mapper method and builds it through reflection.
 * Candidate classes are loaded once into a static iterable, and each one's driver type D is
 * resolved from its type argument. Candidates are matched in three passes: against the preferred
 * driver class, then the configuration's default driver class, then any driver registered in the
 * configuration. create then passes either the preferred driver, when it fits D, or the registry's
 * driver for D into the public five-argument constructor. It throws UnsupportedOperationException
 * when no candidate matches and IllegalStateException when that constructor is absent.
 */
package com.github.welrobex.mybatis.builder.spi;

import com.github.welrobex.mybatis.builder.SmartMetadata;
import com.github.welrobex.mybatis.builder.strategy.SqlNamingStrategy;
import com.github.welrobex.mybatis.util.ServiceTypeLoader;

import freework.function.Condition;
import freework.reflect.Types;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;

/**
 * SQL 语句构建器创建工具。
 */
public abstract class SqlSourceCreators {

    /**
     * The type variable D of SqlSourceCreator; it is resolved against each implementation class to
     * learn which LanguageDriver type that class supports.
     */
    private static final TypeVariable<Class<SqlSourceCreator>> SQL_SOURCE_CREATOR_SUPPORT_TYPE =
            SqlSourceCreator.class.getTypeParameters()[0];

    /**
     * Loaded once when the class initializes; the matching passes scan it in its iteration order,
     * so the first candidate that matches wins.
     */
    private static final Iterable<Class<? extends SqlSourceCreator>> SQL_SOURCE_CREATOR_TYPES =
            ServiceTypeLoader.load(SqlSourceCreator.class);

    /**
     * 创建构建器实例。
     * @param metadata  Mapper 元数据
     * @param method    Mapper 操作方法
     * @param namingStrategy SQL 语句命名策略
     * @param preferredDriver 首选的语言驱动
     * @param configuration MyBatis 配置
     * @return 构建器实例
     */
    public static SqlSourceCreator<?> create(
            SmartMetadata metadata,
            Method method,
            SqlNamingStrategy namingStrategy,
            LanguageDriver preferredDriver,
            Configuration configuration) {
        Class<? extends LanguageDriver> preferredDriverClass = preferredDriver.getClass();
        Class<? extends SqlSourceCreator> sqlSourceCreatorClass =
                determineSqlSourceCreatorClass(preferredDriverClass, configuration);
        if (null == sqlSourceCreatorClass) {
            throw new UnsupportedOperationException(
                    String.format("No provider available for the service: %s",
                            SqlSourceCreator.class));
        }

        @SuppressWarnings("rawtypes")
        Class driverClass =
                (Class) Types.resolveType(SQL_SOURCE_CREATOR_SUPPORT_TYPE, sqlSourceCreatorClass);
        // If the preferred driver is an instance of D, it is reused as is; otherwise the
        // configuration's registered instance for D is passed in instead.
        LanguageDriver driver = driverClass.isAssignableFrom(preferredDriverClass)
                ? preferredDriver : configuration.getLanguageRegistry().getDriver(driverClass);

        Constructor<? extends SqlSourceCreator> ctor;
        try {
            // getConstructor matches parameter types exactly, so the creator must declare its
            // driver parameter as exactly the resolved D class, not a supertype.
            ctor = sqlSourceCreatorClass.getConstructor(SmartMetadata.class, Method.class,
                    SqlNamingStrategy.class, driverClass, Configuration.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    String.format("No constructor public %s(SmartMetadata, Method, SqlNamingStrategy, %s, Configuration)",
                            sqlSourceCreatorClass,
                            driverClass.getCanonicalName()),
                    e);
        }

        try {
            return ctor.newInstance(metadata, method, namingStrategy, driver, configuration);
        } catch (Exception e) {
            // A constructor failure arrives wrapped in InvocationTargetException, so its cause is
            // examined; runtime exceptions are rethrown unwrapped, and anything else is wrapped in
            // UndeclaredThrowableException, falling back to the reflection exception itself when
            // there is no cause.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new UndeclaredThrowableException(null != cause ? cause : e, "Create SqlSourceCreator failed");
        }
    }

    /**
     * Returns null only when all three passes fail. For example, a creator declared for a driver
     * superclass matches in the first pass when the preferred driver is a subclass of it.
     */
    private static Class<? extends SqlSourceCreator> determineSqlSourceCreatorClass(
            Class<? extends LanguageDriver> languageDriverClass,
            Configuration configuration) {
        // 选择与首选语言驱动类型兼容的 SqlSourceCreator 类型
        Class<? extends SqlSourceCreator> sqlSourceCreatorClass = findSqlSourceCreatorClass(
                new Condition<Class<?>>() {
            @Override
            public boolean value(Class<?> type) {
                return type.isAssignableFrom(languageDriverClass);
            }
        });

        if (null == sqlSourceCreatorClass) {
            // 首选语言驱动类型匹配失败，那么选择与 Configuration 默认语言类型兼容的 SqlSourceCreator 类型
            Class<?> defaultDriverClass = configuration.getLanguageRegistry().getDefaultDriverClass();
            sqlSourceCreatorClass = findSqlSourceCreatorClass(
                    new Condition<Class<?>>() {
                @Override
                public boolean value(Class<?> type) {
                    return type.isAssignableFrom(defaultDriverClass);
                }
            });
        }

        if (null == sqlSourceCreatorClass) {
            // 都失败的话，选择语言驱动已注册的 SqlSourceCreator 类型
            sqlSourceCreatorClass = findSqlSourceCreatorClass(new Condition<Class<?>>() {
                @Override
                public boolean value(Class type) {
                    // This last pass ignores the drivers in play and accepts any creator whose
                    // driver type has an instance in the registry.
                    return null != configuration.getLanguageRegistry().getDriver(type);
                }
            });
        }

        return sqlSourceCreatorClass;
    }

    private static Class<? extends SqlSourceCreator> findSqlSourceCreatorClass(Condition<Class<?>> condition) {
        // Candidates whose D cannot be resolved, giving null, are skipped instead of being passed
        // to the condition.
        for (Class<? extends SqlSourceCreator> sqlSourceCreatorType : SQL_SOURCE_CREATOR_TYPES) {
            Class<?> type = (Class<?>) Types.resolveType(SQL_SOURCE_CREATOR_SUPPORT_TYPE, sqlSourceCreatorType);
            if (null != type && condition.value(type)) {
                return sqlSourceCreatorType;
            }
        }
        return null;
    }

    /**
     * The private constructor, together with the abstract modifier, keeps this static-only holder
     * from being instantiated.
     */
    private SqlSourceCreators() {}
}
