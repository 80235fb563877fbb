/*
 * Builds a Configuration over an in-memory H2 database and turns it into a factory with
 * SmartSqlSessionFactoryBuilder before PersonMapper is added. The smart registry installed by the
 * build then supplies the mapper's statements. One auto-commit session creates the person table
 * through its raw JDBC connection, then prints each CRUD result.
 */
package sample;

import com.github.welrobex.mybatis.SmartSqlSessionFactoryBuilder;

import java.util.Collections;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Saves, finds, counts, updates and deletes rows of an in-memory table through a mapper that declares no SQL.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        UnpooledDataSource dataSource = new UnpooledDataSource("org.h2.Driver",
                "jdbc:h2:mem:example;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
        Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(), dataSource));
        SqlSessionFactory factory = new SmartSqlSessionFactoryBuilder().build(configuration);
        // Added after the build, so the smart registry already in place generates its statements.
        configuration.addMapper(PersonMapper.class);

        // Auto-commit makes each save, update and delete take effect without an explicit commit.
        try (SqlSession session = factory.openSession(true)) {
            session.getConnection().createStatement()
                    .execute("CREATE TABLE person (id BIGINT PRIMARY KEY, name VARCHAR(50), age INT)");
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            System.out.println("save: " + mapper.save(new Person(1L, "Ann", 30)) + ", " + mapper.save(new Person(2L, "Bob", 40)));
            System.out.println("find(1): " + mapper.find(1L));
            System.out.println("findAll: " + mapper.findAll());
            System.out.println("findMany(name=Bob): " + mapper.findMany(Collections.singletonMap("name", "Bob")));
            System.out.println("count(age=30): " + mapper.count(Collections.singletonMap("age", 30)));
            // Prints 1 for the changed row, then the row read back with age 31.
            System.out.println("update: " + mapper.update(new Person(1L, "Ann", 31)) + " -> " + mapper.find(1L));
            System.out.println("delete(2): " + mapper.delete(2L) + " -> " + mapper.findAll());
        }
    }
}
