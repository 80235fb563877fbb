/*
 * Defines how a table name is derived from a mapper interface and its entity class. DEFAULT
 * converts a camel-case simple name into underscore form.
 */
package com.github.welrobex.mybatis.builder.spi;

import freework.util.StringUtils2;

/**
 * 数据库表名策略.
 *
 * <p>缺省策略{@link TableNamingStrategy#DEFAULT}</p>
 */
public interface TableNamingStrategy {

	/**
	 * 首先使用实体类的类名，并将Java类名驼峰法转成带下划线的SQL表名.
	 *
	 * <p>未给出实体类时，则将使用{@link #getTableName(Class, Class)}第一个参数的接口名推导出SQL表名.
	 *
	 * <ul>
	 *   <li>{@code XXXDao,Mapper,Repository -> XXX}</li>
	 * </ul>
	 */
	TableNamingStrategy DEFAULT = new TableNamingStrategy() {
		private static final String DAO = "Dao";
		private static final String MAPPER = "Mapper";
		private static final String REPOSITORY = "Repository";

		@Override
		public String getTableName(Class<?> mapperInterface, Class<?> domainClass) {
			String domainName = null;
			// The entity's simple name takes priority; the mapper name is consulted only when
			// domainClass is null.
			if (null != domainClass) {
				domainName = domainClass.getSimpleName();
			} else {
				// XXXDao,Mapper,Repository -> XXX
				String mapperName = mapperInterface.getSimpleName();
				// Suffixes are tried in the order Mapper, Dao, Repository, and only one is
				// stripped; for example, UserInfoMapper gives UserInfo. A name ending in none of
				// them leaves domainName null.
				if (mapperName.endsWith(MAPPER)) {
					domainName = mapperName.substring(0, mapperName.length() - MAPPER.length());
				} else if (mapperName.endsWith(DAO)) {
					domainName = mapperName.substring(0, mapperName.length() - DAO.length());
				} else if (mapperName.endsWith(REPOSITORY)) {
					domainName = mapperName.substring(0, mapperName.length() - REPOSITORY.length());
				}
			}
			// A null name, or a bare suffix such as Mapper that strips to an empty string, ends in
			// IllegalStateException.
			if (null != domainName && !domainName.isEmpty()) {
				return StringUtils2.camelCaseToUnderscore(domainName, false);
			} else {
				throw new IllegalStateException(mapperInterface.getCanonicalName() + ": Cannot detect database table name");
			}
		}
	};

	String getTableName(Class<?> mapperInterface, Class<?> domainClass);

}
