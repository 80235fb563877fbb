/*
 * Collects the provider classes listed in every META-INF/services file for a type, in first-seen
 * order and without duplicates.
 */
package com.github.welrobex.mybatis.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Like {@link java.util.ServiceLoader}, but loads the classes named in {@code META-INF/services/<type>}
 * without creating them, so that providers need no no-arg constructor.
 */
public abstract class ServiceTypeLoader {
    private static final String PREFIX = "META-INF/services/";

    public static <T> Iterable<Class<? extends T>> load(Class<T> type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to the type's own loader when the thread has no context loader.
        loader = null != loader ? loader : type.getClassLoader();
        Set<Class<? extends T>> types = new LinkedHashSet<Class<? extends T>>();
        try {
            // One resource per jar or directory on the classpath that lists the type.
            Enumeration<URL> resources = loader.getResources(PREFIX + type.getName());
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                        // Text after '#' is a comment.
                        String name = line.replaceFirst("#.*", "").trim();
                        if (!name.isEmpty()) {
                            // The false argument leaves static initializers unrun; asSubclass
                            // throws ClassCastException for a listed class that is not a subtype.
                            types.add(Class.forName(name, false, loader).asSubclass(type));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // A listed name that cannot be loaded stops the whole load.
            throw new IllegalStateException("Provider of " + type.getName() + " not found", e);
        }
        return Collections.unmodifiableSet(types);
    }

    private ServiceTypeLoader() {
    }
}
