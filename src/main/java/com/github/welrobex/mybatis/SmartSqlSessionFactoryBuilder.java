/*
 * Builds MyBatis session factories, optionally passing the Configuration through
 * SmartMapperRegistry.injectIfNecessary before the standard build runs.
 */
package com.github.welrobex.mybatis;

import com.github.welrobex.mybatis.binding.SmartMapperRegistry;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class SmartSqlSessionFactoryBuilder extends SqlSessionFactoryBuilder {

	private final boolean smart;

	/**
	 * The no-argument form turns smart mode on, so the registry injection runs.
	 */
	public SmartSqlSessionFactoryBuilder() {
		this(true);
	}

	public SmartSqlSessionFactoryBuilder(boolean smart) {
		this.smart = smart;
	}

	@Override
	public SqlSessionFactory build(Configuration configuration) {
		// Injection happens before super.build, so the returned factory is built on the already
		// modified configuration.
		if (smart) {
			SmartMapperRegistry.injectIfNecessary(configuration);
		}
		return super.build(configuration);
	}

}
