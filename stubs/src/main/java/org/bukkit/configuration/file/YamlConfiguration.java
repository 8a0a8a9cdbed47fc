package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's YamlConfiguration, on SnakeYAML. An unreadable file loads as empty. */
public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) try (Reader in = new FileReader(file)) {
            if (new Yaml().load(in) instanceof Map<?, ?> m) config.map.putAll(strings(m));
        } catch (IOException | RuntimeException e) { Bukkit.print("[Server] Cannot load " + file + ": " + e.getMessage()); }
        return config;
    }
    private static Map<String, Object> strings(Map<?, ?> m) {
        Map<String, Object> copy = new LinkedHashMap<>();
        m.forEach((k, v) -> copy.put(String.valueOf(k), v instanceof Map<?, ?> n ? strings(n) : v));
        return copy;
    }
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Dumps the bare map: no header is written, which Bukkit's save can add.
        try (Writer out = new FileWriter(file)) { new Yaml(options).dump(map, out); }
    }
}
