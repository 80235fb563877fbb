/*
 * Adds a derived MyBatis statement for each mapper method that has none. The static parse runs
 * MyBatis's own annotation builder first. Then, unless the type carries @NoSmart, an instance
 * binds to the namespace's cache and walks the type's public methods. For each unmapped method, a
 * creator from SqlSourceCreators supplies the SQL source and command type. The method's return
 * type, its result annotations and the configuration fill in the result type, result map, key
 * generator and cache flags. The id and domain classes are read once into a SmartMetadata that is
 * handed to each creator.
 */
package com.github.welrobex.mybatis.builder;

import com.github.welrobex.mybatis.NoSmart;
import com.github.welrobex.mybatis.SmartDefinition;
import com.github.welrobex.mybatis.SmartMapper;
import com.github.welrobex.mybatis.builder.spi.Parameters;
import com.github.welrobex.mybatis.builder.spi.SqlSourceCreator;
import com.github.welrobex.mybatis.builder.spi.SqlSourceCreators;
import com.github.welrobex.mybatis.builder.strategy.SqlNamingStrategy;
import com.github.welrobex.mybatis.util.ClassUtils;

import freework.reflect.Types;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.apache.ibatis.annotations.CacheNamespace;
import org.apache.ibatis.annotations.CacheNamespaceRef;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.TypeDiscriminator;
import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.builder.annotation.MapperAnnotationBuilder;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.StatementType;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Parses a mapper as MyBatis does, then adds a statement written by a {@link SqlSourceCreator} for each
 * method that has none.
 */
public class AutoDetectMapperBuilder extends AnnotatedMapperSupport {

    private final Class<?> type;
    private final SqlNamingStrategy namingStrategy;

    private AutoDetectMapperBuilder(Class<?> type, SqlNamingStrategy namingStrategy, Configuration configuration) {
        // The resource only labels the statements: com.x.PersonMapper gives
        // com/x/PersonMapper.java (smart).
        super(new MapperBuilderAssistant(configuration, type.getName().replace('.', '/') + ".java (smart)"));
        this.type = type;
        this.namingStrategy = namingStrategy;
        // Set before any cache call or statement, which resolve names against it; full ids already
        // starting with the namespace pass unchanged.
        assistant.setCurrentNamespace(type.getName());
    }

    /**
     * MyBatis's builder must run first so that hasStatement below sees its statements and leaves
     * them alone.
     */
    public static void parse(Class<?> type, SqlNamingStrategy namingStrategy, Configuration configuration) {
        // XML mappers, @Select-style methods and caches first; a no-op for a type already loaded.
        new MapperAnnotationBuilder(configuration, type).parse();
        if (!type.isAnnotationPresent(NoSmart.class)) {
            new AutoDetectMapperBuilder(type, namingStrategy, configuration).parse();
        }
    }

    private void parse() {
        Configuration configuration = assistant.getConfiguration();
        String namespace = type.getName();
        // The generated statements share the namespace's cache.
        if (configuration.hasCache(namespace)) {
            assistant.useCacheRef(namespace);
        } else {
            // Only when no cache is bound yet are the type's own cache annotations applied.
            useCache(type.getAnnotation(CacheNamespace.class));
            useCacheRef(type.getAnnotation(CacheNamespaceRef.class));
        }

        SmartMetadata metadata = createMetadata();
        for (Method method : type.getMethods()) {
            // Overloads share one id, so only the first in getMethods order gets a statement;
            // hasStatement skips the rest.
            String id = namespace + "." + method.getName();
            // The false argument keeps hasStatement from first building pending incomplete
            // statements.
            if (method.isBridge() || method.isDefault() || method.isAnnotationPresent(NoSmart.class)
                    || configuration.hasStatement(id, false)) {
                continue;
            }
            Lang lang = method.getAnnotation(Lang.class);
            // Without @Lang, getLanguageDriver(null) yields the default driver, which is also
            // stored on the statement.
            LanguageDriver driver = configuration.getLanguageDriver(null != lang ? lang.value() : null);
            SqlSourceCreator<?> creator = SqlSourceCreators.create(metadata, method, namingStrategy, driver, configuration);
            // RowBounds and ResultHandler are named because MyBatis passes them beside, not
            // inside, the parameter object.
            Class<?> parameterType = new Parameters(method, type, configuration, RowBounds.class, ResultHandler.class)
                    .getInvokeParameterType();
            SqlCommandType commandType = creator.getSqlCommandType();
            // Selects use the cache; every other command flushes it.
            boolean select = SqlCommandType.SELECT == commandType;

            Class<?> resultType = null;
            String resultMap = null;
            if (select) {
                // List<Person> or Person[] gives Person.
                resultType = ClassUtils.getReturnComponentClass(method, type);
                ResultMap resultMapAnnotation = method.getAnnotation(ResultMap.class);
                if (null != resultMapAnnotation) {
                    // {"a", "b"} gives "a,b".
                    resultMap = String.join(",", resultMapAnnotation.value());
                } else if (method.isAnnotationPresent(Results.class) || method.isAnnotationPresent(ConstructorArgs.class)
                        || method.isAnnotationPresent(TypeDiscriminator.class)) {
                    resultMap = createResultMap(method.getName() + "-Inline", resultType, method.getAnnotation(Results.class),
                            method.getAnnotation(ConstructorArgs.class), method.getAnnotation(TypeDiscriminator.class));
                }
            }
            // Keys are read back only for inserts, and only with useGeneratedKeys on.
            KeyGenerator keyGenerator = SqlCommandType.INSERT == commandType && configuration.isUseGeneratedKeys()
                    ? Jdbc3KeyGenerator.INSTANCE : NoKeyGenerator.INSTANCE;

            // The nulls leave fetch size, timeout, parameter map, result set type, key property,
            // key column and database id unset.
            assistant.addMappedStatement(id, creator.createSqlSource(parameterType), StatementType.PREPARED, commandType,
                    null, null, null, parameterType, resultMap, resultType, null, !select, select, false,
                    keyGenerator, null, null, null, driver);
        }
    }

    private SmartMetadata createMetadata() {
        // @SmartDefinition's classes (Object.class = unset), else SmartMapper's type arguments.
        SmartDefinition definition = type.getAnnotation(SmartDefinition.class);
        // A mapper extending SmartMapper<Person, Long> without @SmartDefinition gets Long here and
        // Person below.
        final Class<?> idClass = null != definition && !Object.class.equals(definition.idClass())
                ? definition.idClass() : resolveSmartMapperArgument(1);
        final Class<?> domainClass = null != definition && !Object.class.equals(definition.domainClass())
                ? definition.domainClass() : resolveSmartMapperArgument(0);
        return new SmartMetadata() {
            @Override
            public Class<?> getIdType() {
                return idClass;
            }

            @Override
            public Class<?> getDomainType() {
                return domainClass;
            }

            @Override
            public Class<?> getDeclaringInterface() {
                return type;
            }
        };
    }

    /**
     * A class comes back as is, a parameterized type as its raw class (List<String> gives List),
     * and anything else as null.
     */
    private Class<?> resolveSmartMapperArgument(int index) {
        Type argument = Types.resolveType(SmartMapper.class.getTypeParameters()[index], type);
        return Types.isClass(argument) ? Types.toClass(argument)
                : Types.isParameterizedType(argument) ? (Class<?>) Types.toParameterizedType(argument).getRawType() : null;
    }
}
