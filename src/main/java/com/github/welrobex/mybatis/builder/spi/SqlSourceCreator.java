package com.github.welrobex.mybatis.builder.spi;

import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.LanguageDriver;

/**
 * SQL 语句构建器。
 * <p>
 * 通过 SmartMetadata、Method 和 SqlNamingStrategy 来构建对应的 SQL 语句对象。
 *
 * @param <D> 该构建器支持的语言驱动类型
 */
public interface SqlSourceCreator<D extends LanguageDriver> {

    /**
     * 创建语句。
     * @return SQL 语句或者是可用的 SQL 语句块
     */
    String createStatement();

    /**
     * 获取 SQL 指令类型。
     * @return SQL 指令类型
     */
    SqlCommandType getSqlCommandType();

    /**
     * 构建对应语言驱动的 {@link SqlSource} 实例。
     * @param parameterType SQL 参数类型
     * @return SQL 声明实例
     */
    SqlSource createSqlSource(Class<?> parameterType);
}
