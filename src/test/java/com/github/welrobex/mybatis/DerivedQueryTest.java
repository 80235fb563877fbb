/*
 * Runs derived statements from a Person mapper against the five-row H2 table and checks the ids,
 * values or counts each method name yields. Each test gets its own database from openSession, so
 * updates and deletes do not leak between tests. Later tests drive XmlSqlSourceCreator directly to
 * check its SQL text, and register unwritable mappers to check that registration fails.
 */
package com.github.welrobex.mybatis;

import static com.github.welrobex.mybatis.H2.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.welrobex.mybatis.builder.spi.TableNamingStrategy;
import com.github.welrobex.mybatis.builder.spi.XmlSqlSourceCreator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sample.Person;

public class DerivedQueryTest {

    /**
     * The count, find and findAll methods used below are not declared here and come from
     * SmartCrudMapper.
     */
    public interface PersonMapper extends SmartCrudMapper<Person, Long> {
        List<Person> findByName(String name);
        List<Person> findByNameNot(String name);
        List<Person> findByAgeBetween(Integer from, Integer to);
        List<Person> findByAgeAfter(Integer age);
        List<Person> findByAgeGreaterThan(Integer age);
        List<Person> findByAgeGreaterThanEqual(Integer age);
        List<Person> findByAgeBefore(Integer age);
        List<Person> findByAgeLessThan(Integer age);
        List<Person> findByAgeLessThanEqual(Integer age);
        List<Person> findByAgeIsNull();
        List<Person> findByAgeIsNotNull();
        List<Person> findByNameIn(List<String> name);
        List<Person> findByNameNotIn(List<String> name);
        <T> List<Person> findByAgeIn(T[] age);
        List<Person> findByNameStartingWith(String name);
        List<Person> findByNameEndingWith(String name);
        List<Person> findByNameLike(String name);
        List<Person> findByNameNotLike(String name);
        List<Person> findByNameContaining(String name);
        List<Person> findByNameNotContaining(String name);
        List<Person> findByActiveTrue();
        List<Person> findByActiveFalse();
        List<Person> findByNameIsEmpty();
        List<Person> findByNameIsNotEmpty();

        List<Person> findByNameOrAge(String name, Integer age);
        List<Person> findByNameInOrAge(List<String> name, Integer age);
        List<Person> findByAgeOrNameNotIn(Integer age, List<String> name);
        List<Person> findByAgeGreaterThanAndActiveTrueOrName(Integer age, String name);
        List<Person> findByAgeGreaterThanOrderByAgeDescNameAsc(Integer age);
        List<Person> findAllOrderByNameDesc();

        List<Person> findNameAndAgeByAge(Integer age);
        List<String> findDistinctNameByAgeGreaterThan(Integer age);
        List<String> findName();
        List<Person> findFirstByName(String name);

        int countByAgeGreaterThan(Integer age);
        int countDistinctNameByAgeGreaterThan(Integer age);

        int deleteByName(String name);
        int remove(Map<String, ?> params);

        int updateAgeByName(Integer age, String name);
        int updateAgeBy(Integer age, Long id);
        int updateByName(String name, Integer age);
        int updateAgeByAge(Integer newAge, Integer age);
        int updateNameBy(Person person);

        List<Person> findByAgeGreaterThanOrderByAgeUsingLimit(Integer age, int limit);
        List<Person> findByAgeLessThanOrderByAgeUsingLimit(Integer age, int offset, int limit);
    }

    private Configuration configuration;
    private SqlSession session;
    private PersonMapper mapper;

    @Before
    public void openSession() {
        configuration = H2.configuration();
        // Autocommit is on, so each update and delete is committed as it runs.
        session = H2.smart(configuration, PersonMapper.class).openSession(true);
        mapper = session.getMapper(PersonMapper.class);
    }

    @After
    public void closeSession() {
        session.close();
    }

    /**
     * Rows: 1 Ann 30 active, 2 Bob 40 inactive, 3 empty name 50 active, 4 Dan NULL age inactive, 5
     * Bob 60 active.
     */
    @Test
    public void eachCriterionKeywordSelectsItsRows() {
        assertEquals(asList(2L, 5L), ids(mapper.findByName("Bob")));
        // The not-equal keeps row 3's empty name: Bob is excluded, leaving 1, 3 and 4.
        assertEquals(asList(1L, 3L, 4L), ids(mapper.findByNameNot("Bob")));
        // Both ends are inclusive: 30 and 40 give rows 1 and 2.
        assertEquals(asList(1L, 2L), ids(mapper.findByAgeBetween(30, 40)));
        // After acts as a strict greater-than like the next line; row 4's NULL age never matches a
        // comparison.
        assertEquals(asList(3L, 5L), ids(mapper.findByAgeAfter(40)));
        assertEquals(asList(3L, 5L), ids(mapper.findByAgeGreaterThan(40)));
        assertEquals(asList(2L, 3L, 5L), ids(mapper.findByAgeGreaterThanEqual(40)));
        assertEquals(asList(1L), ids(mapper.findByAgeBefore(40)));
        assertEquals(asList(1L), ids(mapper.findByAgeLessThan(40)));
        assertEquals(asList(1L, 2L), ids(mapper.findByAgeLessThanEqual(40)));
        assertEquals(asList(4L), ids(mapper.findByAgeIsNull()));
        assertEquals(asList(1L, 2L, 3L, 5L), ids(mapper.findByAgeIsNotNull()));
        assertEquals(asList(1L, 4L), ids(mapper.findByNameIn(asList("Ann", "Dan"))));
        // NameNotIn ends in both NotIn and In; the rows show that the longer NOT IN form applies.
        assertEquals(asList(2L, 3L, 5L), ids(mapper.findByNameNotIn(asList("Ann", "Dan"))));
        // An array parameter through a generic method works like a list.
        assertEquals(asList(1L, 2L), ids(mapper.findByAgeIn(new Integer[]{30, 40})));
        assertEquals(asList(2L, 5L), ids(mapper.findByNameStartingWith("B")));
        assertEquals(asList(1L, 4L), ids(mapper.findByNameEndingWith("n")));
        // Like passes the caller's pattern as written, wildcards included; StartingWith,
        // EndingWith and Containing add them.
        assertEquals(asList(1L, 4L), ids(mapper.findByNameLike("%n%")));
        // The empty name does not end in n, so row 3 is kept.
        assertEquals(asList(2L, 3L, 5L), ids(mapper.findByNameNotLike("%n")));
        assertEquals(asList(2L, 5L), ids(mapper.findByNameContaining("o")));
        assertEquals(asList(1L, 3L, 4L), ids(mapper.findByNameNotContaining("o")));
        // The TINYINT active column holds 1 for true.
        assertEquals(asList(1L, 3L, 5L), ids(mapper.findByActiveTrue()));
        assertEquals(asList(2L, 4L), ids(mapper.findByActiveFalse()));
        // Only row 3 has an empty name.
        assertEquals(asList(3L), ids(mapper.findByNameIsEmpty()));
        assertEquals(asList(1L, 2L, 4L, 5L), ids(mapper.findByNameIsNotEmpty()));
    }

    @Test
    public void orGroupsAndOrderBy() {
        // Bob gives 2 and 5; age 30 gives 1.
        assertEquals(asList(1L, 2L, 5L), ids(mapper.findByNameOrAge("Bob", 30)));
        assertEquals(asList(1L, 3L), ids(mapper.findByNameInOrAge(asList("Ann"), 50)));
        // Age 50 gives 3; names outside Ann and Bob give 3 and 4, with row 3 counted once.
        assertEquals(asList(3L, 4L), ids(mapper.findByAgeOrNameNotIn(50, asList("Ann", "Bob"))));
        // And binds tighter than Or: (age > 35 and active) gives 3 and 5, and name Ann adds 1;
        // grouping the Or first would drop row 1.
        assertEquals(asList(1L, 3L, 5L), ids(mapper.findByAgeGreaterThanAndActiveTrueOrName(35, "Ann")));
        // Ages 40, 50 and 60 are over 35, sorted descending.
        assertEquals(asList(5L, 3L, 2L), ids(mapper.findByAgeGreaterThanOrderByAgeDescNameAsc(35)));
        // The empty name sorts last when descending.
        assertEquals(asList(4L, 2L, 5L, 1L, 3L), ids(mapper.findAllOrderByNameDesc()));
    }

    @Test
    public void subjectNamesAndDistinctChooseTheColumns() {
        // Only name and age are selected, so id stays null.
        Person ann = mapper.findNameAndAgeByAge(30).get(0);
        assertNull(ann.getId());
        assertEquals("Ann 30", ann.getName() + " " + ann.getAge());
        // Ages over 35 belong to Bob, the empty name and Bob; DISTINCT leaves two names in no set
        // order, hence the sort.
        List<String> names = mapper.findDistinctNameByAgeGreaterThan(35);
        Collections.sort(names);
        assertEquals(asList("", "Bob"), names);
        // With no criteria, every name comes back in row order.
        assertEquals(asList("Ann", "Bob", "", "Dan", "Bob"), mapper.findName());
        assertEquals(asList(1L), ids(mapper.findFirstByName("Ann")));
    }

    @Test
    public void countStatements() {
        // An empty map counts all five rows; age 0 matches none.
        assertEquals(5, mapper.count(Collections.<String, Object>emptyMap()));
        assertEquals(0, mapper.count(Collections.singletonMap("age", 0)));
        assertEquals(3, mapper.countByAgeGreaterThan(35));
        // Rows 2, 3 and 5 have ages over 35 but only two distinct names.
        assertEquals(2, mapper.countDistinctNameByAgeGreaterThan(35));
    }

    @Test
    public void deleteStatements() {
        // Deletes rows 2 and 5; remove then deletes Ann by the map's age entry, leaving 3 and 4.
        assertEquals(2, mapper.deleteByName("Bob"));
        assertEquals(1, mapper.remove(Collections.singletonMap("age", 30)));
        assertEquals(asList(3L, 4L), ids(mapper.findAll()));
    }

    @Test
    public void updateBranches() {
        // The property before By is set from the first argument and the rest are criteria, so both
        // Bob rows get 41.
        assertEquals(2, mapper.updateAgeByName(41, "Bob"));
        assertEquals(asList(2L, 5L), ids(mapper.findByAgeBetween(41, 41)));
        // With nothing after By, the id argument picks row 2.
        assertEquals(1, mapper.updateAgeBy(42, 2L));
        assertEquals(Integer.valueOf(42), mapper.find(2L).getAge());
        // With nothing before By, name is the criterion and age is set from the argument named
        // age.
        assertEquals(1, mapper.updateByName("Ann", 31));
        assertEquals(Integer.valueOf(31), mapper.find(1L).getAge());
        // newAge is set and age is matched: only row 1 has 31, and row 2's 42 stays.
        assertEquals(1, mapper.updateAgeByAge(70, 31));
        assertEquals(Integer.valueOf(70), mapper.find(1L).getAge());
        assertEquals(Integer.valueOf(42), mapper.find(2L).getAge());
        // A domain object updates by its id: a null id matches no row, and id 3 renames row 3.
        assertEquals(0, mapper.updateNameBy(new Person(null, "Zed", null)));
        assertEquals(1, mapper.updateNameBy(new Person(3L, "Cid", 50)));
        assertEquals(asList(3L), ids(mapper.findByName("Cid")));
    }

    @Test
    public void usingLimitPagesTheRows() {
        // Ages over 30 in order are rows 2, 3 and 5; the limit keeps two.
        assertEquals(asList(2L, 3L), ids(mapper.findByAgeGreaterThanOrderByAgeUsingLimit(30, 2)));
        // Ages under 60 are rows 1, 2 and 3; offset 1 skips row 1.
        assertEquals(asList(2L, 3L), ids(mapper.findByAgeLessThanOrderByAgeUsingLimit(60, 1, 2)));
    }

    /**
     * Names every table people; it is used through the table-naming property set below.
     */
    public static class PeopleTable implements TableNamingStrategy {
        @Override
        public String getTableName(Class<?> mapperInterface, Class<?> domainClass) {
            return "people";
        }
    }

    public interface PersonDao {
        Person find(long id);
    }

    @Test
    public void olderCreatorWritesUsableSqlForTheSameMapper() throws Exception {
        // The t_ prefix is prepended to the table name, giving t_person.
        configuration.getVariables().setProperty(XmlSqlSourceCreator.TABLE_NAMING_STRATEGY_PREFIX_KEY, "t_");
        XmlSqlSourceCreator creator = new XmlSqlSourceCreator(PersonMapper.class,
                PersonMapper.class.getMethod("findByAgeLessThanEqual", Integer.class), new XMLLanguageDriver(), configuration);
        assertTrue(creator.createStatement().contains("FROM t_person"));
        // Whitespace is collapsed before comparing; LessThanEqual writes <= with one bound value.
        String sql = creator.createSqlSource(Integer.class).getBoundSql(40).getSql().replaceAll("\\s+", " ");
        assertTrue(sql, sql.endsWith("FROM t_person WHERE age <= ?"));
        // With the naming class set, the prefix still applies: t_people.
        configuration.getVariables().setProperty(XmlSqlSourceCreator.TABLE_NAMING_STRATEGY_IMPL_KEY, PeopleTable.class.getName());
        creator = new XmlSqlSourceCreator(PersonMapper.class,
                PersonMapper.class.getMethod("findByNameIn", List.class), new XMLLanguageDriver(), configuration);
        // A two-element list binds as IN (?,?).
        sql = creator.createSqlSource(List.class).getBoundSql(Collections.singletonMap("name", asList("a", "b"))).getSql();
        assertTrue(sql, sql.replaceAll("\\s+", "").endsWith("FROMt_peopleWHEREnameIN(?,?)"));
        sql = new XmlSqlSourceCreator(PersonMapper.class, PersonMapper.class.getMethod("findByNameInOrAge", List.class, Integer.class),
                new XMLLanguageDriver(), configuration).createStatement();
        // Each Or group is parenthesized, and the In group iterates the list as item.
        assertTrue(sql, sql.matches("(?s).*WHERE \\(name IN <foreach [^>]*>#\\{item}</foreach>\\)\\s*OR \\(age = #\\{age}\\).*"));
        sql = new XmlSqlSourceCreator(PersonMapper.class, PersonMapper.class.getMethod("findByNameStartingWith", String.class),
                new XMLLanguageDriver(), configuration).createSqlSource(String.class).getBoundSql("B").getSql();
        // StartingWith appends the wildcard in SQL, so the caller passes just B.
        assertTrue(sql, sql.endsWith("name LIKE CONCAT(?, '%')"));
        sql = new XmlSqlSourceCreator(PersonMapper.class, PersonMapper.class.getMethod("remove", Map.class),
                new XMLLanguageDriver(), configuration).createSqlSource(Map.class).getBoundSql(Collections.singletonMap("age", 0)).getSql();
        assertTrue(sql, sql.replaceAll("\\s+", " ").endsWith("t_people WHERE age = ?"));
        // A fresh configuration has no prefix variable and useActualParamName off, yet the single
        // parameter is still written as #{id}.
        Configuration unnamed = new Configuration();
        unnamed.setUseActualParamName(false);
        sql = new XmlSqlSourceCreator(PersonDao.class, PersonDao.class.getMethod("find", long.class), new XMLLanguageDriver(), unnamed)
                .createStatement();
        assertTrue(sql, sql.endsWith("FROM person\nWHERE id = #{id}"));
    }

    public interface WrongNameMapper extends SmartMapper<Person, Long> {
        List<Person> findByName(@Param("nick") String nick, @Param("age") Integer age);
    }

    public interface SurplusMapper extends SmartMapper<Person, Long> {
        List<Person> findByAgeBetween(Integer from, Integer to, Integer extra);
    }

    public interface UpdateBetweenMapper extends SmartMapper<Person, Long> {
        int updateNameByAgeBetween(String name, Integer from, Integer to);
    }

    public interface UnreadableMapper extends SmartMapper<Person, Long> {
        Person frobnicate();
    }

    @Test
    public void unwritableMethodsFailTheirRegistration() {
        // Criteria need a parameter named by the property; nick and age offer no name.
        assertRegistrationFails(WrongNameMapper.class, "no @Param(\"name\") found");
        // Between takes two values, so the third parameter is surplus.
        assertRegistrationFails(SurplusMapper.class, "too many parameters");
        // Two-valued criteria are refused in updates.
        assertRegistrationFails(UpdateBetweenMapper.class, "Multi-valued property not supported update");
        // The method name reads as no statement form.
        assertRegistrationFails(UnreadableMapper.class, "Illegal statement source: frobnicate");
    }

    /**
     * addMapper must throw with the message, and the failed type must not remain registered.
     */
    private void assertRegistrationFails(Class<?> mapper, String message) {
        try {
            configuration.addMapper(mapper);
            fail(mapper + " registered");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        assertFalse(configuration.hasMapper(mapper));
    }
}
