package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's PersistentDataContainer: typed values by key. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return type.type.isInstance(values.get(key)); }
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) { return has(key, type) ? type.type.cast(values.get(key)) : null; }
    /**
     * The type is not checked and a null value is stored, where Bukkit rejects a null value.
     */
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }
    public PersistentDataContainer copy() { PersistentDataContainer copy = new PersistentDataContainer(); copy.values.putAll(values); return copy; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
