package com.github.welrobex.mybatis.builder.spi.internal;

import java.beans.Introspector;

/**
 * One {@code And} part of the criteria, e.g. "AgeGreaterThan": the property "age" and the keyword
 * {@link Type#GREATER_THAN}. A part without a keyword is a {@link Type#SIMPLE_PROPERTY}.
 */
public class CriterionSource {

    public enum Type {
        BETWEEN(2, "Between"),
        AFTER(1, "After"),
        GREATER_THAN(1, "GreaterThan"),
        GREATER_THAN_EQUAL(1, "GreaterThanEqual"),
        BEFORE(1, "Before"),
        LESS_THAN(1, "LessThan"),
        LESS_THAN_EQUAL(1, "LessThanEqual"),
        IS_NULL(0, "IsNull"),
        IS_NOT_NULL(0, "IsNotNull"),
        NOT_IN(1, "NotIn"),
        IN(1, "In"),
        STARTING_WITH(1, "StartingWith"),
        ENDING_WITH(1, "EndingWith"),
        LIKE(1, "Like"),
        NOT_LIKE(1, "NotLike"),
        CONTAINING(1, "Containing"),
        NOT_CONTAINING(1, "NotContaining"),
        TRUE(0, "True"),
        FALSE(0, "False"),
        IS_EMPTY(0, "IsEmpty"),
        IS_NOT_EMPTY(0, "IsNotEmpty"),
        NEGATING_SIMPLE_PROPERTY(1, "Not"),
        SIMPLE_PROPERTY(1, "");

        private final int numberOfArguments;
        private final String keyword;

        Type(int numberOfArguments, String keyword) {
            this.numberOfArguments = numberOfArguments;
            this.keyword = keyword;
        }

        public int getNumberOfArguments() {
            return numberOfArguments;
        }
    }

    private final Type type;
    private final String property;

    public CriterionSource(String part) {
        // The longest keyword that ends the part wins, so "AgeNotIn" is NOT_IN rather than IN.
        Type found = Type.SIMPLE_PROPERTY;
        for (Type candidate : Type.values()) {
            if (candidate.keyword.length() > found.keyword.length()
                    && part.length() > candidate.keyword.length() && part.endsWith(candidate.keyword)) {
                found = candidate;
            }
        }
        this.type = found;
        this.property = Introspector.decapitalize(part.substring(0, part.length() - found.keyword.length()));
    }

    public Type getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }
}
