/*
 * Generates MyBatis dynamic-SQL text for one mapper method and wraps it as a SqlSource. The
 * constructor fixes the method's parameters, return component class, parsed StatementSource and
 * the usable domain property names. createStatement and createSqlSource dispatch on the statement
 * kind to one of four builders (insert, delete, update, query). Each builder writes into a
 * StringBuilder through small chained helpers, using $TABLE$ in place of the table name.
 * complete() then substitutes the real table, logs the statement and hands a <script> wrapper to
 * the XML language driver. Every failure raises IllegalStateException through throwIllegalState.
 */
package com.github.welrobex.mybatis.builder.spi.xml;

import com.github.welrobex.mybatis.NoSmart;
import com.github.welrobex.mybatis.SmartDefinition;
import com.github.welrobex.mybatis.builder.SmartMetadata;
import com.github.welrobex.mybatis.builder.spi.Parameter;
import com.github.welrobex.mybatis.builder.spi.Parameters;
import com.github.welrobex.mybatis.builder.spi.SpecialParameterTypeProvider;
import com.github.welrobex.mybatis.builder.spi.SqlSourceCreator;
import com.github.welrobex.mybatis.builder.spi.internal.CriterionSource;
import com.github.welrobex.mybatis.builder.spi.internal.StatementSource;
import com.github.welrobex.mybatis.builder.strategy.SqlNamingStrategy;
import com.github.welrobex.mybatis.util.ClassUtils;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import freework.util.StringUtils2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.Jdk;
import org.apache.ibatis.reflection.Reflector;
import org.apache.ibatis.reflection.invoker.Invoker;
import org.apache.ibatis.reflection.invoker.MethodInvoker;
import org.apache.ibatis.reflection.invoker.SetFieldInvoker;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;

/**
 * 自行创建 SQL
 */
public class XmlSqlSourceCreator implements SqlSourceCreator<XMLLanguageDriver> {
    /**
     * Public key names for naming-strategy settings. The prefix this class actually applies is
     * read in determineSqlTable from the 'tablePrefix' or 'table-prefix' configuration variables.
     */
    public static final String TABLE_NAMING_STRATEGY_IMPL_KEY = "tableNamingStrategyImpl";
    public static final String TABLE_NAMING_STRATEGY_PREFIX_KEY = "tableNamingStrategyPrefix";

    /**
     * 使用此关键字让组件自动替换为 Sql 表名
     */
    protected static final String TABLE_PLACEHOLDER = "$TABLE$";

    /**
     * Property treated as the primary key. It is the fallback filter for deletes and queries with
     * a single id-like argument, and the WHERE property of an update that names neither subjects
     * nor criteria.
     */
    protected static final String ID_PROPERTY_NAME = "id";

    /**
     * 没有属性名称
     */
    protected static final Set<String> NO_PROPERTY_NAMES = Collections.emptySet();

    /**
     * 可重写 Mybatis 特殊参数类型集合
     **/
    protected static final Set<Class<?>> SPECIAL_PARAMETER_TYPES =
            Collections.unmodifiableSet(determineMybatisSpecialParameterTypes());

    // 当前需要解析的 Mapper Interface 方法
    protected final Method mapperMethod;

    // 更加完善的参数名集合（确保不会为 null 值）
    protected final Parameters parameters;

    // 如果是 Collection 或内置则返回单一类型，如果不是上述二者则直接返回方法返回值类型
    protected final Class<?> returnClass;

    // 方法声明
    protected final StatementSource statement;

    // 数据库命名策略
    private final SqlNamingStrategy sqlNamingStrategy;

    /**
     * Turns the final <script> text into the SqlSource that complete() wraps in SmartSqlSource.
     */
    private final LanguageDriver languageDriver;

    // Mybatis 上下文
    private final Configuration configuration;

    // 取返回值类型必填属性
    private final Set<String> domainPropertyNames;

    /**
     * Supplies the declaring mapper interface, the domain type and the optional id type. These are
     * read by the constructor, maybeId, determineSqlTable, logging and throwIllegalState.
     */
    private final SmartMetadata metadata;

    /**
     * All derived state is computed once here, so one instance serves one mapper method. Every
     * later call reuses these fields rather than re-reading the method.
     */
    public XmlSqlSourceCreator(SmartMetadata metadata, Method mapperMethod, SqlNamingStrategy sqlNamingStrategy, XMLLanguageDriver languageDriver, Configuration configuration) {
        this.metadata = metadata;
        this.mapperMethod = mapperMethod;
        // Parameters receives the special parameter types gathered from ServiceLoader providers
        // when the class is initialised.
        this.parameters = new Parameters(mapperMethod, metadata.getDeclaringInterface(), configuration, SPECIAL_PARAMETER_TYPES);
        this.returnClass = ClassUtils.getReturnComponentClass(mapperMethod, metadata.getDeclaringInterface());
        this.configuration = configuration;
        this.languageDriver = languageDriver;
        this.statement = new StatementSource(mapperMethod.getName());
        this.sqlNamingStrategy = sqlNamingStrategy;
        // This must stay after the configuration assignment, because getClassPropertyNames reads
        // this.configuration's reflector factory and would find it still null if moved earlier.
        this.domainPropertyNames = this.getClassPropertyNames(metadata.getDomainType());
    }

    /**
     * Names the logger the way MyBatis names statement loggers: the log prefix, if configured,
     * followed by interface canonical name, a dot and the method name. For example, prefix "x.",
     * interface a.b.BookMapper and method findById give logger "x.a.b.BookMapper.findById", so
     * debug output for this statement can be switched on together with that statement's own
     * logging.
     */
    private void logDebugUsingMybatis(String message) {
        String statementId = metadata.getDeclaringInterface().getCanonicalName() + "." + this.mapperMethod.getName();
        Log log = LogFactory.getLog(null != configuration.getLogPrefix() ? configuration.getLogPrefix() + statementId : statementId);
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    /**
     * 计算此类型有可能是一个 ID
     *
     * @param type 目标类型
     * @return true 表示用于检测的类型为 ID
     */
    private boolean maybeId(Class<?> type) {
        // With a declared id type, any assignable subtype qualifies; for example, id type Number
        // accepts Long but rejects String. Without one, int or java.lang.Long qualify but a user
        // DTO does not.
        Class<?> idType = this.metadata.getIdType();
        // With no declared id type, a primitive or any type from a java.* package counts as a possible id.
        return null != idType ? idType.isAssignableFrom(type) : type.isPrimitive() || type.getPackage().getName().startsWith("java.");
    }

    /**
     * 获取指定类属性名称集合（不会为 null 值）
     *
     * @param type 一个目标类型，如果指定值为 null 则返回空集合
     * @return 给定类中所有的公开属性名，集合不为 null 值
     */
    private Set<String> getClassPropertyNames(Class<?> type) {
        // Keeps a property only when MyBatis's Reflector reports both a setter and a getter for it
        // and no @NoSmart marker is found. A LinkedHashSet preserves the reflector's order of
        // settable names.
        if (null != type) {
            Set<String> propertyNamesToUse = Sets.newLinkedHashSet();
            Reflector reflector = this.configuration.getReflectorFactory().findForClass(type);
            String[] propertyNames = reflector.getSetablePropertyNames();
            for (String propertyName : propertyNames) {
                if (reflector.hasGetter(propertyName)) {
                    // When the setter is field-based, only the field's annotation is checked. When
                    // it is a setter method, both the setter and a method-based getter are
                    // checked.
                    Invoker setInvoker = reflector.getSetInvoker(propertyName);
                    Invoker getInvoker = reflector.getGetInvoker(propertyName);
                    if (setInvoker instanceof SetFieldInvoker) {
                        // The Field and Method objects are read out of the invoker through a
                        // MyBatis MetaObject using the invoker's internal 'field' and 'method'
                        // members.
                        Field field = (Field) this.configuration.newMetaObject(setInvoker).getValue("field");
                        if (field.isAnnotationPresent(NoSmart.class)) {
                            continue; // 字段上禁止自动映射
                        }
                    } else if (setInvoker instanceof MethodInvoker) {
                        Method method = (Method) this.configuration.newMetaObject(setInvoker).getValue("method");
                        if (method.isAnnotationPresent(NoSmart.class)) {
                            continue; // 禁止自动映射
                        }
                        if (getInvoker instanceof MethodInvoker) {
                            Method m = (Method) this.configuration.newMetaObject(getInvoker).getValue("method");
                            if (m.isAnnotationPresent(NoSmart.class)) {
                                continue; // 禁止自动映射
                            }
                        }
                    }
                    // Reached only when none of the checked members carries @NoSmart.
                    propertyNamesToUse.add(propertyName);
                }
            }
            // The result is unmodifiable; the update builder copies such sets into a HashSet
            // before removing names from them.
            return Collections.unmodifiableSet(propertyNamesToUse);
        }
        return NO_PROPERTY_NAMES;
    }

    /**
     * 检测参数对应的属性名集合，如果参数找不到名称或属性则抛出 {@link IllegalStateException}
     *
     * @param udParameters 用户方法参数
     * @return 参数返回的类型匹配的属性名
     */
    private Set<String> determinePropertyNames(Parameters udParameters) {
        // Worked cases: a single DTO parameter gives its filtered property names; a single Map
        // gives the domain property names; a single other parameter named "title" gives {"title"};
        // a single unnamed one gives the empty set. Several parameters a and b give {a, b}, and an
        // unnamed or repeated name throws. Zero parameters give the empty set.
        if (1 == udParameters.size()) {
            Parameter udParameter = udParameters.iterator().next();
            Class<?> udParameterType = udParameter.getType();
            // DTO 类型
            if (ClassUtils.isDtoClass(udParameterType)) {
                return this.determineDtoPropertyNames(udParameterType);
            }
            // MAP 类型
            if (Map.class.isAssignableFrom(udParameterType)) {
                // A Map argument carries no property list of its own, so the domain type's
                // properties stand in for it; that set is empty when no domain type is known.
                return this.domainPropertyNames;
            }
            // 其他类型
            String name = udParameter.getName();
            if (null != name) {
                return Collections.singleton(name);
            }
            // 忽略其他情况
        } else if (1 < udParameters.size()) {
            // Being a HashSet, the iteration order here need not match parameter order. That order
            // later becomes the order of SET items and WHERE conditions.
            Set<String> udPropertyNames = new HashSet<>(udParameters.size());
            for (Parameter udParameter : udParameters) {
                String name = udParameter.getName();
                if (null == name) {
                    throwIllegalState(String.format("Cannot detect property name for the arg%s, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)", udParameter.getIndex()));
                }
                if (udPropertyNames.contains(name)) {
                    throwIllegalState(String.format("Found too many parameter names are '%s'", name));
                }
                udPropertyNames.add(name);
            }
            return udPropertyNames;
        }
        return NO_PROPERTY_NAMES;
    }

    /**
     * @param dtoType 自定义输出实体类型
     * @return 不会为 null 值
     */
    private Set<String> determineDtoPropertyNames(final Class<?> dtoType) {
        // Keeps the DTO properties whose derived column also belongs to the domain type. For
        // example, if the domain has bookName and the DTO has bookName and extra, and both
        // bookName properties map to the same column, only bookName is kept. Matching is by
        // column, so a DTO property with a different name but the same @Results column also
        // passes.
        if (null == dtoType || !ClassUtils.isDtoClass(dtoType)) {
            return NO_PROPERTY_NAMES; // not dtoClass
        }
        Set<String> classPropertyNames = this.getClassPropertyNames(dtoType);
        if (this.domainPropertyNames.isEmpty()) { // 找不到泛型将直接返回 DTO 字段名集合
            return classPropertyNames;
        }
        // Guava's transform returns a lazy view, so every contains() call below recomputes the
        // domain columns through determineColumnName.
        Collection<String> allowedColumnNames = Collections2.transform(this.domainPropertyNames, new Function<String, String>() {

            @Override
            public String apply(String input) {
                return XmlSqlSourceCreator.this.determineColumnName(input);
            }
        });
        // 过滤掉非有效属性
        Set<String> allowedPropertyNames = new HashSet<>();
        // The result is a HashSet, so the order of the DTO's properties is not kept.
        for (String thePropertyName : classPropertyNames) {
            String theColumnName = this.determineColumnName(thePropertyName);
            if (allowedColumnNames.contains(theColumnName)) {
                allowedPropertyNames.add(thePropertyName);
            }
        }
        return allowedPropertyNames;
    }

    /**
     * 推断字段名称
     *
     * @param property 属性名称，不允许为 null 值
     * @return 不会为空值，数据库字段名称
     */
    private String determineColumnName(String property) {
        // Lookup order is @Results first, then each @ResultMap id present in the configuration,
        // then the naming strategy. Property names match ignoring case, and entries with an empty
        // or null column are skipped. For example, @Result(property="title", column="book_title")
        // maps "Title" to book_title.
        if (this.mapperMethod.isAnnotationPresent(Results.class)) {
            for (Result result : this.mapperMethod.getAnnotation(Results.class).value()) {
                if (property.equalsIgnoreCase(result.property())) {
                    if (!result.column().isEmpty()) {
                        return result.column();
                    }
                }
            }
        }
        // Result map ids not registered in the configuration yet are skipped silently and the
        // naming strategy is used instead.
        if (this.mapperMethod.isAnnotationPresent(ResultMap.class)) {
            for (String resultMapId : this.mapperMethod.getAnnotation(ResultMap.class).value()) {
                if (this.configuration.hasResultMap(resultMapId)) {
                    org.apache.ibatis.mapping.ResultMap rm = this.configuration.getResultMap(resultMapId);
                    for (ResultMapping resultMapping : rm.getResultMappings()) {
                        String column = resultMapping.getColumn();
                        if (property.equalsIgnoreCase(resultMapping.getProperty())) {
                            if (null != column && !column.isEmpty()) {
                                return column;
                            }
                        }
                    }
                }
            }
        }
        // The strategy is the final fallback, so every property resolves to some column name.
        return this.sqlNamingStrategy.toColumnName(property);
    }

    /**
     * 获取模板 Sql 表名称
     *
     * @return 不会为 null 值
     */
    protected String determineSqlTable() {
        // A non-blank table() on @SmartDefinition is returned exactly as written, with no prefix.
        // Otherwise the strategy's name gets the configured prefix; for example, prefix "t_" and
        // strategy name "book" give "t_book".
        Class<?> declaringInterface = this.metadata.getDeclaringInterface();
        SmartDefinition annotation = declaringInterface.getAnnotation(SmartDefinition.class);
        if (null != annotation && StringUtils2.hasText(annotation.table())) {
            return annotation.table();
        }
        Properties variables = null != this.configuration.getVariables() ? this.configuration.getVariables() : new Properties();
        // "tablePrefix" wins; "table-prefix" is consulted only when the first is absent.
        String prefix = variables.getProperty("tablePrefix", variables.getProperty("table-prefix"));
        String tableName = this.sqlNamingStrategy.toTableName(declaringInterface);
        return null != prefix ? prefix + tableName : tableName;
    }

    @Override
    public String createStatement() {
        // Returns plain SQL with the real table name, without the <script> wrapper and without the
        // debug log that complete() produces.
        return this.createStatement(this.statement).replace(TABLE_PLACEHOLDER, this.determineSqlTable());
    }

    /**
     * @return 不会为 null 值
     */
    @Override
    public SqlCommandType getSqlCommandType() {
        // The checks run in the same order as createStatement's dispatch, so the command type
        // always matches the builder used. Count and plain queries both report SELECT.
        if (this.statement.isInsert()) return SqlCommandType.INSERT;
        if (this.statement.isDelete()) return SqlCommandType.DELETE;
        if (this.statement.isUpdate()) return SqlCommandType.UPDATE;
        return SqlCommandType.SELECT;
    }

    @Override
    public SqlSource createSqlSource(Class<?> parameterType) {
        // The unreplaced text is passed on because complete() performs the $TABLE$ substitution
        // itself.
        return this.complete(this.createStatement(this.statement), parameterType);
    }

    // 执行完成
    protected SqlSource complete(String statement, Class<?> parameterType) {
        if (null != statement) {
            // The table is resolved at this point, so the annotation or configuration variables in
            // effect at build time are used.
            String sql = statement.replace(TABLE_PLACEHOLDER, this.determineSqlTable());
            this.doStatementCompleted(this.getSqlCommandType(), sql);
            // XMLLanguageDriver parses text starting with <script> as XML, which is what lets the
            // <if>, <set>, <trim> and <foreach> tags written by the builders take effect.
            String script = String.format("<script>%s</script>", sql);
            return new SmartSqlSource(this.metadata.getDeclaringInterface(), this.mapperMethod, this.languageDriver.createSqlSource(this.configuration, script, parameterType));
        }
        return null;
    }

    /**
     * @param sql 不允许为空值
     */
    private void doStatementCompleted(SqlCommandType sqlCommandType, String sql) {
        // Builds a mapper-XML-shaped element only for the debug log. replaceAll("^|\n", "\n    ")
        // indents every line, the first included; for example, "SELECT\nFROM t" becomes "\n
        // SELECT\n    FROM t".
        String theTagName = sqlCommandType.name().toLowerCase(Locale.ROOT);
        String statement;
        if (SqlCommandType.SELECT.equals(sqlCommandType)) {
            // Only SELECT elements show resultType, taken from the return component class.
            statement = String.format("<%s id=\"%s\" resultType=\"%s\">%s\n</%s>", theTagName, this.mapperMethod.getName(), this.returnClass.getName(), sql.replaceAll("^|\n", "\n    "), theTagName);
        } else {
            statement = String.format("<%s id=\"%s\">%s\n</%s>", theTagName, this.mapperMethod.getName(), sql.replaceAll("^|\n", "\n    "), theTagName);
        }

        logDebugUsingMybatis(String.format("==> Smarting:"
                + "\n======== Smarting [[ ========"
                + "\n%s"
                + "\n======== ]] Smarting ========", statement));
    }

    private String createStatement(StatementSource statement) {

        // Dispatch follows the same insert, delete, update order as getSqlCommandType, and
        // anything else is built as a query.
        Parameters udParameters = this.parameters;
        if (statement.isInsert()) {
            return this.doCreateInsertStatement(statement, udParameters);
        }
        if (statement.isDelete()) {
            return this.doCreateDeleteStatement(statement, udParameters);
        }
        if (statement.isUpdate()) {
            return this.doCreateUpdateStatement(statement, udParameters);
        }
        return this.doCreateQueryStatement(statement, udParameters);
    }

    // String insert(T book) [ BookMapper ]
    private String doCreateInsertStatement(StatementSource statement, Parameters udParameters) {

        // INSERT INTO xxx 必须有且仅有 1 个参数才可以用来作为自动插入数据
        if (1 != udParameters.size()) {
            // Exactly one parameter is required, whether a DTO, a Map or a single named value.
            throwIllegalState("missing parameters or too many parameters, do you want to implement it yourself?");
        }

        // 取方法参数名（参数名通常与字段名对应）
        Set<String> udPropertyNames = this.determinePropertyNames(udParameters);
        if (udPropertyNames.isEmpty()) {
            throwIllegalState("unable to detect field names to insert, do you want to implement it yourself?");
        }

        // VALUES (...)
        StringBuilder buff = new StringBuilder();
        buff.append("INSERT INTO ").append(TABLE_PLACEHOLDER).append("(\n");
        // offset marks where the first item begins, so the separator is written only before the
        // second and later items.
        int offset = buff.length();
        for (String udPropertyName : udPropertyNames) {
            if (offset < buff.length()) {
                buff.append(", \n"); // VALUES 的左边
            }
            buff.append("  ").append(this.determineColumnName(udPropertyName));
        }
        buff.append("\n) VALUES (\n");
        offset = buff.length();
        // This loop walks the same set as the column loop, so the nth value placeholder always
        // lines up with the nth column. For example, {title, price} yields "(\n  title, \n
        // price\n) VALUES (\n  #{title}, \n  #{price}\n)" when the columns equal the names.
        for (String udPropertyName : udPropertyNames) {
            if (offset < buff.length()) {
                buff.append(", \n"); // VALUES 的右边
            }
            buff.append("  ").append("#{").append(udPropertyName).append("}");
        }
        buff.append("\n)");
        return buff.toString();
    }

    // void deleteById(T book) [ BookMapper ]
    private String doCreateDeleteStatement(StatementSource statement, Parameters udParameters) {
        // The criteria parsed from the method name are tried first. where() returns how many
        // characters it appended, and zero means none were parsed.
        StringBuilder sql = new StringBuilder();

        this.delete(sql, TABLE_PLACEHOLDER);

        // 不能解析则猜测用户可能需要使用方法名参数按 AND 进行过滤
        if (0 >= this.where(sql, statement, udParameters)) {
            // Fallback: the parameters themselves become AND-ed equality filters.
            Set<String> udParameterPropertyNames = this.determinePropertyNames(udParameters);
            // Conditions become optional <if> tests only for a single parameter that yields zero
            // or several property names, such as a DTO or a Map. A DTO with exactly one matching
            // property gets a plain condition.
            boolean optional = 1 == udParameters.size() && 1 != udParameterPropertyNames.size();

            // 只有参数个数为 1 时可以猜测主键
            if (1 == udParameters.size() && udParameterPropertyNames.isEmpty()) {
                // For example, deleteById(Long id) compiled without parameter names yields no
                // names; Long is id-like when no id type is declared, so the filter becomes "id =
                // #{id}".
                Parameter uniqueParameter = udParameters.iterator().next();
                if (!Map.class.isAssignableFrom(uniqueParameter.getType())) { // 按 id 规则删除
                    if (this.maybeId(uniqueParameter.getType())) {
                        optional = false;
                        udParameterPropertyNames = Collections.singleton(ID_PROPERTY_NAME);
                    }
                }
            }

            // A Map parameter with no known domain type, or a non-id single value without a name,
            // ends here.
            if (udParameterPropertyNames.isEmpty()) {
                throwIllegalState("Cannot detect sql filtering criteria, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)");
            }

            // An empty set would add no WHERE at all; the check above prevents an unconditional
            // DELETE from being generated.
            this.where(sql, udParameterPropertyNames, optional);
        }

        // Closes any OR grouping parentheses left open by the parsed criteria.
        return this.toSqlString(sql);
    }

    private String doCreateQueryStatement(StatementSource statement, Parameters udParameters) {

        StringBuilder sql = new StringBuilder();

        Parameter offsetParameter = null;
        Parameter limitParameter = null;

        // 分页
        boolean isUsingLimit = statement.isUsingLimit();
        // Paging reads trailing primitive int parameters. In (String author, int offset, int
        // limit), the offset is at index 1 and the limit at index 2. In (String author, int
        // limit), the String at index 1 is rejected as an offset, so only the limit is used.
        // Integer is not accepted.
        if (isUsingLimit) {
            if (udParameters.isEmpty()) {
                throwIllegalState("no enough parameters for limit");
            }
            // An offset is looked for only when there are at least two parameters.
            offsetParameter = 1 < udParameters.size() ? udParameters.getParameter(udParameters.size() - 2) : null;
            offsetParameter = null != offsetParameter && int.class.equals(offsetParameter.getType()) ? offsetParameter : null; // offset 参数必须是 int 类型
            // The last parameter must be the limit; otherwise the paging form cannot match.
            limitParameter = udParameters.getParameter(udParameters.size() - 1);
            if (!int.class.equals(limitParameter.getType())) {
                throwIllegalState(String.format("UsingLimit can't matches 'method(...[, int offset], int limit)' for %s", this.mapperMethod));
            }
        }
        // 分页产生了 1-2 个参数
        int limitParameterCount = null != offsetParameter ? 2 : (null != limitParameter ? 1 : 0);

        // Explicitly named subject properties drive the selected columns.
        Set<String> queryPropertyNames = com.github.welrobex.mybatis.util.Collections2.newImmutableSet(statement.getSubjectNames());

        // count 方法
        if (statement.isCountProjection()) {
            // COUNT takes at most one property. With none, it counts the literal 1.
            if (1 < queryPropertyNames.size()) {
                throwIllegalState("The count function cannot be used for multiple column, found property names: '%s'", queryPropertyNames);
            }
            // "1" is not a Java identifier, so select() writes it verbatim instead of mapping it
            // to a column.
            if (queryPropertyNames.isEmpty()) {
                queryPropertyNames = Collections.singleton("1");
            }
            // For example, with distinct=false this yields "SELECT \n    COUNT(1)\nFROM $TABLE$",
            // and with distinct and property title it yields "SELECT \n    COUNT(DISTINCT title)".
            this.select(sql, queryPropertyNames, statement.isDistinct(), "COUNT").from(sql, TABLE_PLACEHOLDER);
        } else {
            // 只有未指定查询属性时才去检测实体类
            queryPropertyNames = !queryPropertyNames.isEmpty() ? queryPropertyNames : this.determineDtoPropertyNames(this.returnClass);
            // Column detection from the return type works only when it is a DTO class sharing
            // columns with the domain type, or when no domain type is known.
            if (queryPropertyNames.isEmpty()) { // 当前不能检测返回值类型
                throwIllegalState("unable to detect the field names to be query (%s)", statement.getSource());
            }

            // 普通 SELECT 查询方法
            this.select(sql, queryPropertyNames, statement.isDistinct(), null).from(sql, TABLE_PLACEHOLDER);

        }

        // The paging parameter count is passed so that, in positional mode, those trailing
        // arguments are not counted as extra parameters.
        if (0 >= this.where(sql, statement, udParameters, limitParameterCount)) {
            if (!udParameters.isEmpty()) {
                // The same fallback as for delete: parameter names become equality filters,
                // optional only for a single parameter yielding zero or several names.
                Set<String> udParameterPropertyNames = this.determinePropertyNames(udParameters);
                // For example, a Map argument with properties a and b makes both conditions
                // optional.
                boolean optional = 1 == udParameters.size() && 1 != udParameterPropertyNames.size();
                if (udParameterPropertyNames.isEmpty() && 1 == udParameters.size()) {
                    Parameter uniqueParameter = udParameters.iterator().next();
                    // For a Map argument, filtering uses the properties the query returns, and
                    // each condition is skipped when its key is missing or empty.
                    if (Map.class.isAssignableFrom(uniqueParameter.getType())) {// 按返回值类型做属性过滤
                        optional = true;
                        udParameterPropertyNames = this.determineDtoPropertyNames(this.returnClass);
                    } else {
                        // 按 id 规则查询
                        if (this.maybeId(uniqueParameter.getType()) && queryPropertyNames.contains(ID_PROPERTY_NAME)) {
                            // The id rule applies only when "id" is among the selected property
                            // names; here the query property names are compared, not columns.
                            optional = false;
                            udParameterPropertyNames = Collections.singleton(ID_PROPERTY_NAME);
                        } else {
                            throwIllegalState(String.format("The filter criteria may be an ID, but the properties in the return type does not contains the '%s' property", ID_PROPERTY_NAME));
                        }
                    }
                }
                // Reached when the Map branch above finds no return-type properties.
                if (udParameterPropertyNames.isEmpty()) {
                    throwIllegalState("Cannot detect sql filtering criteria, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)");
                }
                this.where(sql, udParameterPropertyNames, optional);
            }
        }

        // Closes OR groups before ORDER BY and LIMIT are appended, since those must follow the
        // closing bracket. orderBy calls this again, and the second call finds the text already
        // balanced.
        this.toSqlString(sql);

        // orderBy writes nothing when the statement declares no ordering.
        this.orderBy(sql, statement.orderBy());

        // LIMIT #{offset}, #{limit}
        if (null != limitParameter) {
            // Falls back to MyBatis's generic names, which are numbered from 1; for example, an
            // unnamed limit at index 2 becomes "param3".
            String limitParameterName = this.determineName(limitParameter, udParameters.size() - 1);
            if (null != offsetParameter) {
                String offsetParameterName = this.determineName(offsetParameter, udParameters.size() - 2);
                // The comma form puts the offset first and the row count second.
                sql.append("\r\nLIMIT #{").append(offsetParameterName).append("}, #{").append(limitParameterName).append("}");
            } else {
                sql.append("\r\nLIMIT #{").append(limitParameterName).append("}");
            }
        }

        return sql.toString();
    }

    /**
     * index is the zero-based parameter position; null comes back only for a null parameter.
     */
    private String determineName(Parameter parameter, int index) {
        if (null != parameter) {
            return null != parameter.getName() ? parameter.getName() : "param" + (index + 1);
        }
        return null;
    }

    /**
     * Four cases follow: both subject and criteria names, only subject names, only criteria names,
     * or neither. In the last case everything except "id" is updated WHERE id = #{id}.
     */
    private String doCreateUpdateStatement(StatementSource statement, Parameters udParameters) {
        StringBuilder sql = new StringBuilder();

        // 获取方法参数名称
        String[] udStatementUpdateNames = statement.getSubjectNames();
        // In a name like updateStatusByStatus, the subject names are the part before the criteria
        // and the criteria names the part after.
        String[] udStatementCriteriaNames = statement.getCriteriaNames();
        Set<String> udUpdatePropertyNames = com.github.welrobex.mybatis.util.Collections2.newImmutableSet(udStatementUpdateNames);
        Set<String> udCriteriaPropertyNames = com.github.welrobex.mybatis.util.Collections2.newImmutableSet(udStatementCriteriaNames);
        Set<String> udParameterPropertyNames = this.determinePropertyNames(udParameters);

        // 同时声明了更新属性与过滤条件属性
        if (!udUpdatePropertyNames.isEmpty() && !udCriteriaPropertyNames.isEmpty()) {

            // The overlap is the set of properties named on both sides, such as status in
            // updateStatusByStatus.
            Set<String> udConflictPropertyNames = new HashSet<>(udUpdatePropertyNames);
            udConflictPropertyNames.retainAll(udCriteriaPropertyNames);
            // With no overlap, the SET values and the WHERE values can keep the property names
            // themselves.
            if (udConflictPropertyNames.isEmpty()) {

                this.update(sql, TABLE_PLACEHOLDER)
                        .set(sql, udUpdatePropertyNames, false);

                this.where(sql, statement, udParameters);

            } else if (udStatementUpdateNames.length + udStatementCriteriaNames.length != udParameters.size()) {
                throwIllegalState("no en");
            } else {
                // 取属性与参数的对应关系
                Map<String, String> udUpdatePropertyAliases = this.determinePropertyAliases(udStatementUpdateNames, udParameters, 0, udConflictPropertyNames);
                // Criteria take the parameters after the update ones. For example, (String
                // newStatus, String oldStatus) gives SET status = #{newStatus} WHERE status =
                // #{oldStatus}.
                Map<String, String> udCriteriaPropertyAliases = this.determinePropertyAliases(udStatementCriteriaNames, udParameters, udStatementUpdateNames.length, udConflictPropertyNames);

                // The SET items are never optional here, so every named column is always written.
                this.update(sql, TABLE_PLACEHOLDER)
                        .set(sql, udUpdatePropertyNames, udUpdatePropertyAliases, false);

                this.where(sql, statement, udParameters, udCriteriaPropertyAliases, 0);
            }

        } else if (!udUpdatePropertyNames.isEmpty()) {

            // Copied because determinePropertyNames may return an unmodifiable set. The parameter
            // names left after removing the update properties become the WHERE equality filters.
            Set<String> detectedCriteriaPropertyNames = new HashSet<>(udParameterPropertyNames);
            for (String udUpdatePropertyName : udUpdatePropertyNames) {
                if (!udParameterPropertyNames.contains(udUpdatePropertyName)) {
                    throwIllegalState(String.format("Update property '%s' cannot be found in the parameters", udUpdatePropertyName));
                }
                detectedCriteriaPropertyNames.remove(udUpdatePropertyName);
            }
            if (detectedCriteriaPropertyNames.isEmpty()) {
                throwIllegalState("Cannot detect sql filtering criteria");
            }

            // For updateTitle(Long id, String title), the criteria become {id}, giving "<set>…
            // title = #{title},…</set>\nWHERE id = #{id}".
            boolean optional = false;
            if (1 == udParameters.size()) {
                Class<?> udParameterType = udParameters.iterator().next().getType();
                // A single Map or DTO makes each SET item conditional on its value being non-null.
                optional = Map.class.isAssignableFrom(udParameterType) || ClassUtils.isDtoClass(udParameterType);
            }

            this.update(sql, TABLE_PLACEHOLDER)
                    .set(sql, udUpdatePropertyNames, optional)
                    .where(sql, detectedCriteriaPropertyNames, false);

        } else if (!udCriteriaPropertyNames.isEmpty()) {

            // Mirror of the previous case: the parameter names left after removing the criteria
            // properties become the SET list.
            Set<String> detectedUpdatePropertyNames = new HashSet<>(udParameterPropertyNames);
            for (String udCriteriaPropertyName : udCriteriaPropertyNames) {
                if (!udParameterPropertyNames.contains(udCriteriaPropertyName)) {
                    throwIllegalState("Filtering criteria property '%s' cannot be found in the parameters", udCriteriaPropertyName);
                }
                detectedUpdatePropertyNames.remove(udCriteriaPropertyName);
            }
            if (detectedUpdatePropertyNames.isEmpty()) {
                throwIllegalState("Cannot detect sql update property names");
            }

            // Unlike the subject-only case, a DTO argument keeps plain SET items and only a Map
            // makes them optional.
            boolean optional = 1 == udParameters.size() && Map.class.isAssignableFrom(udParameters.iterator().next().getType());

            this.update(sql, TABLE_PLACEHOLDER)
                    .set(sql, detectedUpdatePropertyNames, optional);
            this.where(sql, statement, udParameters);


        } else {

            // 提取排除 id 属性后剩余的属性作为更新属性，使用 ID = PK 进行检索
            Set<String> detectedUpdatePropertyNames = new HashSet<>(udParameterPropertyNames);
            // remove() returns false when "id" is not among the parameter names, and that is
            // reported as missing filtering criteria.
            if (!detectedUpdatePropertyNames.remove(ID_PROPERTY_NAME)) { // 取主键参数
                throwIllegalState("Cannot detect sql filtering criteria");
            } else if (1 == udParameters.size()) {
                Class<?> udParameterType = udParameters.iterator().next().getType();
                // For a Map argument, the type of the id value cannot be checked ahead of time.
                if (!Map.class.isAssignableFrom(udParameterType)) {
                    // 得到实体中主键类型
                    Reflector reflect = this.configuration.getReflectorFactory().findForClass(udParameterType);
                    // A DTO argument must expose a readable id property whose type passes maybeId.
                    if (!reflect.hasGetter(ID_PROPERTY_NAME) || !this.maybeId(reflect.getGetterType(ID_PROPERTY_NAME))) {
                        throwIllegalState("Cannot detect sql update property names");
                    } // OK
                }
            } else {
                // With several parameters, one of them must be named exactly "id" and have an
                // id-like type.
                Parameter idParameter = udParameters.getParameter(ID_PROPERTY_NAME);
                if (null == idParameter || !this.maybeId(idParameter.getType())) {
                    throwIllegalState("Cannot detect sql update property names");
                }
            }
            // A parameter set holding only an id leaves nothing to update.
            if (detectedUpdatePropertyNames.isEmpty()) {
                throwIllegalState("Cannot detect sql update property names");
            }

            // A single Map makes each SET item skip null values.
            boolean optional = 1 == udParameters.size() && Map.class.isAssignableFrom(udParameters.iterator().next().getType());

            // The WHERE on id is never optional, so the update always targets one id.
            this.update(sql, TABLE_PLACEHOLDER)
                    .set(sql, detectedUpdatePropertyNames, optional)
                    .where(sql, Collections.singleton(ID_PROPERTY_NAME), false);
        }

        return this.toSqlString(sql);
    }

    /**
     * Pairs the names with parameters by position, starting at next. Overlapping properties are
     * aliased to the parameter's name; any other name must equal its parameter's name. For
     * example, names [title] at next 0 against a parameter named name throws "title can not
     * matches arg0(name)".
     */
    private Map<String, String> determinePropertyAliases(String[] udPropertyNames, Parameters udParameters, int next, Set<String> allowedPropertyNames) {
        Map<String, String> udPropertyAliases = new HashMap<>();
        for (int i = 0; i < udPropertyNames.length; i++) {
            String udPropertyName = udPropertyNames[i];
            // This relies on the caller having checked that the name counts add up to the
            // parameter count.
            Parameter udParameter = udParameters.getParameter(next + i);
            String udPropertyAlias = udParameter.getName();
            // Only overlapping properties get aliases; the others keep their own names as value
            // names.
            if (allowedPropertyNames.contains(udPropertyName)) {
                udPropertyAliases.put(udPropertyName, udPropertyAlias);
            } else if (!udPropertyName.equals(udPropertyAlias)) {
                throwIllegalState("%s can not matches arg%s(%s)", udPropertyName, udParameter.getIndex(), udPropertyAlias);
            }
        }
        return udPropertyAliases;
    }

    // 生成 WHERE 语句，返回追加的 SQL 长度
    private int where(StringBuilder sql, StatementSource statement, Parameters udParameters) {
        // The two- and three-argument forms use no aliases, and the two-argument form also allows
        // no trailing extra parameters.
        return this.where(sql, statement, udParameters, Collections.<String, String>emptyMap(), 0);
    }

    private int where(StringBuilder sql, StatementSource statement, Parameters udParameters, int varargs) {
        return this.where(sql, statement, udParameters, Collections.<String, String>emptyMap(), varargs);
    }


    // 参数 varargs 用于发现若有比 SQL WHERE 预期更多的自定义参数时将悄悄地忽略它们，而不是抛出异常
    private int where(StringBuilder sql, StatementSource statement, Parameters udParameters, Map<String, String> propertyAliases, int varargs) {
        // The names come from Parameters itself; how names are derived is decided there.
        Set<String> theParameterNames = com.github.welrobex.mybatis.util.Collections2.newImmutableSet(udParameters.getParameterNames(false), true);

        boolean hasOneToMany = hasOneToMany(statement);

        // Multi-argument criteria such as BETWEEN must bind positionally; explicit names are
        // rejected unless actual parameter names are in use, and updates reject such criteria
        // outright.
        if (hasOneToMany && !theParameterNames.isEmpty() && !this.configuration.isUseActualParamName()) throwIllegalState("Multi-valued property can only match by index, but found @Param");
        else if (statement.isUpdate() && hasOneToMany) throwIllegalState("Multi-valued property not supported update");

        // Positional paramN binding is used for non-updates that have a multi-argument criterion,
        // or that have several parameters with no names at all. Updates always bind by name.
        boolean useArgN = !statement.isUpdate() && (hasOneToMany || theParameterNames.isEmpty() && 1 < udParameters.size());
        int next = 0;
        int offset = sql.length();
        // Each OR group's criteria are joined with AND by and(); or() closes the previous group
        // and opens the next. The first group's opening bracket is added later by toSqlString.
        for (StatementSource.OrGroup orGroup : statement.where()) {
            if (offset < sql.length()) {
                or(sql); // OR 左侧
            }
            for (CriterionSource criterion : orGroup) {
                next += and(sql, criterion, useArgN, theParameterNames, udParameters, next, propertyAliases);
            }
        }

        // In positional mode every parameter except the trailing varargs must be consumed. For
        // example, findByAgeBetween(int a, int b, int limit) consumes 2 against 3 - 1 and passes.
        if (useArgN) {
            if (next < udParameters.size() - varargs) {
                throwIllegalState(String.format("too many parameters, expected %s, actual value %s", next, udParameters.size() - varargs));
            }
        }

        // Zero means the statement declared no criteria, which callers use to trigger their
        // fallback filters.
        return sql.length() - offset;
    }

    /**
     * Returns true as soon as any criterion in any OR group takes more than one argument, such as
     * BETWEEN with two.
     */
    private boolean hasOneToMany(StatementSource statement) {
        // 检测是否有 1 对多匹配
        for (StatementSource.OrGroup or : statement.where()) {
            for (CriterionSource criterion : or) {
                if (1 < criterion.getType().getNumberOfArguments()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends one criterion and returns how many arguments it consumed, which the caller adds to
     * next so positional names advance. For example, price GREATER_THAN at next 1 in positional
     * mode yields "price <![CDATA[ > ]]> #{param2}" and returns 1.
     */
    private int and(StringBuilder sql, CriterionSource criterion, boolean useArgN, Set<String> theParameterNames, Parameters udParameters, int next, Map<String, String> propertyAliases) {
        CriterionSource.Type type = criterion.getType();
        final String thePropertyName = criterion.getProperty();
        String theColumnName = this.determineColumnName(thePropertyName);
        // An alias set up for overlapping update properties replaces the property name as the
        // value name.
        final String theValueName = propertyAliases.containsKey(thePropertyName) ? propertyAliases.get(thePropertyName) : thePropertyName;

        String value;
        // In named mode, the value name must resolve to a parameter or, for a lone DTO argument,
        // to one of its properties.
        if (!useArgN) {

            // 如果不能按照参数顺序匹配，那么参数名必须能找到; criteria that take no argument need none.
            if (0 < type.getNumberOfArguments() && !theParameterNames.isEmpty() && !theParameterNames.contains(theValueName)) {
                // A single parameter skips the name check, so a lone value can be bound under the
                // property's name.
                if (1 != udParameters.size()) {
                    if (this.configuration.isUseActualParamName() && Jdk.parameterExists) {
                        throwIllegalState(String.format("no @Param(\"%s\") found, parameter names %s found (useActualParamName = true)", theValueName, theParameterNames));
                    }
                    throwIllegalState(String.format("no @Param(\"%s\") found", theValueName));
                }
            }

            // For a lone non-DTO argument only the argument count is checked. A lone DTO must have
            // the property, using the same @NoSmart filtering as everywhere else.
            if (1 == udParameters.size()) {
                Class<?> udParameterType = udParameters.iterator().next().getType();
                if (!ClassUtils.isDtoClass(udParameterType)) {
                    if (type.getNumberOfArguments() > udParameters.size() - next) throwIllegalState("no enough parameters for %s", theValueName);
                } else if (!this.getClassPropertyNames(udParameterType).contains(theValueName)) throwIllegalState("not found property '%s' in %s", theValueName, udParameterType.getName());
            } else if (type.getNumberOfArguments() > udParameters.size() - next) throwIllegalState("no enough parameters for %s", theValueName);

            // Criteria that take no argument, such as IS_NULL, carry no value name.
            value = 0 < type.getNumberOfArguments() ? theValueName : null;

        } else {
            // Positional mode names the argument by its position; running out of parameters throws
            // with the supplied message.
            value = 0 == type.getNumberOfArguments() ? null : this.argN(udParameters, next, String.format("no enough parameters to match '%s' when trying to match using 'paramN'", theValueName));
        }

        switch (type) {
            // Multi-argument criteria force positional mode for non-updates and are rejected for
            // updates, so named mode ends here with an exception.
            case BETWEEN:
                if (!useArgN) {
                    throwIllegalState("只能按照顺序进行匹配");
                }
                // The second bound is the next parameter; at next 0 this yields "age BETWEEN
                // #{param1} AND #{param2}".
                String value2 = this.argN(udParameters, next + 1, String.format("try use 'paramN' but BETWEEN 2nd parameter for '%s' not found", theValueName));
                this.and(sql, String.format("%s BETWEEN #{%s} AND #{%s}", theColumnName, value, value2));
                break;
            case GREATER_THAN:
            case AFTER:
                // CDATA keeps < and > from being read as XML markup inside the <script> text.
                this.and(sql, String.format("%s <![CDATA[ > ]]> #{%s}", theColumnName, value));
                break;
            case GREATER_THAN_EQUAL:
                this.and(sql, String.format("%s <![CDATA[ >= ]]> #{%s}", theColumnName, value));
                break;
            case LESS_THAN:
            case BEFORE:
                this.and(sql, String.format("%s <![CDATA[ < ]]> #{%s}", theColumnName, value));
                break;
            case LESS_THAN_EQUAL:
                this.and(sql, String.format("%s <![CDATA[ <= ]]> #{%s}", theColumnName, value));
                break;
            case IS_NULL:
                this.and(sql, String.format("%s IS NULL", theColumnName));
                break;
            case IS_NOT_NULL:
                this.and(sql, String.format("%s IS NOT NULL", theColumnName));
                break;
            case IN:
                // The value names the collection to iterate, and each element is bound as #{item}
                // in a parenthesised, comma-separated list.
                this.and(sql, String.format("%s IN <foreach item=\"item\" collection=\"%s\" separator=\",\" open=\"(\" close=\")\">#{item}</foreach>", theColumnName, value));
                break;
            case NOT_IN:
                this.and(sql, String.format("%s NOT IN <foreach item=\"item\" collection=\"%s\" separator=\",\" open=\"(\" close=\")\">#{item}</foreach>", theColumnName, value));
                break;
            case STARTING_WITH:
                // %% in the format becomes a literal %, so the database builds the pattern. For
                // example, prefix "ab" matches "ab%".
                this.and(sql, String.format("%s LIKE CONCAT(#{%s}, '%%')", theColumnName, value));
                break;
            case LIKE:
                // LIKE and NOT_LIKE pass the value through unchanged, so the caller supplies any
                // wildcards.
                this.and(sql, String.format("%s LIKE #{%s}", theColumnName, value));
                break;
            case ENDING_WITH:
                this.and(sql, String.format("%s LIKE CONCAT('%%', #{%s})", theColumnName, value));
                break;
            case CONTAINING:
                this.and(sql, String.format("%s LIKE CONCAT('%%', #{%s}, '%%')", theColumnName, value));
                break;
            case NOT_LIKE:
                this.and(sql, String.format("%s NOT LIKE #{%s}", theColumnName, value));
                break;
            case NOT_CONTAINING:
                this.and(sql, String.format("%s NOT LIKE CONCAT('%%', #{%s}, '%%')", theColumnName, value));
                break;
            // TRUE and FALSE compare against 1 and 0 and consume no argument.
            case TRUE:
                this.and(sql, String.format("%s = 1", theColumnName));
                break;
            case FALSE:
                this.and(sql, String.format("%s = 0", theColumnName));
                break;
            case SIMPLE_PROPERTY:
                this.and(sql, String.format("%s = #{%s}", theColumnName, value));
                break;
            case NEGATING_SIMPLE_PROPERTY:
                this.and(sql, String.format("%s <![CDATA[ <> ]]> #{%s}", theColumnName, value));
                break;
            case IS_EMPTY:
                this.and(sql, String.format("%s = ''", theColumnName));
                break;
            case IS_NOT_EMPTY:
                this.and(sql, String.format("%s <![CDATA[ <> ]]> ''", theColumnName));
                break;
            // Any keyword without a case here is rejected.
            default:
                throwIllegalState("Unsupported keyword %s", type);
        }

        // Zero-argument criteria return 0, so they do not advance the positional index.
        return type.getNumberOfArguments();
    }

    /**
     * index is zero-based and names are one-based: index 0 gives "param1". Past the end it throws,
     * so the generic return value never actually comes back.
     */
    private String argN(Parameters udParameters, int index, String message) {
        if (index < udParameters.size()) {
            return "param" + (index + 1);
        }
        return throwIllegalState(message);
    }

    /**
     * For aggregates the prefix is "SELECT " (7 characters) and items are comma-joined, then the
     * function and "(" are inserted at position since + 7. For example, distinct with title
     * becomes "SELECT \n    COUNT(DISTINCT title)". Without an aggregate, each column goes on its
     * own indented line.
     */
    private XmlSqlSourceCreator select(StringBuilder sql, Set<String> propertyNames, boolean distinct, String aggregateFn) {
        int since = sql.length();

        // With an aggregate, the single space makes the inserts at since + 7 land just after
        // "SELECT ".
        sql.append(distinct ? "SELECT DISTINCT" : "SELECT").append(null != aggregateFn ? " " : "\n");

        int offset = sql.length();
        for (String propertyName : propertyNames) {
            // Text that is not a Java identifier, such as "1" or an expression, is written
            // verbatim rather than mapped to a column.
            String field = !isJavaIdentifier(propertyName) ? propertyName : this.determineColumnName(propertyName);
            if (offset < sql.length()) {
                sql.append(null != aggregateFn ? "," : ",\n"); // , [SPACE]|[NEWLINE][INDENT]
            }
            sql.append(null != aggregateFn ? "" : "    ").append(field);
        }
        if (null != aggregateFn) { // create aggregate function
            // The inserts run in reverse so that the result reads "\n    COUNT(" and ends with
            // ")".
            sql.insert(since + 7, "(")
                    .insert(since + 7, aggregateFn)
                    .insert(since + 7, "\n    ")
                    .append(")")
            ;
        }

        return this;
    }

    // 判断是否为合法的 Java 标识符
    private boolean isJavaIdentifier(String property) {
        // For example, "" and "1" and "a.b" are false, while "book_title" is true.
        boolean illegal = property.isEmpty();
        for (int i = 0; i < property.length(); i++) {
            if (0 == i && !Character.isJavaIdentifierStart(property.charAt(i))) {
                return false;
            }
            if (0 < i && !Character.isJavaIdentifierPart(property.charAt(i))) {
                return false;
            }
        }
        return !illegal; // empty string
    }

    /**
     * The helpers return this so that builders can chain, as in update(...).set(...).where(...).
     */
    private XmlSqlSourceCreator from(StringBuilder sql, String table) {
        sql.append("\nFROM ").append(table);
        return this;
    }

    private XmlSqlSourceCreator update(StringBuilder sql, String table) {
        sql.append("UPDATE ").append(table);
        return this;
    }

    private XmlSqlSourceCreator delete(StringBuilder sql, String table) {
        sql.append("DELETE FROM ").append(table);
        return this;
    }

    private XmlSqlSourceCreator set(StringBuilder sql, Set<String> propertyNames, boolean optional) {
        return this.set(sql, propertyNames, Collections.<String, String>emptyMap(), optional);
    }

    /**
     * Items end with a comma; MyBatis's <set> tag drops the trailing comma and writes SET only
     * when some item remains. Optional items look like "\n  <if test=\"null != title\">title =
     * #{title},</if>".
     */
    private XmlSqlSourceCreator set(StringBuilder sql, Set<String> propertyNames, Map<String, String> propertyAliases, boolean optional) {
        Iterator<String> it = propertyNames.iterator();
        // Writing an empty <set> is refused, since it could not yield a valid UPDATE.
        if (!it.hasNext()) {
            throwIllegalState("no property names found!");
        }
        sql.append("\n<set>");
        while (it.hasNext()) {
            String thePropertyName = it.next();
            String theColumnName = this.determineColumnName(thePropertyName);
            String theValueName = propertyAliases.containsKey(thePropertyName) ? propertyAliases.get(thePropertyName) : thePropertyName;
            sql.append("  ");
            if (optional) {
                // The test skips only null; unlike optional WHERE conditions, an empty string is
                // still written.
                sql.append("\n  <if test=\"null != ").append(theValueName).append("\">");
            } else {
                sql.append("\n  ");
            }
            // Aliases change only the value placeholder; the column always comes from the property
            // name.
            sql.append(theColumnName).append(" = #{").append(theValueName)
                    .append(optional ? "},</if>" : "},");
        }
        sql.append("\n</set>");
        return this;
    }

    /**
     * Each raw criterion string is joined with AND through and(sql, String).
     */
    private XmlSqlSourceCreator where(StringBuilder sql, String... criteria) {
        for (String criterion : criteria) {
            this.and(sql, criterion);
        }
        return this;
    }

    private XmlSqlSourceCreator and(StringBuilder sql, String criterion) {
        // WHERE is added when the buffer contains none after position 0, so the first criterion
        // opens the clause.
        if (0 >= sql.lastIndexOf("WHERE")) {
            sql.append("\nWHERE ");
        }
        // This scans back past trailing whitespace to find the last real character.
        int index = sql.length() - 1;
        for (; -1 < index && Character.isWhitespace(sql.charAt(index)); index--) ;
        // These are up to the last five non-whitespace characters, enough to recognise WHERE, AND,
        // OR or "(".
        String tail = sql.substring(Math.max(0, index - 4), Math.max(0, index + 1));
        // No AND follows WHERE, AND, OR or an open bracket. For example, after ")\nOR (" the next
        // criterion is written directly, while after "a = #{a}" it is prefixed with " AND ".
        boolean useAnd = !tail.endsWith("WHERE") && !tail.endsWith("AND") && !tail.endsWith("OR") && !tail.endsWith("(");
        if (useAnd)
            sql.append(" AND ");
        sql.append(criterion);
        return this;
    }

    private XmlSqlSourceCreator or(StringBuilder sql) {
        // This closes the current OR group and opens the next; the matching first "(" and final
        // ")" come from toSqlString.
        sql.append(")\nOR (");
        return this;
    }

    private XmlSqlSourceCreator where(StringBuilder sql, Set<String> propertyNames, boolean optional) {
        return this.where(sql, propertyNames, Collections.<String, String>emptyMap(), optional);
    }

    private XmlSqlSourceCreator where(StringBuilder sql, Set<String> propertyNames, Map<String, String> propertyAliases, boolean optional) {
        Iterator<String> it = propertyNames.iterator();
        // WHERE is written only if there is at least one property, so an empty set adds nothing.
        // Optional conditions get it from the <trim> below, only when one of them applies.
        if (it.hasNext()) {
            sql.append(optional ? "\n" : "\nWHERE ");
        }

        int offset = sql.length();
        for (; it.hasNext(); ) {
            String thePropertyName = it.next();
            String theColumnName = this.determineColumnName(thePropertyName);
            // Aliases change only the value placeholder; the column always comes from the property
            // name.
            String theValueName = propertyAliases.containsKey(thePropertyName) ? propertyAliases.get(thePropertyName) : thePropertyName;

            if (!optional) {
                sql.append(theColumnName).append(" = #{").append(theValueName)
                        .append(it.hasNext() ? "} AND " : "}");
            } else {
                // Each optional condition starts with AND. The <trim> added below removes the
                // leading AND, so the WHERE clause stays valid whichever conditions are present.
                // Values that are null or empty strings are skipped; other values, 0 too, are kept.
                sql.append("    ").append("<if test=\"null != ").append(theValueName).append(" and !''.equals(").append(theValueName).append(")\">AND ").append(theColumnName).append(" = #{").append(theValueName)
                        .append(it.hasNext() ? "}</if>\n" : "}</if>");
            }
        }
        // offset < sql.length() holds only if some condition was written, so an empty set leaves
        // no empty trim tag. For {title} the output is "\n<trim prefix=\"WHERE\"
        // prefixOverrides=\"AND\">\n    <if …>AND title = #{title}</if>\n</trim>".
        if (optional && offset < sql.length()) {
            // The trim writes WHERE before the conditions that apply, and nothing when none does.
            sql.insert(offset, "<trim prefix=\"WHERE\" prefixOverrides=\"AND\">\n").append("\n</trim>");
        }
        return this;
    }

    /**
     * Closes the OR groups first so that ORDER BY lands outside them. Each key is mapped to a
     * column and each value, the direction, is appended as given.
     */
    private XmlSqlSourceCreator orderBy(StringBuilder sql, Iterable<Map.Entry<String, String>> orders) {
        this.toSqlString(sql);
        int offset = sql.length();
        for (Map.Entry<String, String> order : orders) {
            final String column = this.determineColumnName(order.getKey());
            if (offset < sql.length()) {
                sql.append(", ");
            }
            // For example, [(title, ASC), (id, DESC)] becomes "\nORDER BY title ASC, id DESC".
            sql.append(column).append(" ").append(order.getValue());
        }
        // With no entries nothing is written, not even ORDER BY.
        if (offset < sql.length()) {
            sql.insert(offset, "\nORDER BY ");
        }
        return this;
    }

    private String toSqlString(StringBuilder sql) {
        // Balances the OR grouping parentheses that or() leaves open. For example, "WHERE a =
        // #{a})\nOR (b = #{b}" becomes "WHERE (a = #{a})\nOR (b = #{b})". A second call finds the
        // text already balanced and changes nothing.
        int index = sql.lastIndexOf("WHERE");
        if (-1 < index) {
            // start is just past WHERE, and end skips the whitespace after it. The replacement
            // swaps that whitespace for " (" so that the first group opens immediately after
            // WHERE.
            int start = index + 5;
            int end = start;
            for (; end < sql.length() && Character.isWhitespace(sql.charAt(end)); end++) ;

            // The running balance of "(" and ")" after WHERE, so that the parentheses of an
            // IN (...) list are counted as a pair.
            int balance = 0, lowest = 0;
            for (int i = start; i < sql.length(); i++) {
                balance += '(' == sql.charAt(i) ? 1 : ')' == sql.charAt(i) ? -1 : 0;
                lowest = Math.min(lowest, balance);
            }
            // The opening parenthesis is added only when a ")" closes more than was opened, which
            // means the first OR group has no opening bracket yet.
            if (lowest < 0) {
                sql.replace(start, end, " (");
                balance++;
            }

            // A positive balance means the last OR group is still open, so a single ")" closes it;
            // an IN list alone balances to zero and adds nothing.
            if (0 < balance) {
                sql.append(")");
            }
        }
        return sql.toString();
    }

    private <T> T throwIllegalState(String message, Object... args) {
        IllegalStateException ex = new IllegalStateException(String.format(message, args));
        StackTraceElement[] elements = ex.getStackTrace();
        // Only the first element is overwritten; the rest of the trace is kept.
        elements[0] = new StackTraceElement(this.metadata.getDeclaringInterface().getName(), this.mapperMethod.getName(), this.metadata.getDeclaringInterface().getSimpleName() + ".java", 0);
        ex.setStackTrace(elements);
        throw ex;
    }

    /**
     * An inner class, so each instance keeps a reference to the creator that built it. Instances
     * come only from complete(), which lets holders of the SqlSource find the mapper interface and
     * method it was generated for.
     */
    public class SmartSqlSource implements SqlSource {

        private final Class<?> mapperInterface;
        private final Method mapperMethod;
        private final SqlSource delegate;

        private SmartSqlSource(Class<?> mapperInterface, Method mapperMethod, SqlSource delegate) {
            this.mapperInterface = mapperInterface;
            this.mapperMethod = mapperMethod;
            this.delegate = delegate;
        }

        /**
         * Binding is handed unchanged to the language driver's SqlSource.
         */
        @Override
        public BoundSql getBoundSql(Object parameters) {
            return this.delegate.getBoundSql(parameters);
        }

        public Class<?> getMapperInterface() {
            return mapperInterface;
        }

        public Method getMapperMethod() {
            return mapperMethod;
        }
    }

    /**
     * This runs once during class initialisation. It unions every provider's types, with
     * duplicates collapsing in the HashSet, and gives an empty set when no provider is registered.
     */
    private static Set<Class<?>> determineMybatisSpecialParameterTypes() {
        Set<Class<?>> parameterTypes = new HashSet<>();
        // ServiceLoader.load(Class) uses the thread context class loader, so providers must be
        // visible to it when this class is first initialised.
        for (SpecialParameterTypeProvider provider : ServiceLoader.load(SpecialParameterTypeProvider.class)) {
            Collections.addAll(parameterTypes, provider.getSpecialParameterTypes());
        }
        return parameterTypes;
    }
}
