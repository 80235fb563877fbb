/*
 * Swaps a MyBatis Configuration's mapper registry for one that, on each interface registration,
 * also passes the interface to AutoDetectMapperBuilder.parse together with a naming strategy and
 * the configuration. The registry it replaces is kept, and lookups consult it first and this
 * registry's own map second. The private knownMappers maps of both registries are reached through
 * MyBatis MetaObject reflection. injectIfNecessary is the entry point; mappers already registered
 * at that moment are parsed in the constructor. The naming strategy class is read from
 * configuration variables the first time a name is needed.
 */
package com.github.welrobex.mybatis.binding;

import com.github.welrobex.mybatis.builder.AutoDetectMapperBuilder;
import com.github.welrobex.mybatis.builder.strategy.DefaultSqlNamingStrategy;
import com.github.welrobex.mybatis.builder.strategy.SqlNamingStrategy;

import freework.function.AtomicLazyValue;
import freework.function.LazyValue;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;

/**
 * To replace {@link #originalRegistry}.
 * It will recognize mapper classes which extends the {@link SmartMapper} interface.
 *
 */
public class SmartMapperRegistry extends MapperRegistry {
    /**
     * Passed to every parse call and to createNamingStrategy.
     */
    private final Configuration configuration;
    /**
     * The registry that was in the configuration when this one was built; it still holds every
     * mapper registered before injection.
     */
    private final MapperRegistry originalRegistry;
    /**
     * This registry's own inherited knownMappers map, so addMapper can write to it directly.
     */
    private final Map<Class<?>, MapperProxyFactory<?>> theKnownMappers;
    /**
     * Delegating wrapper whose real strategy is only created when the lazy holder is first read.
     */
    private final SqlNamingStrategy sqlNamingStrategy;

    /**
     * Create a {@link SmartMapperRegistry} for the {@code configuration}.
     *
     * @param configuration
     */
    private SmartMapperRegistry(final Configuration configuration) {
        super(configuration);
        this.configuration = configuration;
        // Keep the original mapper registry for later using.
        originalRegistry = configuration.getMapperRegistry();
        // Taken before the configuration is switched over, which happens only after this
        // constructor returns in injectIfNecessary.
        theKnownMappers = getKnownMappers(this, configuration);

        // Defer initialization
        sqlNamingStrategy = new SqlNamingStrategy() {
            private final LazyValue<SqlNamingStrategy> lazy = new AtomicLazyValue<SqlNamingStrategy>() {
                @Override
                public SqlNamingStrategy compute() {
                    // Builds the real strategy when the lazy holder is first read through get().
                    return createNamingStrategy(configuration);
                }
            };

            @Override
            public String toColumnName(String property) {
                // Both naming methods forward to the lazily created strategy.
                return lazy.get().toColumnName(property);
            }

            @Override
            public String toTableName(Class<?> declaringInterface) {
                return lazy.get().toTableName(declaringInterface);
            }
        };

        // For the very first registration
        Map<Class<?>, ?> alreadyAddMappers = getKnownMappers(originalRegistry, configuration);
        // Mappers added before injection never pass through this class's addMapper, so they are
        // parsed here; they remain registered only in the original registry.
        for (Class<?> knownMapper : alreadyAddMappers.keySet()) {
            AutoDetectMapperBuilder.parse(knownMapper, sqlNamingStrategy, configuration);
        }
    }

    /**
     * Create a {@link SqlNamingStrategy} by variables defined in configuration file.
     * E.g. a {@code mybatis-config.xml} could set a naming-strategy-impl like this:
     * <pre class="code">{@code
     * <configuration>
     *   <variables>
     *     <property name="naming-strategy-impl" value="sample.module.CustomizedNamingStrategy "/>
     *   </variables>
     * ...
     * }</pre>
     *
     * @param configuration
     * @return
     */
    private SqlNamingStrategy createNamingStrategy(Configuration configuration) {
        // Null variables become an empty Properties, so both lookups below fall through to their
        // defaults.
        Properties variables = null != configuration.getVariables() ? configuration.getVariables() : new Properties();
        
        // The camelCase key wins over the hyphenated one; with neither set,
        // DefaultSqlNamingStrategy is used.
        String namingStrategyImplClassName = variables.getProperty("namingStrategyImpl",
                variables.getProperty("naming-strategy-impl", DefaultSqlNamingStrategy.class.getName()));

        // Instantiation
        try {
            Class<?> namingStrategyImpl = Class.forName(namingStrategyImplClassName);
            Constructor<?> ctor = null;
            // A no-argument constructor is preferred, with a Configuration constructor as
            // fallback; with neither, the IllegalStateException is wrapped by the outer catch.
            try {
                ctor = namingStrategyImpl.getConstructor();
            } catch (NoSuchMethodException ex) {
                // Ignores
                try {
                    ctor = namingStrategyImpl.getConstructor(Configuration.class);
                } catch (NoSuchMethodException nse) {
                    throw new IllegalStateException(nse);
                }
            }
            // The parameter count tells which constructor was found; a class not implementing
            // SqlNamingStrategy fails the cast, which is also wrapped.
            return (SqlNamingStrategy) (0 == ctor.getParameterTypes().length ? ctor.newInstance() : ctor.newInstance(configuration));
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Get {@code knownMappers} from the {@code registry}.
     *
     * @param registry
     * @param configuration
     * @return {@code registry#knownMappers}
     */
    private Map<Class<?>, MapperProxyFactory<?>> getKnownMappers(MapperRegistry registry, Configuration configuration) {
        // knownMappers is a private field of MapperRegistry, so it is read reflectively and cast
        // unchecked.
        return (Map<Class<?>, MapperProxyFactory<?>>) configuration.newMetaObject(registry).getValue("knownMappers");
    }

    @Override
    public <T> void addMapper(Class<T> type) {
        // Classes and annotation types are ignored silently.
        if (type.isInterface() && !type.isAnnotation()) {
            // Checks both registries, so a type known to either one is rejected.
            if (hasMapper(type)) {
                throw new BindingException(String.format("Type %s is already known to the MapperRegistry.", type));
            }

            boolean loadCompleted = false;
            try {
                // The entry goes in before parsing; if parse throws, the finally block removes it
                // and the exception propagates, leaving no half-registered type.
                theKnownMappers.put(type, new MapperProxyFactory<T>(type));

                AutoDetectMapperBuilder.parse(type, sqlNamingStrategy, configuration);
                loadCompleted = true;
            } finally {
                if (!loadCompleted) {
                    theKnownMappers.remove(type);
                }
            }
        }
    }

    @Override
    public <T> boolean hasMapper(Class<T> type) {
        return originalRegistry.hasMapper(type) || super.hasMapper(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getMapper(Class<T> type, SqlSession sqlSession) {
        // Types added through addMapper live only in the inherited map, so the original is asked
        // first.
        return originalRegistry.hasMapper(type) ? originalRegistry.getMapper(type, sqlSession) : super.getMapper(type, sqlSession);
    }

    @Override
    public Collection<Class<?>> getMappers() {
        Collection<Class<?>> origMappers = originalRegistry.getMappers();
        Collection<Class<?>> mappers = super.getMappers();
        // When one side is empty the other collection is returned as is; otherwise the two are
        // merged, and a HashSet collapses duplicates.
        if (origMappers.isEmpty()) {
            return mappers;
        } else if (mappers.isEmpty()) {
            return origMappers;
        }
        Set<Class<?>> set = new HashSet<Class<?>>(origMappers);
        set.addAll(mappers);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Does nothing if the registry is already a SmartMapperRegistry, so repeated calls are
     * harmless; returns the same configuration.
     */
    public static Configuration injectIfNecessary(Configuration configuration) {
        MapperRegistry mapperRegistry = configuration.getMapperRegistry();
        if (!(mapperRegistry instanceof SmartMapperRegistry)) {
            configuration.newMetaObject(configuration).setValue("mapperRegistry", new SmartMapperRegistry(configuration));
        }
        return configuration;
    }
}
