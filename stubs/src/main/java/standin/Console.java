/*
 * Unlike the Paper console, this one also takes scripted world and client actions, and the server
 * moves forward only on tick lines.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper server's console and its players' clients: starts the stand-in server with the
 * plugin jars named on the command line, then runs one command a line until stop or the end of input.
 */
public final class Console {
    static final CommandSender CONSOLE = new CommandSender() {
        public void sendMessage(String message) { Bukkit.print("[CONSOLE] " + message); }
        public boolean hasPermission(String permission) { return true; }
    };

    public static void main(String[] args) throws IOException {
        Bukkit.start(new File("plugins"));
        Bukkit.load(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) if (!line.isBlank()) run(line);
        Bukkit.stop();
    }

    public static void run(String line) {
        String[] a = line.strip().split(" +");
        try {
            switch (a[0]) {
                case "join" -> Bukkit.join(a[1], a.length > 2 && a[2].equals("op"));
                case "world" -> Bukkit.createWorld(a[1]);
                case "spawn" -> {
                    World w = world(a[1]); int x = Integer.parseInt(a[3]), z = Integer.parseInt(a[4]);
                    Entity e = w.spawn(new Location(w, x + .5, w.getHighestBlockYAt(x, z) + 1, z + .5), type(a[2]), null);
                    Bukkit.print(e.isValid() ? "Spawned " + e.getUniqueId() : "Spawn cancelled");
                }
                case "teleport" -> {
                    Entity e = Bukkit.getWorlds().stream().flatMap(w -> w.entities.stream()).filter(x -> x.getUniqueId().toString().startsWith(a[1])).findFirst().orElseThrow();
                    if (call(new EntityTeleportEvent(e)).isCancelled()) Bukkit.print("Teleport cancelled");
                    else { e.teleport(new Location(e.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]))); Bukkit.print("Teleported to " + e.getLocation()); }
                }
                case "setblock" -> world(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])).setType(Material.valueOf(a[5].toUpperCase()));
                case "entities" -> world(a[1]).entities.forEach(e -> Bukkit.print(e.getClass().getSimpleName() + " " + e.getUniqueId() + " '" + e.getCustomName() + "' " + e.getLocation()
                    + " ai " + (((LivingEntity) e).hasAI() ? "on" : "off") + (e instanceof WanderingTrader t ? " wander " + t.getWanderingTowards() : "")));
                case "particles" -> world(a[1]).particles.forEach(Bukkit::print);
                // The server never ticks on its own here, unlike Paper's twenty ticks a second;
                // each tick line advances it once per count, and once when no count is given.
                case "tick" -> { for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) Bukkit.tick(); }
                default -> {
                    // Paper's console dispatches a bare line as a command, but here only lines
                    // starting with a slash are dispatched, and any other first word is taken as a
                    // player name.
                    if (a[0].startsWith("/")) Bukkit.dispatchCommand(CONSOLE, line.strip().substring(1));
                    else if (Bukkit.getPlayer(a[0]) == null) Bukkit.print("Unknown player or command: " + a[0]);
                    else player(Bukkit.getPlayer(a[0]), line, a);
                }
            }
        } catch (RuntimeException e) { Bukkit.print("Cannot run '" + line.strip() + "': " + e); }
    }

    private static void player(Player p, String line, String[] a) {
        switch (a[1]) {
            case "tab" -> {
                String[] words = line.stripLeading().split(" ", -1);
                JavaPlugin.PluginCommand c = Bukkit.command(a[2]);
                Bukkit.print("[" + p.getName() + "] tab: " + (c == null || c.completer == null ? List.of() : c.completer.onTabComplete(p, c, a[2], Arrays.copyOfRange(words, 3, words.length))));
            }
            case "tp" -> p.teleport(new Location(world(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5])));
            case "interact" -> {
                // A real client targets the entity under its crosshair; here the nearest entity of
                // the named type within eight blocks is chosen, with villager meaning Villager and
                // any other word WanderingTrader.
                Entity e = p.getWorld().getNearbyEntities(p.getLocation(), 8, 8, 8).stream().filter(type(a[2])::isInstance).filter(x -> x.getLocation().distanceSquared(p.getLocation()) <= 64)
                    .min(Comparator.comparingDouble(x -> x.getLocation().distanceSquared(p.getLocation()))).orElse(null);
                if (e == null) { Bukkit.print("No " + a[2] + " within 8 blocks of " + p.getName()); return; }
                if (!call(new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND)).isCancelled()) Bukkit.print("[" + p.getName() + "] opens the trade screen of " + e.getCustomName());
                call(new PlayerInteractEntityEvent(p, e, EquipmentSlot.OFF_HAND));
            }
            case "click" -> {
                int slot = Integer.parseInt(a[2]);
                if (p.form != null) { Runnable button = p.form.get(slot); p.form = null; if (button == null) Bukkit.print("No button " + slot); else button.run(); }
                else if (p.open == null) Bukkit.print(p.getName() + " has no inventory open");
                else Bukkit.print("[" + p.getName() + "] click " + slot + (call(new InventoryClickEvent(p, slot)).isCancelled() ? " cancelled" : " taken"));
            }
            case "drag" -> Bukkit.print("[" + p.getName() + "] drag " + (p.open != null && call(new InventoryDragEvent(p)).isCancelled() ? "cancelled" : "taken"));
            case "give" -> {
                int amount = Integer.parseInt(a[3]);
                ItemStack item = switch (a[2]) {
                    case "spice" -> tagged(Material.ORANGE_DYE, amount, "Spice Melange", "item", PersistentDataType.STRING, "spice");
                    case "water" -> tagged(Material.WATER_BUCKET, amount, "Finite Arrakis Water", "finite_arrakis_water", PersistentDataType.BYTE, (byte) 1);
                    default -> new ItemStack(Material.valueOf(a[2].toUpperCase()), amount);
                };
                p.getInventory().addItem(item).values().forEach(rest -> Bukkit.print(rest + " did not fit"));
            }
            case "inv" -> { ItemStack[] items = p.getInventory().getStorageContents(); for (int i = 0; i < items.length; i++) if (items[i] != null) Bukkit.print("  " + i + ": " + items[i]); }
            case "balance" -> Bukkit.print(p.getName() + " balance: " + Bukkit.getServicesManager().getRegistration(Economy.class).getProvider().getBalance(p));
            default -> {
                if (a[1].startsWith("/")) Bukkit.dispatchCommand(p, line.strip().substring(a[0].length()).strip().substring(1));
                else Bukkit.print("Unknown player command: " + a[1]);
            }
        }
    }
    /** An item as DuneCore tags it, under the dunerealms namespace. */
    private static <T> ItemStack tagged(Material type, int amount, String name, String key, PersistentDataType<T> dataType, T value) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.getPersistentDataContainer().set(new NamespacedKey("dunerealms", key), dataType, value);
        item.setItemMeta(meta);
        return item;
    }
    private static Class<? extends LivingEntity> type(String name) { return name.equals("villager") ? Villager.class : WanderingTrader.class; }
    private static World world(String name) { World w = Bukkit.getWorld(name); if (w == null) throw new IllegalArgumentException("no world " + name); return w; }
    private static <E extends Event> E call(E event) { return Bukkit.getPluginManager().callEvent(event); }
}
