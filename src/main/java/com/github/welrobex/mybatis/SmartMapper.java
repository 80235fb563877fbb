package com.github.welrobex.mybatis;

/**
 * Generic marker mapper for common database operations.
 *
 */
public interface SmartMapper<E, I> {
}
