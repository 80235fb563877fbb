/*
 * Splits an order clause into property and direction entries, kept in written order for iteration.
 */
package com.github.welrobex.mybatis.builder.spi.internal;

import java.beans.Introspector;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text after {@code OrderBy}, e.g. "AgeDescName": the properties in order, each with ASC or DESC
 * (ASC where none is written), here [age DESC, name ASC].
 */
public class OrderBySource implements Iterable<Map.Entry<String, String>> {

    /**
     * Lazily matches up to Asc or Desc before an uppercase letter or the end, so
     * "NameDescriptionAsc" yields nameDescription ASC, not name DESC.
     */
    private static final Pattern ORDER_PATTERN = Pattern.compile("(.+?)(Asc|Desc)(?=\\p{Lu}|$)");

    public static final OrderBySource NONE = new OrderBySource("");

    private final List<Map.Entry<String, String>> orders = new ArrayList<>();

    public OrderBySource(String source) {
        Matcher matcher = ORDER_PATTERN.matcher(source);
        int end = 0;
        while (matcher.find()) {
            add(matcher.group(1), matcher.group(2));
            end = matcher.end();
        }
        // Trailing text without a direction is ASC: "AgeDescName" matches up to 7, then Name is
        // added as ASC; an empty source adds nothing.
        if (end < source.length()) {
            add(source.substring(end), "Asc");
        }
    }

    private void add(String property, String direction) {
        orders.add(new AbstractMap.SimpleImmutableEntry<>(Introspector.decapitalize(property), direction.toUpperCase()));
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // A read-only view, so remove on the iterator throws.
        return Collections.unmodifiableList(orders).iterator();
    }
}
