package com.example.dunenpc;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;

/**
 * The lit camps of departure traders. A trader named by an open contract stands still, with its AI off,
 * beside a campfire until the contract ends. Camps are kept in smuggler-camps.yml, so a camp left behind
 * by a crash is removed at the first sync after the restart.
 */
final class SmugglerCamps {
    private final DuneNPC plugin;
    private final File file;
    private final YamlConfiguration data;

    SmugglerCamps(DuneNPC plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "smuggler-camps.yml");
        data = YamlConfiguration.loadConfiguration(file);
    }
    /**
     * Removes the camp of every trader that is no longer active, and makes one for each active trader that
     * is loaded and has none. The file is written only when a camp was made or removed.
     */
    void sync(Set<UUID> active) {
        boolean changed = false;
        for (String key : new HashSet<>(data.getKeys(false))) {
            UUID id = UUID.fromString(key);
            if (active.contains(id)) continue;
            // The campfire goes back to air only if it is still there, and the trader gets its AI back only
            // if it is loaded.
            World world = Bukkit.getWorld(data.getString(key + ".world", ""));
            if (world != null && data.contains(key + ".y")) {
                var fire = world.getBlockAt(data.getInt(key + ".x"), data.getInt(key + ".y"), data.getInt(key + ".z"));
                if (fire.getType() == Material.CAMPFIRE) fire.setType(Material.AIR);
            }
            if (Bukkit.getEntity(id) instanceof LivingEntity trader) trader.setAI(true);
            data.set(key, null); changed = true;
        }
        for (UUID id : active) {
            if (data.contains(id.toString()) || !(Bukkit.getEntity(id) instanceof LivingEntity trader)) continue;
            trader.setAI(false);
            Location at = trader.getLocation(); World world = at.getWorld();
            data.set(id + ".world", world.getName());
            // The fire goes on the first air block beside the trader with solid ground under it. When none is
            // free there is no fire, but the camp still counts.
            for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = at.getBlockX() + side[0], y = at.getBlockY(), z = at.getBlockZ() + side[1];
                var spot = world.getBlockAt(x, y, z);
                if (spot.getType() == Material.AIR && world.getBlockAt(x, y - 1, z).getType().isSolid()) {
                    spot.setType(Material.CAMPFIRE);
                    data.set(id + ".x", x); data.set(id + ".y", y); data.set(id + ".z", z);
                    break;
                }
            }
            changed = true;
        }
        if (changed) try { data.save(file); } catch (IOException exception) { plugin.getLogger().severe("Cannot save smuggler camps: " + exception.getMessage()); }
    }
}
