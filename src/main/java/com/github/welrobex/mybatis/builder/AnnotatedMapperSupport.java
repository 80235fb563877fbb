/*
 * Turns MyBatis mapping annotations into cache settings and result maps through a shared
 * MapperBuilderAssistant. Subclasses call useCache and useCacheRef, and call createResultMap,
 * which builds constructor and property mappings, an optional discriminator, and one child result
 * map for each discriminator case. Annotation placeholder values (0, void.class,
 * JdbcType.UNDEFINED, UnknownTypeHandler, blank strings) are turned into null, or into a stated
 * default, before they reach the assistant. Nested select ids without a dot are prefixed with the
 * assistant's current namespace, so it must be set before result maps that use @One or @Many are
 * built.
 */
package com.github.welrobex.mybatis.builder;

import com.github.welrobex.mybatis.util.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.CacheNamespace;
import org.apache.ibatis.annotations.CacheNamespaceRef;
import org.apache.ibatis.annotations.Case;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Many;
import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Property;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.TypeDiscriminator;
import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.mapping.Discriminator;
import org.apache.ibatis.mapping.FetchType;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.parsing.PropertyParser;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.UnknownTypeHandler;

/**
 * What's for the {@link Results}, {@link ConstructorArgs} and {@link CacheNamespace}, {@link CacheNamespaceRef}.
 *
 */
public abstract class AnnotatedMapperSupport {
    
    /**
     * Supplies the configuration, the current namespace and every builder call used below.
     */
    final protected MapperBuilderAssistant assistant;

    protected AnnotatedMapperSupport(final MapperBuilderAssistant assistant) {
        this.assistant = assistant;
    }

    protected void useCache(final CacheNamespace cacheNs) {
        if (null != cacheNs) {
            // A zero size or flush interval becomes null, which leaves the choice to the
            // assistant; for example, size 0 gives null and size 512 is passed through.
            final Integer size = 0 != cacheNs.size() ? cacheNs.size() : null;
            final Long flushInterval = 0 != cacheNs.flushInterval() ? cacheNs.flushInterval() : null;
            // Null when the annotation lists no properties.
            Properties props = toProperties(cacheNs.properties(), assistant.getConfiguration());
            assistant.useNewCache(cacheNs.implementation(), cacheNs.eviction(), flushInterval, size, cacheNs.readWrite(), cacheNs.blocking(), props);
        }
    }

    protected void useCacheRef(final CacheNamespaceRef cacheNsRef) {
        if (null != cacheNsRef) {
            final String refName = cacheNsRef.name();
            final Class<?> refType = cacheNsRef.value();
            // Exactly one of value() and name() must be given: neither throws, and so does both.
            if ((void.class.equals(refType)) && (refName.isEmpty())) {
                throw new BuilderException("Should be specified either value() or name() attribute in the @CacheNamespaceRef");
            } else if ((!void.class.equals(refType)) && (!refName.isEmpty())) {
                throw new BuilderException("Cannot use both value() and name() attribute in the @CacheNamespaceRef");
            }
            // A class reference uses the class's fully qualified name as the namespace.
            final String namespace = (!void.class.equals(refType)) ? refType.getName() : refName;
            assistant.useCacheRef(namespace);
        }
    }

    protected Properties toProperties(final Property[] props, Configuration configuration) {
        // An empty array gives null rather than an empty Properties; each value has placeholders
        // resolved against the configuration variables.
        if (0 < props.length) {
            Properties propsObj = new Properties();
            for (Property prop : props) {
                propsObj.setProperty(prop.name(), PropertyParser.parse(prop.value(), configuration.getVariables()));
            }
            return propsObj;
        }
        return null;
    }

    protected String createResultMap(final String resultMapId,
                                     final Class<?> returnType,
                                     final Results results,
                                     final ConstructorArgs args,
                                     final TypeDiscriminator discriminator) {
        doCreateResultMap(resultMapId,
                returnType,
                null != args ? args.value() : new Arg[]{},
                null != results ? results.value() : new Result[]{},
                discriminator);
        return resultMapId;
    }

    private void doCreateResultMap(final String resultMapId,
                                   final Class<?> returnType,
                                   final Arg[] args,
                                   final Result[] results,
                                   final TypeDiscriminator typeDiscriminator) {
        // Constructor arguments come first in the list, then property results.
        List<ResultMapping> mappings = new ArrayList<ResultMapping>();
        Collections.addAll(mappings, createMappings(args, returnType));
        Collections.addAll(mappings, createMappings(results, returnType));
        // Built before the parent map is added, since addResultMap takes it as an argument.
        Discriminator discriminator = createDiscriminator(resultMapId, typeDiscriminator, returnType);
        // Each case becomes a child result map with id resultMapId + "-" + case value, extending
        // this one with the case's own args and results. E.g. id "m" and case "1" give "m-1". This
        // naming must match createDiscriminator.
        assistant.addResultMap(resultMapId, returnType, null, discriminator, mappings, null);
        // Case maps are added only after the parent, which each of them names as the map it
        // extends.
        if (null != discriminator) {
            for (Case c : typeDiscriminator.cases()) {
                String caseResultMapId = resultMapId + "-" + c.value();
                List<ResultMapping> innerMappings = new ArrayList<ResultMapping>();
                // Case mappings target the case's own type, not the parent return type.
                Collections.addAll(innerMappings, createMappings(c.constructArgs(), c.type()));
                Collections.addAll(innerMappings, createMappings(c.results(), c.type()));
                assistant.addResultMap(caseResultMapId, c.type(), resultMapId, null, innerMappings, null);
            }
        }
    }

    /**
     * One mapping for each annotation entry, in declaration order.
     */
    private ResultMapping[] createMappings(final Arg[] args, final Class<?> resultType) {
        final ResultMapping[] mappings = new ResultMapping[args.length];
        for (int i = 0; i < args.length; i++) {
            mappings[i] = createMapping(args[i], resultType);
        }
        return mappings;
    }

    private ResultMapping[] createMappings(final Result[] results, final Class<?> resultType) {
        final ResultMapping[] mappings = new ResultMapping[results.length];
        for (int i = 0; i < results.length; i++) {
            mappings[i] = createMapping(results[i], resultType);
        }
        return mappings;
    }

    private Discriminator createDiscriminator(String resultMapId, TypeDiscriminator discriminator, Class<?> resultType) {
        if (null != discriminator) {
            final String column = discriminator.column();
            // The discriminator's Java type defaults to String, while the other placeholders
            // default to null.
            final Class<?> javaType = determineJavaType(discriminator.javaType(), String.class);
            final JdbcType jdbcType = determineJdbcType(discriminator.jdbcType(), null);
            final Class<? extends TypeHandler<?>> typeHandler = determineTypeHandler(discriminator.typeHandler(), null);

            // Maps each case value to its child map id; if two cases share a value, the later one
            // overwrites the earlier.
            final Map<String, String> discriminatorMap = Collections2.newHashMap(16);
            for (Case c : discriminator.cases()) {
                final String caseResultMapId = resultMapId + "-" + c.value();
                discriminatorMap.put(c.value(), caseResultMapId);
            }
            return assistant.buildDiscriminator(resultType, column, javaType, jdbcType, typeHandler, discriminatorMap);
        }
        return null;
    }

    private ResultMapping createMapping(final Arg arg, final Class<?> resultType) {
        // Every Arg is flagged CONSTRUCTOR, and id() adds the ID flag as well.
        List<ResultFlag> flags = arg.id() ? Arrays.asList(ResultFlag.CONSTRUCTOR, ResultFlag.ID)
                : Collections.singletonList(ResultFlag.CONSTRUCTOR);
        final Class<? extends TypeHandler<?>> typeHandler = determineTypeHandler(arg.typeHandler(), null);
        final Class<?> javaType = determineJavaType(arg.javaType(), null);
        final JdbcType jdbcType = determineJdbcType(arg.jdbcType(), null);
        // Blank names, columns, selects and result map ids are passed on as null.
        final String property = nullOrEmpty(arg.name());
        final String column = nullOrEmpty(arg.column());
        final String nestedSelect = nullOrEmpty(arg.select());
        final String nestedResultMapId = nullOrEmpty(arg.resultMap());
        // Arg mappings can name a nested result map and are never lazy.
        return assistant.buildResultMapping(resultType, property, column, javaType, jdbcType, nestedSelect,
                nestedResultMapId, null, null, typeHandler, flags, null, null, false);
    }

    private ResultMapping createMapping(final Result result, final Class<?> resultType) {
        // Only id() adds a flag; other results get an empty flag list.
        List<ResultFlag> flags = result.id() ? Collections.singletonList(ResultFlag.ID) : Collections.<ResultFlag>emptyList();
        final Class<? extends TypeHandler<?>> typeHandler = determineTypeHandler(result.typeHandler(), null);
        final Class<?> javaType = determineJavaType(result.javaType(), null);
        final JdbcType jdbcType = determineJdbcType(result.jdbcType(), null);

        final String property = nullOrEmpty(result.property());
        final String column = nullOrEmpty(result.column());
        // A @Result gets a nested select only through @One or @Many, and never a nested result map
        // id.
        final String nestedSelect = hasNestedSelect(result) ? nestedSelectId(result) : null;
        final String nestedResultMapId = null;
        final boolean isLazy = isLazy(result);
        return assistant.buildResultMapping(resultType, property, column, javaType, jdbcType, nestedSelect,
                nestedResultMapId, null, null, typeHandler, flags, null, null, isLazy);
    }

    /**
     * Setting both selects is rejected; otherwise true when either one is set.
     */
    private boolean hasNestedSelect(final Result result) {
        One one = result.one();
        Many many = result.many();
        if ((0 < one.select().length()) && (0 < many.select().length())) {
            throw new BuilderException("Cannot use both @One and @Many annotations in the same @Result");
        }
        return ((0 < one.select().length()) || (0 < many.select().length()));
    }

    private String nestedSelectId(final Result result) {
        // The @One select is used if present, else the @Many select. For example, "findById" in
        // namespace "a.B" gives "a.B.findById", while a value that already contains a dot is kept
        // as it is.
        String nestedSelect = result.one().select();
        if (1 > nestedSelect.length()) {
            nestedSelect = result.many().select();
        }
        if (!nestedSelect.contains(".")) {
            final String namespace = assistant.getCurrentNamespace();
            if (null == namespace || namespace.isEmpty()) {
                throw new IllegalStateException("assistant namespace is not set");
            }
            nestedSelect = namespace + "." + nestedSelect;
        }
        return nestedSelect;
    }

    private boolean isLazy(final Result result) {
        One one = result.one();
        Many many = result.many();
        // Starts from the global lazy-loading setting; a non-DEFAULT fetch type on the @One select
        // overrides it, and the @Many one is checked only when the @One branch does not apply. For
        // example, with global lazy loading on and @One fetchType EAGER, the result is false.
        boolean isLazy = assistant.getConfiguration().isLazyLoadingEnabled();
        if ((0 < one.select().length()) && (!FetchType.DEFAULT.equals(one.fetchType()))) {
            isLazy = FetchType.LAZY.equals(one.fetchType());
        } else if ((0 < many.select().length()) && (!FetchType.DEFAULT.equals(many.fetchType()))) {
            isLazy = FetchType.LAZY.equals(many.fetchType());
        }
        return isLazy;
    }

    private String nullOrEmpty(String value) {
        // Whitespace-only counts as unset; any other value is returned untrimmed.
        return ((null == value) || (value.trim().isEmpty())) ? null : value;
    }

    private JdbcType determineJdbcType(JdbcType jdbcType, JdbcType def) {
        // UNDEFINED is the annotation's placeholder and is replaced by def.
        return (!JdbcType.UNDEFINED.equals(jdbcType)) ? jdbcType : def;
    }

    private Class<?> determineJavaType(Class<?> javaType, Class<?> def) {
        // void.class marks an unset Java type and yields def.
        return (!(void.class.equals(javaType))) ? javaType : def;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends TypeHandler<?>> determineTypeHandler(Class<? extends TypeHandler> typeHandler,
                                                                 Class<? extends TypeHandler> def) {
        // UnknownTypeHandler marks an unset handler and yields def.
        return (Class<? extends TypeHandler<?>>) ((!UnknownTypeHandler.class.equals(typeHandler)) ? typeHandler : def);
    }
}
