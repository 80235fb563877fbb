/*
 * Generates MyBatis XML-script SQL for one mapper method from a StatementSource built from the
 * method's name, together with the method's parameters, its return component class and the table
 * and domain metadata. The constructor resolves the table name, the ID class and the domain setter
 * names, either from @SmartDefinition or from the generic arguments of SmartMapper.
 * createStatement and createSqlSource dispatch to an insert, delete, update or query builder. Each
 * builder appends text to a StringBuilder through the select, from, set, where, and and or
 * helpers, using the $TABLE$ placeholder, which is swapped for the real table at the end. complete
 * wraps the result in a <script> element for the XML language driver.
 */
package com.github.welrobex.mybatis.builder.spi;

import com.github.welrobex.mybatis.SmartDefinition;
import com.github.welrobex.mybatis.SmartMapper;
import com.github.welrobex.mybatis.builder.spi.internal.CriterionSource;
import com.github.welrobex.mybatis.builder.spi.internal.StatementSource;
import com.github.welrobex.mybatis.util.ClassUtils;
import com.github.welrobex.mybatis.util.Collections2;

import freework.reflect.Types;
import freework.util.StringUtils2;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.exceptions.ExceptionFactory;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.Jdk;
import org.apache.ibatis.reflection.MetaClass;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

public class XmlSqlSourceCreator implements SqlSourceCreator<XMLLanguageDriver> {
	// UD here means user defined
	public static final String TABLE_NAMING_STRATEGY_IMPL_KEY = "tableNamingStrategyImpl";
	public static final String TABLE_NAMING_STRATEGY_PREFIX_KEY = "tableNamingStrategyPrefix";
	/**
	 * Every builder writes this token in place of the table name, and it is replaced by the
	 * resolved table only in createStatement or complete.
	 */
	protected static final String TABLE_PLACEHOLDER = "$TABLE$";
	protected static final String ID_PROPERTY_NAME = "id";

	/**
	 * Shared empty result for an unknown domain class, a zero-parameter method or a type that is
	 * not a DTO; it is immutable, so callers must copy it before changing it.
	 */
	protected static final Set<String> NO_PROPERTY_NAMES = Collections.emptySet();
	protected static final Set<Class<?>> SPECIAL_PARAMETER_TYPES = Collections2.newImmutableSet( //
			RowBounds.class // 
			, ResultHandler.class //
	);

	protected final Log log;
	/**
	 * Unlike the other instance fields this is not final, but nothing shown reassigns it after
	 * construction.
	 */
	protected Class<?> mapperInterface;
	protected final Method mapperMethod;
	protected final Parameters parameters;
	protected final Class<?> returnClass;
	protected final StatementSource statement;

	/**
	 * the name of table, declared with the annotation {@link SmartDefinition} or determined by a
	 * {@link TableNamingStrategy}; the name of the {@link TableNamingStrategy} implementation can be configured in the
	 * property {@link #TABLE_NAMING_STRATEGY_IMPL_KEY} of the {@link org.apache.ibatis.session.Configuration
	 * configuration} variables, and a prefix of the table name in the property
	 * {@link #TABLE_NAMING_STRATEGY_PREFIX_KEY}.
	 */
	private final String table;
	/**
	 * ID domain class
	 */
	private final Class<?> idClass;
	/**
	 * names of domain
	 */
	private final Set<String> domainPropertyNames;
	/**
	 * Used only in complete, to turn the generated <script> text into a SqlSource.
	 */
	private final LanguageDriver languageDriver;

	/**
	 * getClassPropertyNames reads the reflector factory from this field, so it must be assigned
	 * before domainPropertyNames is computed.
	 */
	private final Configuration configuration;

	public XmlSqlSourceCreator( //
			Class<?> mapperInterface //
			, Method mapperMethod //
			, XMLLanguageDriver languageDriver //
			, Configuration configuration//
	) {
		// Set first, so that throwIllegalState below can name the method.
		this.mapperInterface = mapperInterface;
		this.mapperMethod = mapperMethod;
		SmartDefinition smartDefinition = mapperInterface.getAnnotation(SmartDefinition.class);
		String table = null;
		Class<?> idClass = null;
		Class<?> domainClass = null;
		if (null != smartDefinition) {
			table = smartDefinition.table();
			// Object.class is read as "not declared", so idClass and domainClass stay null and can
			// be filled from the SmartMapper type arguments.
			idClass = !Object.class.equals(smartDefinition.idClass()) ?  //
					smartDefinition.idClass() : null;
			domainClass = !Object.class.equals(smartDefinition.domainClass()) ? //
					smartDefinition.domainClass() : null;
		}
		// If the mapper is neither annotated nor a SmartMapper, both classes stay null.
		// domainPropertyNames is then empty, and maybeId falls back to the primitive and java.* check.
		if (null == idClass || null == domainClass) {
			if (SmartMapper.class.isAssignableFrom(mapperInterface)) {
				// The first type parameter of SmartMapper is resolved as the domain type and the
				// second as the ID type, against the concrete mapper interface.
				TypeVariable<Class<SmartMapper>>[] typeParameters = SmartMapper.class.getTypeParameters();
				Type idType = Types.resolveType(typeParameters[1], mapperInterface);
				Type domainType = Types.resolveType(typeParameters[0], mapperInterface);
				if (null == idClass) {
					// A parameterized argument such as List<Long> is reduced to its raw class; a
					// type variable or wildcard that resolves to neither form aborts construction.
					idClass = Types.isClass(idType) ? Types.toClass(idType) //
							: Types.isParameterizedType(idType) ? (Class<?>) Types.toParameterizedType(idType).getRawType() //
							: throwIllegalState("idClass not found");
				}
				if (null == domainClass) {
					domainClass = Types.isClass(domainType) ? Types.toClass(domainType) //
							: Types.isParameterizedType(domainType) ? (Class<?>) Types.toParameterizedType(domainType)
									.getRawType() //
							: throwIllegalState("domainClass not found");
				}
			}
		}

		// An empty table in the annotation means the same as no annotation, so the naming strategy
		// decides.
		if (null == table || table.isEmpty())
			table = getTableName(domainClass, mapperInterface, configuration);

		// The logger name is the fully qualified statement id, with the configuration's log prefix
		// put in front when one is set.
		this.log = getStatementLog(configuration, mapperInterface.getCanonicalName() + "." + mapperMethod.getName());
		this.parameters = new Parameters(mapperMethod, mapperInterface, configuration, SPECIAL_PARAMETER_TYPES);
		this.returnClass = getReturnComponentClass(mapperMethod, mapperInterface);
		this.configuration = configuration;
		this.languageDriver = languageDriver;
		this.statement = new StatementSource(mapperMethod.getName());
		this.table = table;

		this.idClass = idClass;
		// For a null domain class this is the empty set, which later turns off the DTO-to-domain
		// intersection.
		this.domainPropertyNames = getClassPropertyNames(domainClass);
	}

	private static Log getStatementLog(Configuration configuration, String statementId) {
		return LogFactory.getLog(
				null != configuration.getLogPrefix() ? //
						configuration.getLogPrefix() + statementId : statementId);
	}

	/**
	 * determine the name of table, see {@link #table}
	 * 
	 * @param domainClass
	 * @param mapperInterface
	 * @param configuration
	 * @return
	 */
	private static String getTableName(Class<?> domainClass, Class<?> mapperInterface, Configuration configuration) {
		// Picks DEFAULT when the variable is blank or missing; otherwise it loads the named class,
		// checks that it is a TableNamingStrategy and has the configuration's ObjectFactory create
		// it.
		TableNamingStrategy tableNamingStrategy;
		Properties variables = configuration.getVariables();
		String tableNamingStrategyImplName = null != variables ? //
				variables.getProperty(TABLE_NAMING_STRATEGY_IMPL_KEY) : null;

		if (!StringUtils2.hasText(tableNamingStrategyImplName)) {
			tableNamingStrategy = TableNamingStrategy.DEFAULT;
		} else {
			try {
				Class<?> tableNamingStrategyType = Class.forName(tableNamingStrategyImplName);
				if (!TableNamingStrategy.class.isAssignableFrom(tableNamingStrategyType)) {
					throw new IllegalStateException(
							"Illegal TableNamingStrategy(not instance of TableNamingStrategy): "
									+ tableNamingStrategyImplName);
				}
				tableNamingStrategy = TableNamingStrategy.class
						.cast(configuration.getObjectFactory().create(tableNamingStrategyType));
			} catch (ClassNotFoundException e) {
				// A missing class is wrapped in MyBatis's persistence exception rather than thrown
				// as a checked exception.
				throw ExceptionFactory.wrapException("TableNamingStrategy not found: " + tableNamingStrategyImplName,
						e);
			}

		}

		String tableNamingStrategyPrefix = null != variables ? //
				variables.getProperty(TABLE_NAMING_STRATEGY_PREFIX_KEY) : null;

		String tableName = tableNamingStrategy.getTableName(mapperInterface, domainClass);

		// The prefix is joined without a separator, so prefix "t_" and a strategy result "user"
		// give "t_user".
		return null != tableNamingStrategyPrefix ? tableNamingStrategyPrefix + tableName : tableName;
	}

	/**
	 * 判断用户定义的方法参数是不是单独一个ID
	 *
	 * @param udParameter
	 * @return
	 */
	private boolean maybeId(Parameter udParameter) {
		Class<?> udParameterType = udParameter.getType();
		// With a known ID class the parameter must be assignable to it. Otherwise a primitive or
		// any type from a java.* package, such as Long or String, is taken as a possible ID.
		return null != idClass ? idClass.isAssignableFrom(udParameterType)
				: udParameterType.isPrimitive() || udParameterType.getPackage().getName().startsWith("java.");
	}

	private Map<String, Parameter> getNamedParameters(Parameters udParameters) {
		// The capacity is chosen so that no rehash is needed at the default load factor; with 3
		// parameters it is (int)(3 / 0.75) + 1 = 5.
		Map<String, Parameter> namedParameters = Collections2.newHashMap((int) (udParameters.size() / 0.75f) + 1);
		for (Parameter udParameter : udParameters) {
			String name = udParameter.getName();
			// Unnamed parameters are skipped, so the map holds only parameters that have a name,
			// and it is empty when none are named.
			if (null != name) {
				if (namedParameters.containsKey(name)) {
					// Two parameters with the same name could not be told apart in #{name}, so
					// construction of the statement fails.
					throwIllegalState(String.format("Parameter name '%s' conflict, too many '%s'", name, name));
				}
				namedParameters.put(name, udParameter);
			}
		}

		return namedParameters;
	}

	private Class<?> getReturnComponentClass(Method method, Class<?> runtimeType) {
		return ClassUtils.getReturnComponentClass(method, runtimeType);
	}

	private boolean isDtoType(Class<?> theType) {
		return ClassUtils.isDtoClass(theType);
	}

	// SqlSourceCreator implementations

	@Override
	public String createStatement() {
		// Returns the raw statement text with the real table name and no <script> wrapper, for
		// example for display.
		return createStatement(statement).replace(TABLE_PLACEHOLDER, table);
	}

	@Override
	public SqlCommandType getSqlCommandType() {
		// Any statement that is not an insert, delete or update is reported as SELECT, which
		// matches the fallback in createStatement(StatementSource).
		return statement.isInsert() ? SqlCommandType.INSERT //
				: statement.isDelete() ? SqlCommandType.DELETE //
						: statement.isUpdate() ? SqlCommandType.UPDATE //
								: SqlCommandType.SELECT;
	}

	@Override
	public SqlSource createSqlSource(Class<?> parameterType) {
		return complete(createStatement(statement), parameterType);
	}

	protected SqlSource complete(String statement, Class<?> parameterType) {
		// The statement text is wrapped in <script> because the builders emit dynamic tags such as
		// <if>, <trim>, <set> and <foreach>, which the XML driver parses only in script form; a
		// null statement gives a null SqlSource.
		if (null != statement) {
			String sql = statement.replace(TABLE_PLACEHOLDER, table);

			if (log.isDebugEnabled()) {
				log.debug(String.format(
						"==> Smarting:\n======== Smarting [[ ========\n%s\n======== ]] Smarting ========", sql));
			}

			String script = String.format("<script>%s</script>", sql);
			return new SmartSqlSource(
					languageDriver.createSqlSource(configuration, script, parameterType));
		}
		return null;
	}

	private String createStatement(StatementSource statement) {
		return statement.isInsert() ? doCreateInsertStatement(statement) //
				: statement.isDelete() ? doCreateDeleteStatement(statement) //
						: statement.isUpdate() ? doCreateUpdateStatement(statement) //
								: doCreateQueryStatement(statement);
	}

	private String doCreateQueryStatement(StatementSource statement) {
		StringBuilder sql = new StringBuilder();

		// The subject names are the properties named in the method description; they are copied
		// into an immutable set before they are inspected.
		Set<String> queryPropertyNames = Collections2.newImmutableSet(statement.getSubjectNames());

		if (statement.isCountProjection()) {
			if (1 < queryPropertyNames.size()) {
				throw new IllegalStateException(String.format(
						"The count function cannot be used for multiple column, found property names: '%s'",
						queryPropertyNames));
			}
			// Counting with no named property becomes COUNT(1); "1" is not a Java identifier, so
			// select writes it as it is rather than mapping it to a column.
			queryPropertyNames = queryPropertyNames.isEmpty() ? //
					Collections.singleton("1") : queryPropertyNames;
			select(sql, queryPropertyNames, statement.isDistinct(), "COUNT")//
					.from(sql, TABLE_PLACEHOLDER);
		} else {
			// Without explicit subjects, the selected columns are the setter properties of the
			// return type that also exist on the domain class.
			queryPropertyNames = !queryPropertyNames.isEmpty() ? //
					queryPropertyNames : determineDtoPropertyNames(returnClass);

			if (queryPropertyNames.isEmpty()) {
				throwIllegalState("Cannot detect sql query property names");
			}
			select(sql, queryPropertyNames, statement.isDistinct(), null) //
					.from(sql, TABLE_PLACEHOLDER);
		}

		// Parameter-derived filters are used only when the method description supplied no
		// criteria, because addUdCriteria returns 0 in that case.
		if (0 >= addUdCriteria(sql, statement)) {
			Parameters udParameters = parameters;
			// when the user-defined method parameters is not empty
			if (!udParameters.isEmpty()) {
				Set<String> udParameterPropertyNames = determinePropertyNames(udParameters);
				// Filters are optional, that is skipped at run time when null or empty, when the
				// single parameter is a DTO or Map; with several named parameters all filters are
				// mandatory.
				boolean optional = udParameterPropertyNames.isEmpty() || 1 == udParameters.size();
				// An empty name set with one parameter means that parameter is a Map with no known
				// domain properties, a DTO with no usable properties, or an unnamed simple value.
				if (udParameterPropertyNames.isEmpty() && 1 == udParameters.size()) {
					Parameter udParameter = udParameters.iterator().next();

					// A Map argument is matched against the return type's properties, so keys
					// missing at run time just drop their optional filters.
					if (Map.class.isAssignableFrom(udParameter.getType())) {
						udParameterPropertyNames = determineDtoPropertyNames(returnClass);
					} else if (maybeId(udParameter)) {
						// An unnamed simple value that fits the ID class is taken as the id, as a
						// mandatory filter, but only if the selected properties include id.
						if (queryPropertyNames.contains(ID_PROPERTY_NAME)) {
							optional = false;
							udParameterPropertyNames = Collections.singleton(ID_PROPERTY_NAME);
						} else {
							throwIllegalState(
									String.format(
											"The filter criteria may be an ID, but the properties in the return type does not contains the '%s' property",
											ID_PROPERTY_NAME));
						}
					}
				}
				if (udParameterPropertyNames.isEmpty()) {
					throwIllegalState(
							"Cannot detect sql filtering criteria, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)");
				}
				where(sql, udParameterPropertyNames, optional);
			}
		}

		// The OR groups must be balanced before ORDER BY is appended, because toSqlString counts
		// parentheses up to the end of the buffer.
		toSqlString(sql);

		// ORDER BY
		int offset = sql.length();
		for (Map.Entry<String, String> order : statement.orderBy()) {
			String column = determineColumnName(order.getKey());

			// offset marks the end of the WHERE part; text past it means an ORDER BY entry was
			// already written, so a separator is needed. For the entries (name, ASC) and (age,
			// DESC) this gives "\nORDER BY name ASC, age DESC".
			if (offset < sql.length()) {
				sql.append(", ");
			}
			sql.append(column).append(" ").append(order.getValue());
		}
		if (offset < sql.length()) {
			sql.insert(offset, "\nORDER BY ");
		}

		return sql.toString();
	}

	private String doCreateDeleteStatement(StatementSource statement) {
		StringBuilder sql = new StringBuilder();

		delete(sql, TABLE_PLACEHOLDER);

		if (0 >= addUdCriteria(sql, statement)) {
			// conflict processing dynamic sql parameter matching rule
			// 1. not regard wrapper object type as DTO type
			// 2. when the parameter length is greater than 1, can not be considered as a wrapper object
			Parameters udParameters = parameters;
			// With no parameters this set is empty and the check below throws, so a delete with
			// neither criteria nor parameters is never generated.
			Set<String> udParameterPropertyNames = determinePropertyNames(udParameters);
			boolean optional = udParameterPropertyNames.isEmpty() || 1 == udParameters.size();
			if (udParameterPropertyNames.isEmpty() && 1 == udParameters.size()) {
				Parameter udParameter = udParameters.iterator().next();

				// Unlike the query builder, no check that an id column exists is made here: a
				// single unnamed value that fits the ID class deletes by id.
				if (!Map.class.isAssignableFrom(udParameter.getType()) && maybeId(udParameter)) {
					optional = false;
					udParameterPropertyNames = Collections.singleton(ID_PROPERTY_NAME);
				}
			}
			if (udParameterPropertyNames.isEmpty()) {
				throwIllegalState(
						"Cannot detect sql filtering criteria, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)");
			}
			where(sql, udParameterPropertyNames, optional);
		}

		return toSqlString(sql);
	}

	/**
	 * 1. update the corresponding columns as the fields of the user-defined method parameter object
	 * 2. without any declared update properties or criteria, the ID property is used as the update condition
	 * 3. update columns and update conditions cannot conflict
	 */
	private String doCreateUpdateStatement(StatementSource statement) {
		// SET COLUMN = #{value}
		StringBuilder sql = new StringBuilder();

		// Update subjects are the properties to be written; criteria properties are collected from
		// every OR group into one flat set.
		Set<String> udUpdatePropertyNames = Collections2.newImmutableSet(statement.getSubjectNames());
		Set<String> udCriteriaPropertyNames = new HashSet<>();

		for (StatementSource.OrGroup orGroup : statement.where()) {
			for (CriterionSource segment : orGroup) {
				udCriteriaPropertyNames.add(segment.getProperty());
			}
		}

		Parameters udParameters = parameters;
		Map<String, Parameter> namedParameters = getNamedParameters(udParameters);

		// With two or more parameters, property names can come only from @Param or from compiled
		// parameter names, so an all-unnamed signature is rejected.
		if (1 < udParameters.size()) {
			if (namedParameters.isEmpty()) {
				throwIllegalState(
						"An update operation with multiple parameters must use @Param or use JDK8 parameter name to indicate the meaning of the parameter, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)");
			}
		}

		Set<String> udParameterPropertyNames = determinePropertyNames(udParameters);

		// Both were declared: every update and criteria property must be one of the parameters,
		// and the two sets must not overlap.
		if (!udUpdatePropertyNames.isEmpty() && !udCriteriaPropertyNames.isEmpty()) {
			for (String udUpdatePropertyName : udUpdatePropertyNames) {
				if (!udParameterPropertyNames.contains(udUpdatePropertyName)) {
					throwIllegalState(
							String.format("Update property '%s' cannot be found in the parameters", udUpdatePropertyName));
				}
				if (udCriteriaPropertyNames.contains(udUpdatePropertyName)) {
					throwIllegalState(String.format("Update property '%s' cannot be used as a filtering criteria",
							udUpdatePropertyName));
				}
			}
			for (String udCriteriaPropertyName : udCriteriaPropertyNames) {
				if (!udParameterPropertyNames.contains(udCriteriaPropertyName)) {
					throwIllegalState(String.format("Filtering criteria property '%s' cannot be found in the parameters",
							udCriteriaPropertyName));
				}
				if (udUpdatePropertyNames.contains(udCriteriaPropertyName)) {
					throwIllegalState(String.format("Filtering property '%s' cannot be used as a update property",
							udCriteriaPropertyName));
				}
			}

			update(sql, TABLE_PLACEHOLDER).set(sql, udUpdatePropertyNames, false);
			// Writes the declared criteria after the SET block; addUdCriteria has already rejected
			// multi-valued criteria for updates.
			addUdCriteria(sql, statement);
		} else if (!udUpdatePropertyNames.isEmpty()) {
			// Only update subjects were declared: every other parameter property becomes an
			// optional filter. For the parameters id and status with subject status, this gives
			// SET status and an optional filter on id.
			Set<String> detectedCriteriaPropertyNames = new HashSet<>(udParameterPropertyNames);

			for (String udUpdatePropertyName : udUpdatePropertyNames) {
				if (!udParameterPropertyNames.contains(udUpdatePropertyName)) {
					throwIllegalState(
							String.format("Update property '%s' cannot be found in the parameters", udUpdatePropertyName));
				}
				detectedCriteriaPropertyNames.remove(udUpdatePropertyName);
			}
			if (detectedCriteriaPropertyNames.isEmpty()) {
				throwIllegalState("Cannot detect sql filtering criteria");
			}

			update(sql, TABLE_PLACEHOLDER).set(sql, udUpdatePropertyNames, false) //
					.where(sql, detectedCriteriaPropertyNames, true);
		} else if (!udCriteriaPropertyNames.isEmpty()) {
			// Only criteria were declared: every other parameter property is written.
			Set<String> detectedUpdatePropertiesNames = new HashSet<>(udParameterPropertyNames);

			for (String udCriteriaPropertyName : udCriteriaPropertyNames) {
				if (!udParameterPropertyNames.contains(udCriteriaPropertyName)) {
					throwIllegalState(String.format("Filtering criteria property '%s' cannot be found in the parameters",
							udCriteriaPropertyName));
				}
				detectedUpdatePropertiesNames.remove(udCriteriaPropertyName);
			}

			if (detectedUpdatePropertiesNames.isEmpty()) {
				throwIllegalState("Cannot detect sql update property names");
			}

			// SET entries are optional only for a single Map parameter, so keys missing at run
			// time are skipped; for a DTO or several values each named column is always written.
			boolean optional = 1 == udParameters.size() //
					&& Map.class.isAssignableFrom(udParameters.iterator().next().getType());

			update(sql, TABLE_PLACEHOLDER).set(sql, detectedUpdatePropertiesNames, optional);
			addUdCriteria(sql, statement);
		} else {
			Set<String> detectedUpdatePropertiesNames = new HashSet<>(udParameterPropertyNames);

			// Neither was declared: the id property must be among the parameters, and it becomes
			// the mandatory filter. A DTO with id, name and age gives SET name and age WHERE id =
			// #{id}.
			if (!detectedUpdatePropertiesNames.remove(ID_PROPERTY_NAME)) {
				throwIllegalState("Cannot detect sql filtering criteria");
			}

			boolean optional = 1 == udParameters.size() //
					&& Map.class.isAssignableFrom(udParameters.iterator().next().getType());

			update(sql, TABLE_PLACEHOLDER).set(sql, detectedUpdatePropertiesNames, optional) //
					.where(sql, Collections.singleton(ID_PROPERTY_NAME), false);
		}

		return toSqlString(sql);
	}

	private String doCreateInsertStatement(StatementSource statement) {
		Parameters udParameters = parameters; // insert statement requires and only requires the DTO or Map object

		// Zero or several parameters cannot be mapped to one row, so the statement is refused.
		if (1 != udParameters.size()) {
			throwIllegalState("parameters are missing, do you want to implement it yourself?");
		}

		Parameter udParameter = udParameters.iterator().next();
		Class<?> udParameterType = udParameter.getType();
		Set<String> udPropertyNames;

		if (isDtoType(udParameterType)) {
			udPropertyNames = determineDtoPropertyNames(udParameterType);
		} else if (Map.class.isAssignableFrom(udParameterType)) {
			// A Map argument is expected to carry the domain's setter properties as keys; with no
			// domain class this set is empty and the check below throws.
			udPropertyNames = domainPropertyNames;
		} else {
			udPropertyNames = throwIllegalState(
					"parameter is not DTO or Map, do you want to implement it yourself?");
		}

		if (udPropertyNames.isEmpty()) {
			throwIllegalState("parameters cannot be detected, do you want to implement it yourself?");
		}

		StringBuilder sql = new StringBuilder();

		sql.append("INSERT INTO ").append(TABLE_PLACEHOLDER).append("(\n");

		// COLUMNS
		int offset = sql.length();
		// The column and value lists iterate the same set in the same order, so they line up by
		// position. For name and age: "INSERT INTO $TABLE$(\n  name, \n  age\n) VALUES (\n
		// #{name}, \n  #{age}\n)".
		for (String udPropertyName : udPropertyNames) {
			if (offset < sql.length()) {
				sql.append(", \n");
			}
			String columnName = determineColumnName(udPropertyName);
			sql.append("  ").append(columnName);
		}

		sql.append("\n) VALUES (\n");

		// VALUES
		offset = sql.length();
		for (String udPropertyName : udPropertyNames) {
			if (offset < sql.length()) {
				sql.append(", \n");
			}
			sql.append("  ").append("#{").append(udPropertyName).append('}');
		}

		sql.append("\n)");

		return sql.toString();
	}

	/**
	 * get all the properties names that have the setter methods of a class
	 * 
	 * @param type
	 *            the class, {@code null} yields {@link #NO_PROPERTY_NAMES}
	 * @return
	 */
	private Set<String> getClassPropertyNames(Class<?> type) {
		// Only properties with setters count, as MyBatis's MetaClass reports them through the
		// configured reflector factory.
		return null != type ? Collections2.newImmutableSet(MetaClass.forClass(type, configuration.getReflectorFactory()) //
				.getSetterNames()) : NO_PROPERTY_NAMES;
	}

	/**
	 * determine the User-defined Method Parameter properties names
	 *
	 * @param udParameters
	 * @return
	 */
	private Set<String> determinePropertyNames(Parameters udParameters) {
		// One parameter: a DTO gives its properties, intersected with the domain's; a Map gives
		// the domain properties; any other type gives its own name, or nothing when it has no
		// name.
		if (1 == udParameters.size()) {
			Parameter udParameter = udParameters.iterator().next();
			Class<?> udParameterType = udParameter.getType();

			if (isDtoType(udParameterType)) {
				return determineDtoPropertyNames(udParameterType);
			} else if (Map.class.isAssignableFrom(udParameterType)) {
				return domainPropertyNames;
			} else {
				String name = udParameter.getName();

				if (null != name) {
					return Collections.singleton(name); // simple types are prohibited from acting as PO
				}
			}
		} else if (1 < udParameters.size()) {
			// Several parameters: each must have a name, because each becomes one filter or column
			// named after it.
			Set<String> udPropertyNames = new HashSet<>(udParameters.size());

			for (Parameter udParameter : udParameters) {
				String name = udParameter.getName();

				if (null == name) {
					throwIllegalState(
							String.format("Cannot detect property name for the arg%s, if you want to use the parameter name you need open the java8 compiler '-parameters' option and configure the mybatis configuration 'useActualParamName'= true(default)",
									udParameter.getIndex()));
				}
				udPropertyNames.add(name);
			}

			return udPropertyNames;
		}

		return NO_PROPERTY_NAMES;
	}

	/**
	 * determine the names of properties on a DTO class then returns a intersection between the DTO properties and the
	 * PO properties
	 *
	 * @param dtoType
	 * @return
	 */
	private Set<String> determineDtoPropertyNames(Class<?> dtoType) {
		if (null == dtoType || !isDtoType(dtoType)) {
			return NO_PROPERTY_NAMES;
		}

		Set<String> classPropertyNames = getClassPropertyNames(dtoType);

		// With no known domain class there is nothing to intersect with, so all of the DTO's
		// setter properties are allowed.
		if (domainPropertyNames.isEmpty()) {
			return classPropertyNames;
		}

		Set<String> allowedPropertyNames = new HashSet<>();

		// For a DTO with id, name and extra and a domain with id, name and age, the result is id
		// and name.
		for (String property : classPropertyNames) {
			if (domainPropertyNames.contains(property)) {
				allowedPropertyNames.add(property);
			}
		}

		return allowedPropertyNames;
	}

	private String determineColumnName(String property) {
		// The column is chosen in this order: a @Results entry on the method with a non-empty
		// column, then the mappings of any registered @ResultMap id, then the camel-case to
		// underscore conversion. Property names are compared ignoring case.
		if (mapperMethod.isAnnotationPresent(Results.class)) {
			for (Result result : mapperMethod.getAnnotation(Results.class).value()) {
				if (property.equalsIgnoreCase(result.property()) && !result.column().isEmpty()) {
					return result.column();
				}
			}
		}

		if (mapperMethod.isAnnotationPresent(ResultMap.class)) {
			for (String resultMapId : mapperMethod.getAnnotation(ResultMap.class).value()) {
				// @ResultMap ids that the configuration has not registered are skipped rather than
				// failing.
				if (configuration.hasResultMap(resultMapId)) {
					org.apache.ibatis.mapping.ResultMap rm = configuration.getResultMap(resultMapId);

					for (ResultMapping resultMapping : rm.getResultMappings()) {
						String column = resultMapping.getColumn();

						if (property.equalsIgnoreCase(resultMapping.getProperty())
								&& null != column && !column.isEmpty()) {
							return column;
						}
					}
				}
			}
		}

		return StringUtils2.camelCaseToUnderscore(property, false);
	}

	private String quoteIfNecessary(StringBuilder buff, String value) {
		boolean identifier = !value.isEmpty(); // empty string is also illegal

		for (int i = 0; i < value.length(); i++) {
			if (0 == i) {
				if (!Character.isJavaIdentifierStart(value.charAt(i))) {
					identifier = false;
					break;
				}
			} else {
				if (!Character.isJavaIdentifierPart(value.charAt(i))) {
					identifier = false;
				}
			}
		}

		return identifier ? ('`' + value + '`') : value;
	}

	/**
	 * @param sql
	 *            the buffer of sql statement, a WHERE clause is added when the first criterion is appended
	 * @param statement
	 * @return the number of characters appended
	 */
	private int addUdCriteria(StringBuilder sql, StatementSource statement) {
		// Returns how many characters the criteria added. It is 0 exactly when the description has
		// no WHERE groups, which the builders use to fall back to parameter-derived filters.
		Parameters udParameters = parameters;
		Map<String, Parameter> namedParameters = getNamedParameters(udParameters);

		final boolean hasOneToMany = hasOneToMany(statement);

		// A criterion that needs several arguments is bound by position, so named parameters
		// cannot be matched to it.
		if (hasOneToMany && !namedParameters.isEmpty()) {
			throw new IllegalStateException("Multi-valued property can only match by index, but found @Param");
		}
		if (statement.isUpdate() && hasOneToMany) {
			throw new IllegalStateException("Multi-valued property not supported update");
		}

		// if call non-update method and criteria is one-to-many or (param more than one and @Param not used) .
		final boolean useArgN = !statement.isUpdate() //
				&& (hasOneToMany || namedParameters.isEmpty() && 1 < udParameters.size());
		// next counts arguments consumed so far; each criterion advances it by its argument count,
		// so every criterion binds the parameters that follow the previous one.
		int next = 0; // next position of parameter to match
		int offset = sql.length();

		for (StatementSource.OrGroup orGroup : statement.where()) {
			// Every group after the first is separated by ")\nOR (", and toSqlString later adds
			// the matching outer parentheses.
			if (offset < sql.length()) {
				or(sql);
			}
			for (CriterionSource criterion : orGroup) {
				next += addUdCriterionSource(sql, criterion, useArgN, namedParameters, udParameters, next);
			}
		}

		// With positional binding every parameter must be consumed; leftover parameters mean the
		// method signature and the description disagree.
		if (useArgN && next < udParameters.size()) {
			throwIllegalState(String.format("too many parameters, expected '%s', actual value '%s'", next, udParameters.size()));
		}

		return sql.length() - offset;
	}

	/**
	 * True when any criterion in any OR group takes more than one argument, such as BETWEEN.
	 */
	private boolean hasOneToMany(StatementSource statement) {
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
	 * @param sql
	 * @param criterion
	 * @param useArgN
	 *            should match the parameter place using positional names, namely param1, param2 ...
	 * @param namedParameters
	 * @param udParameters
	 * @param next
	 * @return the add quantity of parameter for matching
	 */
	private int addUdCriterionSource( //
			StringBuilder sql // the custom conditional expression for sql where clause
			, CriterionSource criterion // the source object of the custom conditional expression
			, boolean useArgN // whether use param1, param2, like parameters placeholder
			, Map<String, Parameter> namedParameters // parameters marked with @Param annotation
			, Parameters udParameters // user defined parameters
			, int next // the nth parameter to be matched
	) {
		CriterionSource.Type type = criterion.getType();
		String property = criterion.getProperty();
		String columnName = determineColumnName(property);
		String value;

		// In named mode the placeholder is the property name itself, so #{name} binds to a named
		// parameter or to a property of a single DTO argument.
		if (!useArgN) {
			// Once any parameter is named, every criterion property that takes an argument must
			// match one of those names.
			if (0 < type.getNumberOfArguments() && !namedParameters.isEmpty() && null == namedParameters.get(property)) {
				if (configuration.isUseActualParamName() && Jdk.parameterExists) {
					throwIllegalState(String.format(
							"no @Param(\"%s\") found, parameter names %s found (useActualParamName = true)",
							property, namedParameters.keySet()));
				} else {
					throwIllegalState(String.format("no @Param(\"%s\") found", property));
				}
			}
			// A single non-DTO argument must still have enough arguments left for the criterion; a
			// single DTO must expose the property through a setter.
			if (1 == udParameters.size()) { // the only one of user defined method parameter
				Parameter udParameter = udParameters.iterator().next();
				Class<?> udParameterType = udParameter.getType();

				if (!isDtoType(udParameterType)) {
					if (type.getNumberOfArguments() > udParameters.size() - next) {
						throwIllegalState(String.format("no enough parameters for %s", property));
					}
				} else if (!getClassPropertyNames(udParameterType).contains(property)) {
					throwIllegalState(String.format("not found property '%s' from parameter %s property", property,
							udParameterType));
				}
			} else if (type.getNumberOfArguments() > (udParameters.size() - next)) {
				throw new IllegalStateException(String.format("no enough parameters for %s", property));
			}

			value = 0 < type.getNumberOfArguments() ? property : null;
		} else {
			// In positional mode the placeholder is param<next+1>; criteria such as IS_NULL take
			// no argument and bind nothing.
			value = 0 == type.getNumberOfArguments() ? null
					: argN(udParameters, next, String.format("no enough parameters to match '%s' " +
					"when trying to match using 'paramN'", property));
		}

		switch (type) {
		// Only a multi-argument criterion can reach here, and such a criterion always selects
		// positional binding outside updates, while updates reject it in addUdCriteria.
		case BETWEEN:
			if (!useArgN)
				throw new IllegalStateException("只能按照顺序进行匹配");

			String value2 = argN(udParameters, next + 1, String.format("try use 'paramN' but BETWEEN 2nd parameter for '%s' not found", property));
			and(sql, String.format("%s BETWEEN #{%s} AND #{%s}", columnName, value, value2));
			break;

			case AFTER:
			case GREATER_THAN:
				and(sql, String.format("%s > #{%s}", columnName, value));
			break;

			case GREATER_THAN_EQUAL:
				and(sql, String.format("%s >= #{%s}", columnName, value));
			break;

			case BEFORE:
			case LESS_THAN:
				// The < comparison is wrapped in CDATA because the text is parsed as XML inside
				// <script>, where a bare < would break parsing; the <= and <> cases below are
				// wrapped for the same reason.
				and(sql, String.format("%s <![CDATA[ < ]]> #{%s}", columnName, value));
			break;

			case LESS_THAN_EQUAL:
				and(sql, String.format("%s <![CDATA[ <= ]]> #{%s}", columnName, value));
			break;

			case IS_NULL:
				and(sql, String.format("%s IS NULL", columnName));
			break;

			case IS_NOT_NULL:
				and(sql, String.format("%s IS NOT NULL", columnName));
			break;

			case NOT_IN:
				// The bound value must be a collection or array; foreach expands it into
				// "(#{item},#{item},...)" with one placeholder per element.
				and(sql, String.format("%s NOT IN <foreach item=\"item\" collection=\"%s\" separator=\",\" open=\"(\" close=\")\">#{item}</foreach>", columnName, value));
			break;

			case IN:
				and(sql, String.format("%s IN <foreach item=\"item\" collection=\"%s\" separator=\",\" open=\"(\" close=\")\">#{item}</foreach>", columnName, value));
			break;

			case STARTING_WITH:
				// The doubled %% is String.format's escape, so the SQL gets one literal %, giving
				// "col LIKE CONCAT(#{p}, '%')".
				and(sql, String.format("%s LIKE CONCAT(#{%s}, '%%')", columnName, value));
			break;

			case ENDING_WITH:
				and(sql, String.format("%s LIKE CONCAT('%%', #{%s})", columnName, value));
			break;

			case LIKE:
				and(sql, String.format("%s LIKE #{%s}", columnName, value));
			break;

			case CONTAINING:
				and(sql, String.format("%s LIKE CONCAT('%%', #{%s}, '%%')", columnName, value));
			break;

			case NOT_LIKE:
				and(sql, String.format("%s NOT LIKE #{%s}", columnName, value));
			break;

			case NOT_CONTAINING:
				and(sql, String.format("%s NOT LIKE CONCAT('%%', #{%s}, '%%')", columnName, value));
			break;

			case TRUE:
				// Boolean criteria compare against the literals 1 and 0 and take no argument.
				and(sql, String.format("%s = 1", columnName));
			break;

			case FALSE:
				and(sql, String.format("%s = 0", columnName));
			break;

			case SIMPLE_PROPERTY:
				and(sql, String.format("%s = #{%s}", columnName, value));
			break;

			case NEGATING_SIMPLE_PROPERTY:
				and(sql, String.format("%s <![CDATA[ <> ]]> #{%s}", columnName, value));
			break;

			case IS_EMPTY:
				and(sql, String.format("%s = ''", columnName));
			break;

			case IS_NOT_EMPTY:
				and(sql, String.format("%s <![CDATA[ <> ]]> ''", columnName));
			break;

			default:
				throw new IllegalArgumentException("Unsupported keyword " + type);
		}

		// The argument count is returned so that addUdCriteria can advance next past the
		// parameters this criterion used.
		return type.getNumberOfArguments();
	}

	private String argN(Parameters udParameters, int index, String message) {
		// Parameter names are 1-based, so index 0 gives "param1"; an index at or past the
		// parameter count throws with the given message.
		return index < udParameters.size() ? "param" + (index + 1) : throwIllegalState(message);
	}

	private XmlSqlSourceCreator select(StringBuilder sql, Set<String> propertyNames, //
			boolean distinct, String aggregateFn) { // aggregate function
		// since records where SELECT starts, so the aggregate call can be inserted after "SELECT "
		// at since + 7.
		int since = sql.length();

		sql.append(distinct ? "SELECT DISTINCT" : "SELECT") //
		.append(null != aggregateFn ? " " : "\n");

		int offset = sql.length();
		for (String propertyName : propertyNames) {
			// Names that are not Java identifiers, such as "1", go into the SQL as they are;
			// identifiers are mapped to columns.
			String field = !isJavaIdentifier(propertyName) ? propertyName : //
					determineColumnName(propertyName);

			if (offset < sql.length()) {
				sql.append(null != aggregateFn ? "," : ",\n");
			}
			sql.append(null != aggregateFn ? "" : "    ").append(field);
		}

		if (null != aggregateFn) {
			// The three inserts at the same index end up in reverse order. COUNT over "SELECT x"
			// becomes "SELECT \n    COUNT(x)", and with DISTINCT it becomes "SELECT \n
			// COUNT(DISTINCT x)".
			sql.insert(since + 7, "(") // after "SELECT "
			.insert(since + 7, aggregateFn) // 
			.insert(since + 7, "\n    ") //
			.append(")");
		}

		return this;
	}

	private boolean isJavaIdentifier(String property) {
		// The loop exits early on the first character that cannot be used; the empty string passes
		// the loop and is rejected through illegal afterwards.
		boolean illegal = property.isEmpty(); // empty string is also illegal

		for (int i = 0; i < property.length(); i++) {
			if (0 == i) {
				if (!Character.isJavaIdentifierStart(property.charAt(i))) {
					return false;
				}
			} else if (0 < i) {
				if (!Character.isJavaIdentifierPart(property.charAt(i))) {
					return false;
				}
			}
		}

		if (illegal) {
			return false;
		}

		return true;
	}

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

	private XmlSqlSourceCreator set(StringBuilder sql, Set<String> propertyNames, //
			boolean optional) {
		// An empty set would leave <set> with no assignments, so it throws before any text is
		// written.
		Iterator<String> it = propertyNames.iterator();

		if (!it.hasNext()) {
			throw new IllegalStateException("no property names found!");
		}
		sql.append("\n<set>");
		while (it.hasNext()) {
			String prop = it.next();
			String col = determineColumnName(prop);

			sql.append("  ");
			if (optional) {
				sql.append("\n  <if test=\"null != ").append(prop).append("\">");
			} else {
				sql.append("\n  ");
			}
			// Each assignment ends with a comma; MyBatis's <set> element removes the trailing
			// comma of the last one that is kept.
			sql.append(col).append(" = #{").append(prop).append("},");

			if (optional) {
				sql.append("</if>");
			}
		}
		sql.append("\n</set>");
		return this;
	}

	private XmlSqlSourceCreator where(StringBuilder sql, String... criteria) {
		for (String criterion : criteria) {
			and(sql, criterion);
		}

		return this;
	}

	/**
	 *
	 * @param sql
	 * @param criterion
	 *            the sql query conditions, e.g. {@code SEX = #{param1}}
	 * @return
	 */
	private XmlSqlSourceCreator and(StringBuilder sql, String criterion) {
		// WHERE is added only when the buffer has no "WHERE" past position 0, so later criteria
		// join the clause that already exists.
		if (0 >= sql.lastIndexOf("WHERE")) {
			sql.append("\nWHERE ");
		}

		int index;

		// Finds the last non-whitespace character; tail is then its last five characters at most,
		// enough to recognize WHERE.
		for (index = sql.length() - 1; -1 < index && Character.isWhitespace(sql.charAt(index)); index--) {
		}
		String tail = sql.substring(//
				Math.max(0, index - 4), // 'WHERE' 5 字符, 'AND' 3 字符, 'OR' 2 字符
				Math.max(0, index + 1) //
				);
		// AND is added unless the clause has just been opened by WHERE, by "(" from or(), or
		// already ends with AND or OR.
		boolean useAnd = !tail.endsWith("WHERE") //
				&& !tail.endsWith("AND") //
				&& !tail.endsWith("OR") //
				&& !tail.endsWith("("); //
		if (useAnd) {
			sql.append(" AND ");
		}
		sql.append(criterion);

		return this;
	}

	private XmlSqlSourceCreator or(StringBuilder sql) {
		// Closes the current group and opens the next one, so "a = #{x}" followed by "b = #{y}"
		// reads "a = #{x})\nOR (b = #{y}" until toSqlString adds the outer parentheses.
		sql.append(")\nOR (");
		return this;
	}

	private XmlSqlSourceCreator where(StringBuilder sql, Set<String> propertyNames, //
			boolean optional) {
		// Mandatory filters are joined with AND. Optional ones each emit <if test="null != p and
		// !''.equals(p)">AND col = #{p}</if> inside a trim that strips the leading AND of the first
		// active filter, so only null and the empty string skip a filter.
		Iterator<String> it = propertyNames.iterator();

		if (it.hasNext()) {
			// An optional clause does not write WHERE itself, because the <trim> added below
			// produces it only when at least one <if> applies.
			sql.append(optional ? "\n" : "\nWHERE ");
		}

		int offset = sql.length();

		while (it.hasNext()) {
			String prop = it.next();
			String col = determineColumnName(prop);

			if (!optional) {
				// Mandatory filters are joined directly, for a and b giving "WHERE a = #{a} AND b
				// = #{b}".
				sql.append(col) // e.g. "COLUMN_NAME"
				.append(" = #{").append(prop) // " = #{propertyName"
				.append(it.hasNext() ? "} AND " : "}"); // "} AND " or "}"
			} else {
				sql.append("    ") // indent
				.append("<if test=\"null != ").append(prop) // <if test="null != propertyName
				.append(" and !''.equals(").append(prop) // and !''.equals(propertyName
				.append(")\">") // )">
				.append("AND ").append(col) // "AND columnName
				.append(" = #{").append(prop) // " = #{propertyName
				.append(it.hasNext() ? "}</if>\n" : "}</if>"); // <"}</if>\n" or "}</if>"
			}
		}

		if (optional && offset < sql.length()) {
			sql.insert(offset, "<trim prefix=\"WHERE\" prefixOverrides=\"AND\">\n") // <trim>, WHERE only when a filter applies
			.append("\n</trim>"); // </trim>
		}

		return this;
	}

	/**
	 * balance the parentheses of the user defined criteria after the last WHERE
	 * 
	 * @param sql
	 */
	private String toSqlString(StringBuilder sql) {
		// Balances the OR groups opened by or(), from the running balance of "(" and ")" after
		// WHERE. For example, in "WHERE a = #{x})\nOR (b = #{y}" the first ")" closes more than was
		// opened, so the whitespace after WHERE becomes " (". One "(" then stays open, so a ")" is
		// appended, giving "WHERE (a = #{x})\nOR (b = #{y})". Balanced text is left as it is.
		int index = sql.lastIndexOf("WHERE");

		if (-1 < index) {
			// Counting starts just past the five letters of WHERE; end then skips the whitespace
			// that follows it, which is replaced if an opening parenthesis is needed.
			int start = index + 5;

			int end = start;
			while (end < sql.length()) {
				if (!Character.isWhitespace(sql.charAt(end))) {
					break;
				}
				end++;
			}

			int balance = 0, lowest = 0;
			for (int i = start; i < sql.length(); i++) {
				balance += '(' == sql.charAt(i) ? 1 : ')' == sql.charAt(i) ? -1 : 0;
				lowest = Math.min(lowest, balance);
			}

			if (lowest < 0) {
				sql.replace(start, end, " (");
				balance++;
			}

			if (0 < balance) {
				sql.append(")");
			}
		}

		return sql.toString();
	}

	/**
	 * make the message format like: {@code Smarting [Mapper.full.class.name].mapperMethodName: THE MESSAGE}
	 * 
	 * @param message
	 *            the message
	 * @return never returns, always throws
	 */
	private <T> T throwIllegalState(String message) {
		// The generic return type lets callers use this inside expressions, as in ternaries; it
		// throws every time and never returns.
		throw new IllegalStateException("Smarting " + mapperInterface.getCanonicalName() + "." //
				+ mapperMethod.getName() + ": " + message);
	}

	/**
	 * Wraps the SqlSource from the language driver and passes getBoundSql to it unchanged.
	 */
	private class SmartSqlSource implements SqlSource {
		private final SqlSource delegate;

		public SmartSqlSource(SqlSource delegate) {
			this.delegate = delegate;
		}

		@Override
		public BoundSql getBoundSql(Object parameters) {
			return delegate.getBoundSql(parameters);
		}
	}
}
