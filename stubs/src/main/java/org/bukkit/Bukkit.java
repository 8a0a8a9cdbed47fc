package org.bukkit;

import com.example.dunerealms.DuneCore;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Paper's Bukkit and its server, in memory: worlds, players, plugins loaded by plugin.yml,
 * events, commands, services and a scheduler whose ticks pass only when the console or a test says so.
 */
public final class Bukkit {
    public static Consumer<String> out = System.out::println;
    public static File root = new File("plugins");
    public static final List<Player> players = new ArrayList<>();
    private static final Map<String, World> worlds = new LinkedHashMap<>();
    private static final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private static final List<Handler> handlers = new ArrayList<>();
    private static final List<Task> tasks = new ArrayList<>();
    private static final Map<Class<?>, Object> services = new HashMap<>();
    private static long tick;
    private static final PluginManager PLUGINS = new PluginManager();
    private static final ServicesManager SERVICES = new ServicesManager();
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    private Bukkit() {}

    /** A fresh server with plugins/ under the given folder: worlds world, arrakis and caladan, then DuneCore, Vault and DuneTerrain. */
    public static void start(File pluginsFolder) {
        root = pluginsFolder; players.clear(); worlds.clear(); plugins.clear(); handlers.clear(); tasks.clear(); services.clear(); tick = 0;
        for (String name : List.of("world", "arrakis", "caladan")) worlds.put(name, new World(name));
        enable(new DuneCore(), "DuneCore", null, List.of());
        enable(new JavaPlugin(), "Vault", null, List.of());
        services.put(Economy.class, new Economy());
        enable(new JavaPlugin(), "DuneTerrain", null, List.of());
    }
    /** Loads each jar or classes folder by its plugin.yml and enables them in dependency order. */
    @SuppressWarnings("unchecked")
    public static void load(List<File> files) {
        List<Map<String, Object>> pending = new ArrayList<>();
        for (File file : files) try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.getAbsoluteFile().toURI().toURL()}, Bukkit.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) { print("[Server] No plugin.yml in " + file); continue; }
            try (InputStream in = yml.openStream()) { Map<String, Object> d = new Yaml().load(in); d.put("loader", loader); pending.add(d); }
        } catch (IOException e) { print("[Server] Cannot read " + file + ": " + e); }
        while (!pending.isEmpty()) {
            Map<String, Object> next = pending.stream().filter(d -> names(d, "depend").stream().allMatch(n -> plugins.containsKey(n) && plugins.get(n).isEnabled())
                && names(d, "softdepend").stream().noneMatch(n -> pending.stream().anyMatch(o -> n.equals(o.get("name"))))).findFirst().orElse(null);
            if (next == null) { pending.forEach(d -> print("[Server] Could not enable " + d.get("name") + ": missing dependency among " + names(d, "depend"))); return; }
            pending.remove(next);
            try {
                URLClassLoader loader = (URLClassLoader) next.get("loader");
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) next.get("main")).getConstructor().newInstance();
                Map<String, Object> commands = (Map<String, Object>) next.getOrDefault("commands", Map.of());
                enable(plugin, (String) next.get("name"), loader, commands.keySet());
            } catch (ReflectiveOperationException | RuntimeException e) { fail("loading " + next.get("name"), e); }
        }
    }
    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> d, String key) { return (List<String>) d.getOrDefault(key, List.of()); }
    private static void enable(JavaPlugin plugin, String name, URLClassLoader loader, Iterable<String> commands) {
        plugin.init(name, loader, commands); plugins.put(name, plugin); plugin.setEnabled(true);
        print("[" + name + "] Enabling " + name);
        try { plugin.onEnable(); } catch (RuntimeException e) { fail("enabling " + name, e); PLUGINS.disablePlugin(plugin); }
    }
    public static void stop() { List<JavaPlugin> all = new ArrayList<>(plugins.values()); for (int i = all.size() - 1; i >= 0; i--) PLUGINS.disablePlugin(all.get(i)); }
    public static void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) if (t.next <= tick && tasks.contains(t)) {
            if (t.period > 0) t.next += t.period; else tasks.remove(t);
            try { t.run.run(); } catch (RuntimeException e) { fail("a task of " + t.plugin.getName(), e); }
        }
    }
    public static long getCurrentTick() { return tick; }
    /**
     * Bukkit's createWorld takes a WorldCreator and returns a world that is already loaded; this
     * one always makes a new world and replaces any world with the same lowercased name.
     */
    public static World createWorld(String name) { World w = new World(name); worlds.put(name.toLowerCase(), w); PLUGINS.callEvent(new WorldLoadEvent(w)); return w; }
    public static Player join(String name, boolean op) { Player p = new Player(name, op, getWorld("arrakis").getSpawnLocation()); players.add(p); print(name + " joined the game"); return p; }
    public static void print(String line) { out.accept(ChatColor.stripColor(line)); }
    public static void fail(String where, Throwable e) {
        Throwable cause = e instanceof InvocationTargetException i ? i.getCause() : e;
        print("[Server] SEVERE: error " + where + ": " + cause + " at " + (cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : "?"));
    }

    public static PluginManager getPluginManager() { return PLUGINS; }
    public static ServicesManager getServicesManager() { return SERVICES; }
    public static BukkitScheduler getScheduler() { return SCHEDULER; }
    public static List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public static World getWorld(String name) { return worlds.get(name.toLowerCase()); }
    public static Player getPlayer(UUID id) { return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    /**
     * Bukkit's getPlayer(String) ignores case and falls back to the closest name prefix; this one
     * matches only the exact name.
     */
    public static Player getPlayer(String name) { return players.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    public static Entity getEntity(UUID id) { for (World w : worlds.values()) for (Entity e : w.entities) if (e.getUniqueId().equals(id) && e.isValid()) return e; return null; }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public static boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        JavaPlugin.PluginCommand command = command(words[0]);
        if (command == null || command.executor == null) { sender.sendMessage("Unknown command: /" + line); return false; }
        try { return command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)); }
        catch (RuntimeException e) { fail("running /" + line, e); return false; }
    }
    public static JavaPlugin.PluginCommand command(String label) {
        for (JavaPlugin p : plugins.values()) if (p.isEnabled() && p.getCommand(label.toLowerCase()) != null) return p.getCommand(label.toLowerCase());
        return null;
    }

    public static final class PluginManager {
        public Plugin getPlugin(String name) { return plugins.get(name); }
        public void disablePlugin(Plugin plugin) {
            JavaPlugin p = (JavaPlugin) plugin;
            if (!p.isEnabled()) return;
            p.setEnabled(false); print("[" + p.getName() + "] Disabling " + p.getName());
            try { p.onDisable(); } catch (RuntimeException e) { fail("disabling " + p.getName(), e); }
            handlers.removeIf(h -> h.plugin == p); tasks.removeIf(t -> t.plugin == p);
        }
        // Handlers are found by their one event parameter.
        public void registerEvents(Listener listener, Plugin plugin) {
            for (Method m : listener.getClass().getDeclaredMethods()) if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) { m.setAccessible(true); handlers.add(new Handler(plugin, listener, m)); }
        }
        public <E extends Event> E callEvent(E event) {
            for (Handler h : new ArrayList<>(handlers)) {
                // Bukkit runs handlers in EventPriority order and also passes subclass events to
                // handlers of a parent event class that owns the handler list; here they run in
                // the order they were registered and only for the exact event class.
                if (h.method.getParameterTypes()[0] != event.getClass() || event.isCancelled() && h.method.getAnnotation(EventHandler.class).ignoreCancelled() || !handlers.contains(h)) continue;
                try { h.method.invoke(h.listener, event); } catch (ReflectiveOperationException e) { fail("passing " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e); }
            }
            return event;
        }
    }
    public static final class ServicesManager {
        @SuppressWarnings("unchecked")
        public <T> Registration<T> getRegistration(Class<T> type) { return services.get(type) == null ? null : new Registration<>((T) services.get(type)); }
        /**
         * Bukkit's register also takes the owning plugin and a ServicePriority, and more than one
         * provider can be kept; here the last provider registered for a type replaces the others,
         * and a null provider makes getRegistration return null.
         */
        public <T> void register(Class<T> type, T provider) { services.put(type, provider); }
    }
    public static final class Registration<T> {
        private final T provider;
        Registration(T provider) { this.provider = provider; }
        public T getProvider() { return provider; }
    }
    public static final class BukkitScheduler {
        /**
         * Bukkit returns a cancellable BukkitTask from these calls; here they return nothing, so a
         * task ends only when its plugin is disabled or, with period 0, after its one run.
         */
        public void runTask(Plugin plugin, Runnable run) { runTaskTimer(plugin, run, 1, 0); }
        public void runTaskTimer(Plugin plugin, Runnable run, long delay, long period) { tasks.add(new Task(plugin, run, tick + Math.max(1, delay), period)); }
    }
    private record Handler(Plugin plugin, Listener listener, Method method) {}
    private static final class Task {
        final Plugin plugin; final Runnable run; long next; final long period;
        Task(Plugin plugin, Runnable run, long next, long period) { this.plugin = plugin; this.run = run; this.next = next; this.period = period; }
    }
}
