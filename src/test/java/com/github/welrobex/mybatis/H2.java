/*
 * Test support: builds a Configuration over its own H2 database, seeds it, registers mappers
 * behind a smart session factory, and turns query results into id lists.
 */
package com.github.welrobex.mybatis;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

import sample.Person;

/**
 * A fresh in-memory H2 database in MySQL mode for each configuration, with a person table of five rows.
 */
final class H2 {
    /**
     * Each call numbers a new database name, so tests never share rows.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    static Configuration configuration() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
        // this unpooled source opens.
        UnpooledDataSource dataSource = new UnpooledDataSource("org.h2.Driver",
                "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        // Row 3's empty name and row 4's NULL age feed the IsEmpty and IsNull tests.
        execute(configuration, "CREATE TABLE person (id BIGINT PRIMARY KEY, name VARCHAR(50), age INT, active TINYINT)",
                "INSERT INTO person VALUES (1, 'Ann', 30, 1), (2, 'Bob', 40, 0), (3, '', 50, 1), (4, 'Dan', NULL, 0), (5, 'Bob', 60, 1)");
        return configuration;
    }

    static SqlSessionFactory smart(Configuration configuration, Class<?>... mappers) {
        SqlSessionFactory factory = new SmartSqlSessionFactoryBuilder().build(configuration);
        // Mappers are added after build, to the same Configuration.
        for (Class<?> mapper : mappers) {
            configuration.addMapper(mapper);
        }
        return factory;
    }

    /**
     * Runs the statements in order on one connection, relying on JDBC's default auto-commit; the
     * first failure stops the rest and is rethrown unchecked.
     */
    static void execute(Configuration configuration, String... statements) {
        try (Connection connection = configuration.getEnvironment().getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns ids in list order, so tests can check row order too.
     */
    static List<Long> ids(List<? extends Person> people) {
        List<Long> ids = new ArrayList<>();
        for (Person person : people) {
            ids.add(person.getId());
        }
        return ids;
    }

    private H2() {
    }
}
