/*
 * Exercises the settings that steer statement generation: the naming strategy and table prefix
 * read from configuration variables, @SmartDefinition, @NoSmart, result-mapping, cache and @Lang
 * annotations on derived query methods, special parameter types and the Parameters helper. Most
 * tests build a Configuration through the H2 helper, register mapper interfaces with H2.smart and
 * then check which rows come back. The rows come either from the shared person table or from the
 * people copy that withPeople makes. Failing setups are checked by their exception type and
 * message, and by the mapper not being left registered.
 */
package com.github.welrobex.mybatis;

import static com.github.welrobex.mybatis.H2.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.welrobex.mybatis.builder.spi.Parameters;
import com.github.welrobex.mybatis.builder.spi.SpecialParameterTypeProvider;
import com.github.welrobex.mybatis.builder.strategy.DefaultSqlNamingStrategy;
import com.github.welrobex.mybatis.builder.strategy.SqlNamingStrategy;

import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.CacheNamespace;
import org.apache.ibatis.annotations.CacheNamespaceRef;
import org.apache.ibatis.annotations.Case;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.TypeDiscriminator;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.reflection.ParamNameResolver;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.scripting.LanguageDriverRegistry;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.scripting.defaults.RawLanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Test;

import sample.Person;
import sample.PersonMapper;

public class SmartSettingsTest {

    public interface AnyMapper extends SmartMapper<Person, Long> {
        List<Person> findByName(String name);
    }

    /**
     * Maps every mapper to the people table and only the name property to its full_name column,
     * matching the copy withPeople makes. It offers only a constructor taking the Configuration,
     * and that is enough for loading by class name.
     */
    public static class PeopleNaming implements SqlNamingStrategy {
        public PeopleNaming(Configuration configuration) {
        }

        @Override
        public String toColumnName(String property) {
            return "name".equals(property) ? "full_name" : property;
        }

        @Override
        public String toTableName(Class<?> declaringInterface) {
            return "people";
        }
    }

    /**
     * Has only a String constructor, so loading it by class name fails just as a class that does
     * not exist does.
     */
    public static class NoUsableConstructor extends PeopleNaming {
        public NoUsableConstructor(String unused) {
            super(null);
        }
    }

    private static Configuration withPeople() {
        Configuration configuration = H2.configuration();
        // Renaming name to full_name gives a table whose column differs from the Person property,
        // so only a strategy or a result mapping can bridge them.
        H2.execute(configuration, "CREATE TABLE people AS SELECT id, name AS full_name, age FROM person");
        return configuration;
    }

    private static <T> T mapper(Configuration configuration, Class<T> type) {
        // Opens an auto-commit session and returns the mapper bound to it, so the tests hold only
        // the mapper.
        return H2.smart(configuration, type).openSession(true).getMapper(type);
    }

    @Test
    public void namingStrategyVariableDecidesTablesAndColumns() {
        Configuration configuration = withPeople();
        // With PeopleNaming in place, findByName reads people.full_name and returns Bob's rows 2
        // and 5.
        configuration.getVariables().setProperty("namingStrategyImpl", PeopleNaming.class.getName());
        assertEquals(asList(2L, 5L), ids(mapper(configuration, AnyMapper.class).findByName("Bob")));

        for (String strategy : new String[]{"no.such.Strategy", NoUsableConstructor.class.getName()}) {
            configuration = H2.configuration();
            // The hyphenated spelling of the variable is read as well, and both a missing class
            // and one without a usable constructor abort registration.
            configuration.getVariables().setProperty("naming-strategy-impl", strategy);
            try {
                H2.smart(configuration, AnyMapper.class);
                fail(strategy);
            } catch (PersistenceException expected) {
                // A failed strategy load must leave no half-registered mapper behind.
                assertFalse(configuration.hasMapper(AnyMapper.class));
            }
        }
    }

    public interface UserInfoMapper {
    }

    public interface Mapper {
    }

    @Test
    public void defaultNamingRules() {
        DefaultSqlNamingStrategy naming = new DefaultSqlNamingStrategy();
        assertEquals("item_name", naming.toColumnName("itemName"));
        // The Mapper suffix is dropped before the camel case is split, so UserInfoMapper gives
        // user_info.
        assertEquals("user_info", naming.toTableName(UserInfoMapper.class));
        try {
            // An interface named only Mapper yields no table name and raises
            // IllegalStateException.
            naming.toTableName(Mapper.class);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Cannot detect database table name"));
        }
    }

    /**
     * The explicit table overrides the tablePrefix variable, so this mapper reads person, not
     * t_person.
     */
    @SmartDefinition(table = "person")
    public interface DefinedMapper extends SmartMapper<Person, Long> {
        int countByAgeGreaterThan(Integer age);
    }

    /**
     * A plain interface that does not extend SmartMapper still gets its derived query generated,
     * and its table takes the prefix.
     */
    public interface PersonDao {
        List<Person> findByAgeGreaterThan(Integer age);
    }

    @Test
    public void tableFromDefinitionElsePrefixAndStrategy_plainMapperToo() {
        Configuration configuration = H2.configuration();
        // t_person keeps only the rows over age 45, so the results show which table each mapper
        // read.
        configuration.getVariables().setProperty("tablePrefix", "t_");
        H2.execute(configuration, "CREATE TABLE t_person AS SELECT * FROM person WHERE age > 45");
        try (SqlSession session = H2.smart(configuration, DefinedMapper.class, PersonDao.class).openSession()) {
            // Four person rows have an age above zero, counted from person itself rather than the
            // prefixed copy.
            assertEquals(4, session.getMapper(DefinedMapper.class).countByAgeGreaterThan(0));
            // Ids 3 and 5 are exactly the t_person rows, which shows the prefix was applied.
            assertEquals(asList(3L, 5L), ids(session.getMapper(PersonDao.class).findByAgeGreaterThan(0)));
        }
    }

    /**
     * The entity type stays the open variable E, so it cannot be worked out from type arguments
     * alone.
     */
    public interface BaseMapper<E> extends SmartMapper<E, Long> {
        int count(Map<String, ?> params);
    }

    /**
     * Supplies the domain and id classes that the open E in BaseMapper leaves unknown.
     */
    @SmartDefinition(idClass = Long.class, domainClass = Person.class)
    public interface PersonRepository<E> extends BaseMapper<E> {
    }

    public interface UndefinedRepository<E> extends BaseMapper<E> {
    }

    /**
     * Only the id type is open, and find declares its key as a primitive long.
     */
    @SmartDefinition(table = "person")
    public interface KeyedRepository<I> extends SmartMapper<Person, I> {
        Person find(long id);
    }

    @Test
    public void definitionGivesTheClassesThatTypeArgumentsCannot() {
        Configuration configuration = H2.configuration();
        // name=Bob matches rows 2 and 5.
        assertEquals(2, mapper(configuration, PersonRepository.class).count(Collections.singletonMap("name", "Bob")));
        try {
            configuration.addMapper(UndefinedRepository.class);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Cannot detect sql filtering criteria"));
        }
        configuration = H2.configuration();
        // With actual parameter names off, the single key argument of find must still bind; row 2
        // is Bob.
        configuration.setUseActualParamName(false);
        assertEquals("Bob", mapper(configuration, KeyedRepository.class).find(2L).getName());
    }

    public static class Visitor extends Person {
        @NoSmart
        public String getNote() {
            return null;
        }

        public void setNote(String note) {
        }

        public String getMood() {
            return null;
        }

        @NoSmart
        public void setMood(String mood) {
        }
    }

    @NoSmart
    public interface SkippedMapper {
        Person frobnicate();
    }

    @SmartDefinition(table = "person")
    public interface VisitorMapper extends SmartMapper<Visitor, Long> {
        List<Visitor> findAll();

        @NoSmart
        Visitor frobnicate();
    }

    @Test
    public void noSmartLeavesOutMappersMethodsAndProperties() {
        Configuration configuration = H2.configuration();
        VisitorMapper mapper = mapper(configuration, VisitorMapper.class);
        configuration.addMapper(SkippedMapper.class);
        assertEquals(5, mapper.findAll().size());
        assertFalse(configuration.hasStatement(VisitorMapper.class.getName() + ".frobnicate"));
        assertFalse(configuration.hasStatement(SkippedMapper.class.getName() + ".frobnicate"));
    }

    /**
     * Chosen by the discriminator for age 60; the case's extra result fills nick from full_name.
     */
    public static class Elder extends Person {
        private String nick;

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }
    }

    @SmartDefinition(table = "people")
    public interface PeopleMapper extends SmartMapper<Person, Long> {
        /**
         * Maps full_name onto name, so the generated select fills name from that column.
         */
        @Results(@Result(property = "name", column = "full_name"))
        List<Person> findByAgeGreaterThan(Integer age);

        @Select("SELECT * FROM people WHERE id = #{id}")
        @Results(id = "people", value = @Result(property = "name", column = "full_name"))
        Person selectById(Long id);

        /**
         * Reuses the result map declared on selectById for a generated query.
         */
        @ResultMap("people")
        List<Person> findByName(String name);

        /**
         * Rows are built through Person's three-argument constructor, with arguments typed Long,
         * String and Integer in column order.
         */
        @ConstructorArgs({@Arg(column = "id", javaType = Long.class), @Arg(column = "full_name", javaType = String.class),
                @Arg(column = "age", javaType = Integer.class)})
        @Results(@Result(property = "name", column = "full_name"))
        List<Person> findByAgeLessThan(Integer age);

        /**
         * Age 60 switches the row to Elder, and the case adds full_name as nick on top of the
         * shared name mapping.
         */
        @TypeDiscriminator(column = "age", javaType = Integer.class, cases = @Case(value = "60", type = Elder.class,
                results = @Result(property = "nick", column = "full_name")))
        @Results(@Result(property = "name", column = "full_name"))
        List<Person> findByAgeGreaterThanEqual(Integer age);
    }

    @Test
    public void resultAnnotationsMapGeneratedSelects() {
        PeopleMapper mapper = mapper(withPeople(), PeopleMapper.class);
        // Rows 3 and 5 are over 45, and row 3's name is empty in the data.
        assertEquals("[Person(3, , 50), Person(5, Bob, 60)]", mapper.findByAgeGreaterThan(45).toString());
        assertEquals("[Person(1, Ann, 30)]", mapper.findByName("Ann").toString());
        assertEquals("[Person(1, Ann, 30)]", mapper.findByAgeLessThan(35).toString());
        List<Person> elders = mapper.findByAgeGreaterThanEqual(50);
        // Row 3, aged 50, stays a Person, while row 5, aged 60, becomes an Elder whose name and
        // nick are both Bob.
        assertFalse(elders.get(0) instanceof Elder);
        assertTrue(elders.get(1) instanceof Elder);
        assertEquals("Bob Bob", elders.get(1).getName() + " " + ((Elder) elders.get(1)).getNick());
    }

    /**
     * readWrite=false gives this namespace a read-only cache, which the inherited CRUD statements
     * use.
     */
    @CacheNamespace(readWrite = false)
    @SmartDefinition(table = "person")
    public interface CachedMapper extends SmartCrudMapper<Person, Long> {
    }

    /**
     * Points at CachedMapper's cache instead of creating a cache of its own.
     */
    @CacheNamespaceRef(CachedMapper.class)
    @SmartDefinition(table = "person")
    public interface CacheRefMapper extends SmartMapper<Person, Long> {
        List<Person> findByName(String name);
    }

    @Test
    public void generatedStatementsUseTheNamespaceCache() {
        Configuration configuration = H2.configuration();
        SqlSessionFactory factory = H2.smart(configuration, CachedMapper.class, CacheRefMapper.class);
        try (SqlSession session = factory.openSession(true)) {
            assertEquals("Ann", session.getMapper(CachedMapper.class).find(1L).getName());
        }
        // Changes the row directly in the database, so the cache is not told about it.
        H2.execute(configuration, "UPDATE person SET name = 'Zed' WHERE id = 1");
        try (SqlSession session = factory.openSession(true)) {
            CachedMapper mapper = session.getMapper(CachedMapper.class);
            // Still Ann, because the result comes from the namespace cache rather than the table.
            assertEquals("Ann", mapper.find(1L).getName());
            // The generated update flushes the namespace cache, so the next session reads Zed.
            mapper.update(new Person(2L, "Bea", 40));
        }
        try (SqlSession session = factory.openSession(true)) {
            assertEquals("Zed", session.getMapper(CachedMapper.class).find(1L).getName());
        }
        MappedStatement statement = configuration.getMappedStatement(CacheRefMapper.class.getName() + ".findByName");
        // The generated findByName shares the cache whose id is CachedMapper's namespace.
        assertEquals(CachedMapper.class.getName(), statement.getCache().getId());
    }

    @Test
    public void configFileMappersGetTheirStatements() throws Exception {
        // PersonMapper, loaded through the XML config, must get its generated find when the
        // factory is built from a reader.
        try (Reader reader = Resources.getResourceAsReader("mybatis-config.xml")) {
            SqlSessionFactory factory = new SmartSqlSessionFactoryBuilder().build(reader);
            // Creates the person table and row 1 in the config's database before querying.
            H2.execute(factory.getConfiguration(), "CREATE TABLE person (id BIGINT, name VARCHAR(50), age INT)",
                    "INSERT INTO person VALUES (1, 'Ann', 30)");
            try (SqlSession session = factory.openSession()) {
                assertEquals("Person(1, Ann, 30)", session.getMapper(PersonMapper.class).find(1L).toString());
            }
        }
    }

    /**
     * Names Locale as a special parameter type, one passed to the method but not bound into the
     * SQL.
     */
    public static class LocaleProvider implements SpecialParameterTypeProvider {
        @Override
        public Class<?>[] getSpecialParameterTypes() {
            return new Class<?>[]{Locale.class};
        }
    }

    @SmartDefinition(table = "person")
    public interface PagingMapper extends SmartMapper<Person, Long> {
        /**
         * RowBounds drives MyBatis paging and is not a query criterion.
         */
        List<Person> findByAgeIsNotNull(RowBounds rowBounds);

        List<Person> findAll(Locale locale);
    }

    @Test
    public void specialParametersAreNotSqlParameters() {
        PagingMapper mapper = mapper(H2.configuration(), PagingMapper.class);
        // Skips the first matching row and keeps the next two, giving ids 2 and 3.
        assertEquals(asList(2L, 3L), ids(mapper.findByAgeIsNotNull(new RowBounds(1, 2))));
        // The Locale argument adds no condition, so all five rows come back.
        assertEquals(5, mapper.findAll(Locale.ROOT).size());
    }

    public static class PlainDriver implements LanguageDriver {
        @Override
        public ParameterHandler createParameterHandler(MappedStatement statement, Object parameter, BoundSql boundSql) {
            return new DefaultParameterHandler(statement, parameter, boundSql);
        }

        @Override
        public SqlSource createSqlSource(Configuration configuration, XNode script, Class<?> parameterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SqlSource createSqlSource(Configuration configuration, String script, Class<?> parameterType) {
            throw new UnsupportedOperationException();
        }
    }

    @SmartDefinition(table = "person")
    public interface LangMapper extends SmartMapper<Person, Long> {
        @Lang(RawLanguageDriver.class)
        List<Person> findByName(String name);

        @Lang(PlainDriver.class)
        List<Person> findByAge(Integer age);
    }

    @Test
    public void langPicksTheCreatorWhoseDriverFits() {
        LangMapper mapper = mapper(H2.configuration(), LangMapper.class);
        assertEquals(asList(2L, 5L), ids(mapper.findByName("Bob")));
        // The PlainDriver method still runs, since its generated SQL does not need
        // createSqlSource; age 30 is row 1.
        assertEquals(asList(1L), ids(mapper.findByAge(30)));

        // Every read of the language registry sets PlainDriver as the default driver.
        Configuration configuration = new Configuration() {
            private final LanguageDriverRegistry registry = new LanguageDriverRegistry();

            @Override
            public LanguageDriverRegistry getLanguageRegistry() {
                registry.setDefaultDriverClass(PlainDriver.class);
                return registry;
            }
        };
        try {
            H2.smart(configuration, LangMapper.class);
            fail();
        } catch (UnsupportedOperationException expected) {
            // With PlainDriver as the default, building the statements fails with
            // UnsupportedOperationException saying no provider is available.
            assertTrue(expected.getMessage().contains("No provider available"));
        }
    }

    /**
     * call names its first argument explicitly and ends with a special RowBounds, while one keeps
     * a single Long after its RowBounds.
     */
    public interface Signatures {
        void call(@Param("param2") String a, Integer b, RowBounds rowBounds);

        void one(RowBounds rowBounds, Long id);
    }

    @Test
    public void parametersNameAndBindTheKeptArguments() throws Exception {
        Configuration configuration = new Configuration();
        // Unnamed parameters then get their index as their name instead of their compiled name.
        configuration.setUseActualParamName(false);
        Parameters call = new Parameters(Signatures.class.getMethod("call", String.class, Integer.class, RowBounds.class),
                Signatures.class, configuration, RowBounds.class);
        // Without index names the unnamed slot stays null, and RowBounds is dropped, leaving two
        // entries.
        assertArrayEquals(new String[]{"param2", null}, call.getParameterNames(false));
        // With index names, the second kept argument is called 1.
        assertArrayEquals(new String[]{"param2", "1"}, call.getParameterNames(true));
        Object[] args = {"x", 5, RowBounds.DEFAULT};
        Map<?, ?> named = (Map<?, ?>) call.getInvokeParameterObject(args);
        assertEquals(3, named.size());
        // Generic aliases are added only where the name is free: param1 maps to "x", but param2 is
        // already the explicit name, so the keys are param2, 1 and param1.
        assertEquals(asList("x", 5, "x"), asList(named.get("param2"), named.get("1"), named.get("param1")));
        ParamNameResolver resolver = call.asParamNameResolver();
        // The adapter reports the same names and builds the same map that the Parameters object
        // does.
        assertArrayEquals(call.getParameterNames(true), resolver.getNames());
        assertEquals(named, resolver.getNamedParams(args));

        Parameters one = new Parameters(Signatures.class.getMethod("one", RowBounds.class, Long.class),
                Signatures.class, configuration, RowBounds.class);
        // With one kept argument and no @Param, the argument itself is the parameter object, not a
        // map.
        assertEquals(7L, one.getInvokeParameterObject(new Object[]{RowBounds.DEFAULT, 7L}));
    }
}
