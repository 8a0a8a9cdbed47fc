package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for Bukkit's ConfigurationSection: dotted paths into nested maps. */
public class ConfigurationSection {
    protected final Map<String, Object> map;
    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    /**
     * Ignores deep: only this section's own keys come back, while Bukkit with deep set also lists
     * nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(part) : null;
        return value instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : value;
    }
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> at = map;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(at.get(parts[i]) instanceof Map)) at.put(parts[i], new LinkedHashMap<String, Object>());
            at = (Map<String, Object>) at.get(parts[i]);
        }
        if (value == null) at.remove(parts[parts.length - 1]);
        else at.put(parts[parts.length - 1], value instanceof ConfigurationSection s ? s.map : value);
    }
    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path, String def) { Object v = get(path); return v == null ? def : v.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
}
