package com.telsavia.obsdroidcam;

import java.util.Set;

/**
 * Static helpers that look up providers, values and sets of values in an
 * {@link EntryContainer}, either by type or by {@link EntryKey}.
 */
public abstract class EntryLookup {
    public static EntryProvider findEntry(EntryContainer container,
            Class type) {
        return container.findProvider(EntryKey.keyFor(type));
    }

    public static Set findEntries(EntryContainer container,
            Class type) {
        return container.findAll(EntryKey.keyFor(type));
    }

    public static Object getValue(EntryContainer container,
            EntryKey key) {
        EntryProvider provider = container.findProvider(key);
        // Yields null when the container has no provider for the key, so callers must check the
        // result before use.
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    public static Set getEntries(EntryContainer container,
            EntryKey key) {
        // Casts the provider's value to Set without checking; any other value type throws
        // ClassCastException here.
        return (Set) container.findAllProvider(key)
                .get();
    }

    public static Object resolveEntry(EntryContainer container,
            Class type) {
        return container.findValue(EntryKey.keyFor(type));
    }
}
