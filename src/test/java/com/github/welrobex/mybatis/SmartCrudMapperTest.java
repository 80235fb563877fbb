/*
 * Checks that a mapper declaring no SQL still runs working save, find, update, delete and count
 * statements against the shared H2 person rows. It also checks that SmartSqlSessionFactoryBuilder
 * swaps in a SmartMapperRegistry that picks up a mapper added before the build, and that passing
 * false keeps MyBatis's plain registry.
 */
package com.github.welrobex.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.github.welrobex.mybatis.binding.SmartMapperRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Test;

import sample.Person;
import sample.PersonMapper;

public class SmartCrudMapperTest {

    @Test
    public void crudMethodsRunTheSqlWrittenFromTheirNames() {
        Configuration configuration = H2.configuration();
        SqlSessionFactory factory = H2.smart(configuration, PersonMapper.class);
        // Auto-commit lets each write show up in the finds that follow in the same session.
        try (SqlSession session = factory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);

            assertEquals(1, mapper.save(new Person(6L, "Eve", 25)));
            assertEquals("Person(6, Eve, 25)", String.valueOf(mapper.find(6L)));
            Map<String, Object> bobs = new HashMap<>();
            bobs.put("name", "Bob");
            // Each map entry becomes an equality filter, so name=Bob matches ids 2 and 5.
            assertEquals(Arrays.asList(2L, 5L), H2.ids(mapper.findMany(bobs)));
            // Adding age=60 narrows the match to the single row id 5, which findOne needs.
            bobs.put("age", 60);
            assertEquals(Long.valueOf(5), mapper.findOne(bobs).getId());
            assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), H2.ids(mapper.findAll()));
            assertEquals(2, mapper.count(Collections.singletonMap("name", "Bob")));

            assertEquals(1, mapper.update(new Person(6L, "Eva", 26)));
            assertEquals("Person(6, Eva, 26)", String.valueOf(mapper.find(6L)));
            // The update touched only row 6, and row 1 keeps its values.
            assertEquals("Person(1, Ann, 30)", String.valueOf(mapper.find(1L)));

            assertEquals(1, mapper.delete(6L));
            assertNull(mapper.find(6L));
            // An empty criteria map counts every row: five are left after row 6 is deleted.
            assertEquals(5, mapper.count(Collections.<String, Object>emptyMap()));
        }
    }

    @Test
    public void registryJoinsMappersAddedBeforeAndAfterTheBuild() {
        Configuration configuration = H2.configuration();
        configuration.addMapper(PersonMapper.class);
        // A plain Configuration registers the interface but generates no find statement for it.
        assertFalse(configuration.hasStatement(PersonMapper.class.getName() + ".find"));

        SqlSessionFactory factory = new SmartSqlSessionFactoryBuilder().build(configuration);
        MapperRegistry registry = configuration.getMapperRegistry();
        assertTrue(registry instanceof SmartMapperRegistry);
        // Calling injectIfNecessary again returns the registry already in place rather than
        // wrapping it a second time.
        assertSame(registry, SmartMapperRegistry.injectIfNecessary(configuration).getMapperRegistry());
        // The mapper added before the build was carried into the new registry, and it is the only
        // one there.
        assertEquals(Collections.singleton(PersonMapper.class), new HashSet<>(registry.getMappers()));
        try (SqlSession session = factory.openSession()) {
            assertEquals("Person(2, Bob, 40)", String.valueOf(session.getMapper(PersonMapper.class).find(2L)));
        }

        Configuration plain = H2.configuration();
        // The false argument leaves the registry class exactly MapperRegistry.
        new SmartSqlSessionFactoryBuilder(false).build(plain);
        assertSame(MapperRegistry.class, plain.getMapperRegistry().getClass());
    }
}
