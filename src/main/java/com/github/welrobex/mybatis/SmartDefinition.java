package com.github.welrobex.mybatis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If a mapper superinterface contains type parameters, then it should be declared with annotation.
 * Otherwise, nothing is required.
 *
 */
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SmartDefinition {
    String table() default "";

    /**
     * Object.class is the default for both class attributes, so an explicit Object.class cannot be
     * told apart from leaving them unset.
     */
    Class<?> idClass() default Object.class;

    Class<?> domainClass() default Object.class;
}
