package com.github.welrobex.mybatis.builder.strategy;

/**
 * Names the SQL columns and tables of generated statements.
 */
public interface SqlNamingStrategy {

    String toColumnName(String property);

    String toTableName(Class<?> declaringInterface);
}
