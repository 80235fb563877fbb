/*
 * Declares a generic CRUD mapper contract for entity type E keyed by ID, extending SmartMapper
 * with no implementation of its own.
 */
package com.github.welrobex.mybatis;

import java.util.List;
import java.util.Map;

/**
 * 默认的SmartMapper实现.
 * @param <E> 数据库表对应的实体类
 * @param <ID> 实体ID类，即数据库表主键类型
 */
@NoSmart
public interface SmartCrudMapper<E, ID> extends SmartMapper<E, ID> {

	E find(ID id);

	E findOne(Map<String, ?> params);

	List<E> findMany(Map<String, ?> params);

	List<E> findAll();

	int count(Map<String, ?> params);

	int save(E entity);

	int update(E entity);

	int delete(ID id);

}
