/*
 * Exposes a mapped entity's id type, domain type and declaring mapper interface.
 */
package com.github.welrobex.mybatis.builder;

/**
 * Entity metadata interface.
 *
 */
public interface SmartMetadata {

    Class<?> getIdType();

    Class<?> getDomainType();

    Class<?> getDeclaringInterface();
}
