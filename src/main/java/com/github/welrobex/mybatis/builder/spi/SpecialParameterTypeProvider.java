/*
 * Supplies the parameter types that are treated as special rather than as SQL parameters; the
 * nested Default builds a new two-element array of RowBounds and ResultHandler on each call.
 */
package com.github.welrobex.mybatis.builder.spi;

import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 特殊参数类型的提供者。表示对应类型的参数是特殊参数，即不是 SQL 参数，而是用于操作它的结果或状态。
 */
public interface SpecialParameterTypeProvider {

    /**
     * 返回特殊类型参数的类型列表。
     * @return 特殊参数的类型列表
     */
    Class<?>[] getSpecialParameterTypes();

    /**
     * 提供默认特殊类型参数集合，{@link RowBounds} 和 {@link ResultHandler}。
     */
    class Default implements SpecialParameterTypeProvider {
        @Override
        public Class<?>[] getSpecialParameterTypes() {
            return new Class<?>[]{RowBounds.class, ResultHandler.class};
        }
    }
}
