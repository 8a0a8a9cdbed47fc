package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's JavaPlugin: its data folder under the plugins folder, config.yml, a console logger and its plugin.yml commands. */
public class JavaPlugin implements Plugin {
    private String name;
    private URLClassLoader loader;
    private boolean enabled;
    private YamlConfiguration config;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public void init(String name, URLClassLoader loader, Iterable<String> commandNames) {
        this.name = name; this.loader = loader;
        for (String command : commandNames) commands.put(command.toLowerCase(), new PluginCommand(command));
        logger = Logger.getAnonymousLogger(); logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { Bukkit.print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
    public void onEnable() {}
    public void onDisable() {}
    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return new File(Bukkit.root, name); }
    /**
     * Bukkit lowercases the name first; this stub does not, so a mixed-case name gives null.
     */
    public PluginCommand getCommand(String command) { return commands.get(command); }
    public YamlConfiguration getConfig() {
        // Bukkit also sets the jar's config.yml as defaults here; this stub does not, so keys
        // missing from the file get no default.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        return config;
    }
    public void saveConfig() {
        try { getConfig().save(new File(getDataFolder(), "config.yml")); } catch (IOException e) { logger.severe("Cannot save config.yml: " + e.getMessage()); }
    }
    /** Copies the plugin's own config.yml into its data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        URL resource = loader == null ? null : loader.findResource("config.yml");
        // With no config.yml in the jar this stub just returns; Bukkit throws
        // IllegalArgumentException.
        if (file.exists() || resource == null) return;
        file.getParentFile().mkdirs();
        try (InputStream in = resource.openStream()) { Files.copy(in, file.toPath()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static final class PluginCommand extends Command {
        public CommandExecutor executor;
        public TabCompleter completer;
        PluginCommand(String name) { super(name); }
        public void setExecutor(CommandExecutor executor) { this.executor = executor; }
        public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    }
}
