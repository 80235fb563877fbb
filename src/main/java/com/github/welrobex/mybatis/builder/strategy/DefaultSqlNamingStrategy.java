package com.github.welrobex.mybatis.builder.strategy;

import com.github.welrobex.mybatis.builder.spi.TableNamingStrategy;

import freework.util.StringUtils2;

/**
 * Columns in lower case with underscores ("itemName" gives "item_name"), tables by
 * {@link TableNamingStrategy#DEFAULT} from the mapper name ("UserInfoMapper" gives "user_info").
 */
public class DefaultSqlNamingStrategy implements SqlNamingStrategy {

    @Override
    public String toColumnName(String property) {
        return StringUtils2.camelCaseToUnderscore(property, false);
    }

    @Override
    public String toTableName(Class<?> declaringInterface) {
        return TableNamingStrategy.DEFAULT.getTableName(declaringInterface, null);
    }
}
