package org.bukkit;

/** Stand-in for Bukkit's NamespacedKey: namespace and key, equal by value. */
public record NamespacedKey(String namespace, String key) {
    @Override public String toString() { return namespace + ":" + key; }
}
